/*
 * Runs a queue of web API method names one call at a time, each waiting for the previous response.
 * The provider supplies each call's parameters, where null skips the name, and after a status-2
 * response decides in the background whether to move on, resend, resend with fresh parameters, or
 * stop; mCurrentOperation and mCurrentParameters hold the call in flight for those resends.
 */
package com.garvero.timedoctor.service.model.syncchain;

import android.os.AsyncTask;

import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.webclient.WebClient;
import com.garvero.timedoctor.service.webclient.WebClientListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;

public class SyncChain implements WebClientListener {
	
	enum ExecStatus {
		ExecOk,
		ExecQueueEmpty,
		ExecSkipped,
	}
	
	protected SyncChainProvider mProvider;
	protected String mName;
	/**
	 * Consumed from the front, so one instance serves one run; a second start finishes at once
	 * with code 2.
	 */
	protected ArrayList<String> mApiChainMethods;
    protected HashMap<String, String> mCurrentParameters; // current parameters for running API method
	protected String mCurrentOperation; // current running operation for normal API methods
	protected boolean mIsRunning;
    protected Logger mLog;
	
	boolean isRunning() {
		return mIsRunning;
	}
	
	public SyncChain(String name, SyncChainProvider provider, String... methods) {
		mApiChainMethods = new ArrayList<String>(Arrays.asList(methods));
		mName = name;
		mProvider = provider;
        mLog = LoggingManager.getLogger(getClass());
	}
	
	public void start() {
		mIsRunning = true;
		processChain();
	}
	
	/**
	 * Codes: 2 when the queue runs dry, 10 on a provider abort, otherwise the failing WebClient
	 * status.
	 */
	protected void finish(int retCode, String errorMsg) {
		mIsRunning = false;
		if (mProvider != null)
			mProvider.syncChainFinished(retCode, errorMsg);
	}
	
	/**
	 * Names a, b, c with null parameters for a and b: three calls here and only c is sent; after
	 * ExecOk everything waits for the response.
	 */
	protected void processChain() {
		ExecStatus status = executeNext();
		switch (status) {
			case ExecQueueEmpty:
			    finish(2, null);
			    break;
			case ExecSkipped:
				processChain(); // try to exec next
				break;
			default:
				break;
		}
	}
	
	protected SyncChain.ExecStatus executeNext() {
        // get next name
		if (mApiChainMethods.size() == 0) {
            mLog.info("Chain named "+ mName +" is succesfully finished.");
			return ExecStatus.ExecQueueEmpty;
        }

        // Removed before sending, so resends use mCurrentOperation and mCurrentParameters, not the
        // list.
        mCurrentOperation = mApiChainMethods.remove(0);
        mCurrentParameters = getApiMethodParameters(mCurrentOperation);

		if (mCurrentParameters == null) {
            mLog.info("Chain named "+ mName +" has just skipped the following method call: "+ mCurrentOperation);
			return ExecStatus.ExecSkipped;
        }

		executeCurrent(false);
		return ExecStatus.ExecOk;
	}

	/**
	 * Only the refetch path asks the provider in the background; the send happens in
	 * onPostExecute, with login routed to WebClient.login and every other name to the generic
	 * call.
	 */
	protected void executeCurrent(final boolean refetchData) {
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				if (refetchData)
					mCurrentParameters = getApiMethodParameters(mCurrentOperation);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// execute new
				if(mCurrentOperation.equals("login"))
					WebClient.instance().login(mCurrentParameters, SyncChain.this);
				else
					WebClient.instance().performApiCallWithMultipleParams(mCurrentOperation, mCurrentParameters, SyncChain.this);
			}
		}.execute();

	}

	// parameters for the current operation, supplied by the provider; null skips the call
	protected HashMap<String, String> getApiMethodParameters(String methodName) {
        // Without a provider every name is skipped, so the chain ends with code 2 having sent
        // nothing.
        if (mProvider == null) return null;
        return mProvider.getApiMethodParameters(mCurrentOperation);
    }

	@Override
	public void receiveApiResponse(final HashMap<String, String> inputParams, final HashMap<String, String> responseData,
								   final String apiMethod, final int iStatus, final String sErrMessage) {
		if (iStatus == 2) {
			new AsyncTask<Void, Void, Void>() {
				private int chainStatus = ModelConstants.CHAIN_STATUS_CONTINUE;
				@Override
				protected Void doInBackground(Void... voids) {
					// Without a provider, chainStatus stays CHAIN_STATUS_CONTINUE and the chain moves on.
					if (mProvider != null)
						chainStatus = mProvider.syncChainReceivedData(responseData, apiMethod);
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					// Only these four codes act; any other value sends nothing and never calls
					// finish, so isRunning stays true.
					if (chainStatus == ModelConstants.CHAIN_STATUS_CONTINUE) // continue with the next method in the chain
						SyncChain.this.processChain();
					if (chainStatus == ModelConstants.CHAIN_STATUS_RETRY) {
                        mLog.info("Chain named "+ mName +" will retry the following method call: "+ mCurrentOperation);
						// Resends with the parameters used last time.
						SyncChain.this.executeCurrent(false);
					}
					if (chainStatus == ModelConstants.CHAIN_STATUS_RETRY_REFETCH) {
                        mLog.info("Chain named "+ mName +" will retry the following method call with more data: "+ mCurrentOperation);
						SyncChain.this.executeCurrent(true);
					}
					if (chainStatus == ModelConstants.CHAIN_STATUS_ABORT) {
                        mLog.info("Chain named "+ mName +" has been aborted by request from the model.");
						// Passes along the message that came with this status-2 response.
						SyncChain.this.finish(10, sErrMessage);
					}
				}
			}.execute();
		} else {
            mLog.error("Chain named "+ mName +" failed with code: "+ iStatus);
			finish(iStatus, sErrMessage);
		}
	}
	
}
