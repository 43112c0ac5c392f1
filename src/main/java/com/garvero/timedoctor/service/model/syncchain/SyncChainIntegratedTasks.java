/*
 * Sync chain that answers sync_start and sync_status itself with one apps entry holding the
 * integration name, so those two are never skipped; other names go to the provider.
 */
package com.garvero.timedoctor.service.model.syncchain;

import java.util.HashMap;

public class SyncChainIntegratedTasks extends SyncChain{

	
	protected String mIntegration;
	
	public SyncChainIntegratedTasks(String name, String integration, SyncChainProvider provider, String... methods) {
		super(name, provider, methods);
		mIntegration = integration;
	}
	
	@Override
	protected HashMap<String, String> getApiMethodParameters(String methodName) {
		if (methodName.equals("sync_start") || methodName.equals("sync_status")) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("apps", mIntegration);	
			return parameters;
		}
		return super.getApiMethodParameters(methodName);
	}

}
