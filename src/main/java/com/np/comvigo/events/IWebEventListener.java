/*
 * Callback through which EventController delivers web events to registered listeners.
 */
package com.np.comvigo.events;

/**
 * Receives the events fired by the web views, on the main thread.
 */
public interface IWebEventListener {

	void onWebEvent(String event, Object data);

}
