/*
 * Routes events from producers such as download threads to the registered screens. Listeners are
 * added and removed under the instance lock, and each fire call copies the matching list inside
 * that same lock before calling every listener in the order they registered. A fire on the main
 * thread dispatches at once. A fire from another thread is queued on the main looper and returns
 * before any listener runs.
 */
package com.np.comvigo.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes web and download events to the registered listeners. Listeners are always called on the
 * main thread: events fired from another thread are posted to the main looper.
 */
public final class EventController {

	private static EventController INSTANCE = null;

	private final List<IWebEventListener> mWebListeners = new ArrayList<IWebEventListener>();

	private final List<IDownloadEventsListener> mDownloadListeners = new ArrayList<IDownloadEventsListener>();

	private EventController() {
	}

	public static synchronized EventController getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EventController();
		}
		return INSTANCE;
	}

	/**
	 * Adding a listener that is already registered does nothing, so each listener is called once
	 * per event.
	 */
	public synchronized void addWebListener(IWebEventListener listener) {
		if (!mWebListeners.contains(listener)) {
			mWebListeners.add(listener);
		}
	}

	public synchronized void addDownloadListener(IDownloadEventsListener listener) {
		if (!mDownloadListeners.contains(listener)) {
			mDownloadListeners.add(listener);
		}
	}

	public synchronized void removeWebListener(IWebEventListener listener) {
		mWebListeners.remove(listener);
	}

	public synchronized void removeDownloadListener(IDownloadEventsListener listener) {
		mDownloadListeners.remove(listener);
	}

	public void fireWebEvent(final String event, final Object data) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final List<IWebEventListener> listeners;
				// This is the same lock that add and remove use. Listeners added during this
				// dispatch wait for the next event, and listeners removed during it still get this
				// one.
				synchronized (EventController.this) {
					// A copy, so a listener may register another one while being called.
					listeners = new ArrayList<IWebEventListener>(mWebListeners);
				}
				for (IWebEventListener listener : listeners) {
					listener.onWebEvent(event, data);
				}
			}
		});
	}

	public void fireDownloadEvent(final String event, final Object data) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				final List<IDownloadEventsListener> listeners;
				synchronized (EventController.this) {
					listeners = new ArrayList<IDownloadEventsListener>(mDownloadListeners);
				}
				for (IDownloadEventsListener listener : listeners) {
					listener.onDownloadEvent(event, data);
				}
			}
		});
	}

	private void runOnMainThread(Runnable runnable) {
		// The loopers are compared to tell whether this is the main thread; each post makes a new
		// Handler on the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
