/*
 * Generic listener list for one kind of event, created lazily on first use; constructing a
 * broadcaster also enrols it in the base class's global registry.
 */
package com.garvero.timedoctor.app;

import java.util.ArrayList;

public class TimeDoctorEventBroadcaster<ListenerType> extends TimeDoctorEventBroadcasterBase {

	private ArrayList<ListenerType> mListeners = null;


	public TimeDoctorEventBroadcaster() {
		super();
	}

	protected ArrayList<ListenerType> getListeners() {
		if (mListeners == null) {
			mListeners = new ArrayList<>();
		}
		return mListeners;
	}

	/**
	 * Null and already-registered listeners, compared by equals, are ignored, so each listener
	 * appears at most once.
	 */
	public void registerListener(ListenerType listener) {
		if (listener == null) {
			return;
		}
		if (getListeners().contains(listener)) {
			return;
		}

		getListeners().add(listener);
	}

	@Override
	public void unregisterListener(Object listener) {
		if (listener == null) {
			return;
		}
		getListeners().remove(listener);
	}
}
