/*
 * A download job whose startDownload runs the transfer on a new thread and reports the end through
 * EventController. The worker writes the file, the error and the finished flag into volatile
 * fields that screens read from the main thread. The finished event fires only after all three are
 * set. A connection given beforehand is used instead of opening the url, and the saved name is the
 * given name or else taken from the url path.
 */
package com.np.comvigo.model;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.np.comvigo.events.EventController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One download, saved into the device's download folder by a background thread.
 */
public class DownloadItem {

	private static final String DEFAULT_FILE_NAME = "index.html";

	private Context mContext;
	private String mUrl;
	private String mFileName = null;
	private URLConnection mConnection = null;
	private volatile File mFile = null;
	private volatile String mErrorMessage = null;
	private volatile boolean mIsFinished = false;

	public DownloadItem(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void setmFileName(String fileName) {
		mFileName = fileName;
	}

	/**
	 * A connection that is not connected yet, used instead of opening the url.
	 */
	public void setConnection(URLConnection connection) {
		mConnection = connection;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * The name given with setmFileName, else the last part of the address's path.
	 */
	public String getFileName() {
		if (mFileName != null && mFileName.length() > 0) {
			return mFileName;
		}
		// Example: the path /files/report.pdf gives report.pdf. A path ending in /, or a malformed
		// url, falls back to index.html.
		String name = null;
		try {
			String path = new URL(mUrl).getPath();
			name = path.substring(path.lastIndexOf('/') + 1);
		} catch (Exception e) {
			name = null;
		}
		if (name == null || name.length() == 0) {
			name = DEFAULT_FILE_NAME;
		}
		return name;
	}

	/**
	 * The saved file, or null until the download has started writing.
	 */
	public File getFile() {
		return mFile;
	}

	/**
	 * Null while running and after success.
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * True once the download has ended, successfully or not.
	 */
	public boolean isFinished() {
		return mIsFinished;
	}

	public void startDownload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doDownload();
			}
		}).start();
	}

	private void doDownload() {
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection conn = mConnection;
			if (conn == null) {
				conn = new URL(mUrl).openConnection();
			}
			conn.connect();
			if (conn instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) conn).getResponseCode();
				// Only HTTP connections are checked. Any status outside 200 to 299, such as 404,
				// fails with the message "HTTP 404".
				if (code < 200 || code >= 300) {
					throw new DownloadException("HTTP " + code);
				}
			}

			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dir.mkdirs();
			// The file is set before writing starts, so getFile shows the target while the bytes
			// arrive. A file that already has this name is overwritten.
			mFile = new File(dir, getFileName());

			in = conn.getInputStream();
			out = new FileOutputStream(mFile);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			// Cleared so the finally block does not close the stream a second time.
			out = null;
			mErrorMessage = null;
		} catch (Exception e) {
			Log.e("DownloadItem", "Download of " + mUrl + " failed", e);
			// Some exceptions carry no message, so their toString becomes the error that is shown.
			mErrorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
		// Set only after both streams are closed, so a listener that sees it finds either a
		// complete file or a recorded error.
		mIsFinished = true;
		EventController.getInstance().fireDownloadEvent("EVT_DOWNLOAD_ON_FINISHED", this);
	}

	private static class DownloadException extends Exception {
		DownloadException(String message) {
			super(message);
		}
	}
}
