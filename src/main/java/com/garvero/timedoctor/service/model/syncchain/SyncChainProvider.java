package com.garvero.timedoctor.service.model.syncchain;

import java.util.HashMap;

/**
 * Received-data codes are the CHAIN_STATUS values of ModelConstants: continue with the next method,
 * retry, retry with refetched parameters, or abort. A null parameter map skips the method.
 */
public interface SyncChainProvider {
	//supply data for api method
	HashMap<String, String> getApiMethodParameters(String methodName);
	// when finished (can be via abort or success)
	void syncChainFinished(int iStatus, String sErrMessage);
	// on receive we have to handle data and return, how chain should continue
	int syncChainReceivedData(HashMap<String, String> data, String apiMethod);
	
}
