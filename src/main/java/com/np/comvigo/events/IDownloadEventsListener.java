/*
 * Implemented by screens that follow downloads and registered through EventController.
 */
package com.np.comvigo.events;

/**
 * Receives the download events, on the main thread.
 */
public interface IDownloadEventsListener {

	void onDownloadEvent(String event, Object data);

}
