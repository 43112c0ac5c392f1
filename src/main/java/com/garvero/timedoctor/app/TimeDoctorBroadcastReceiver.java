/*
 * Contract for objects that can be told to start and stop receiving broadcasts.
 */
package com.garvero.timedoctor.app;

public interface TimeDoctorBroadcastReceiver {

	void startReceivingBroadcasts();

	void stopReceivingBroadcasts();
}
