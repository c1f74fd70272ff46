/*
 * Runs HTTP requests off the calling thread and reports each outcome to a listener. request starts
 * a new Thread for each call, and its BackgroundRequest builds a fresh client from
 * getInitialParams and executes the request. In its finally block it calls onRequestSuccess when
 * any response came back, or onRequestFail otherwise. The only shared state is mUserAgent, which
 * is read each time a client is built, so setUserAgent has to come before request for the agent to
 * be sent.
 */
package com.np.comvigo.pc.clientserver;

import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RequestManager {
	
	/**
	 * Both callbacks are invoked on the worker thread, not on the caller's thread.
	 */
	public interface OnBackgroundRequestListener {
		public void onRequestSuccess(HttpUriRequest request, HttpResponse response);
		public void onRequestFail(HttpUriRequest request);
	}

	private String mUserAgent;

	private HttpClient buildHttpClient() {
		HttpParams params = getInitialParams();
		return new DefaultHttpClient(params);
	}

	private HttpParams getInitialParams()   {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Reads mUserAgent at build time, so it holds whatever value was last set before this
		// client was created.
		HttpProtocolParams.setUserAgent(params, mUserAgent);
		HttpProtocolParams.setHttpElementCharset(params, "utf-8");
		// Timeouts are in milliseconds: 5000 to connect and 3000 waiting for data.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 3000);
		HttpConnectionParams.setTcpNoDelay(params, true);

		return params;
	}

	public void setUserAgent(String useragent) {
		mUserAgent = useragent;
	}

	public void request(HttpUriRequest rq, URI uri, OnBackgroundRequestListener l) {
		new Thread(new BackgroundRequest(rq, uri, l)).start();
	}

	private class BackgroundRequest implements Runnable {
		private HttpUriRequest mRequest;
		private URI mURI;
		private OnBackgroundRequestListener mListener;

		private BackgroundRequest(HttpUriRequest request, URI uri, OnBackgroundRequestListener listener) {
			mRequest = request;
			mListener = listener;
			mURI = uri;
		}

		public void run() {
			HttpResponse response = null;

			try {
				HttpClient mHttpClient = buildHttpClient();
				// Overrides the 5000 ms connection timeout from getInitialParams, so connection
				// attempts give up after 3000 ms.
				mHttpClient.getParams().setParameter("http.connection.timeout", 3000);

				response = mHttpClient.execute(mRequest);

			} 
			catch (IOException e) {
				Log.e(this.getClass().getSimpleName(),"IOException Message::" + e.getMessage(),e);
				if (mListener != null) {
					// the failure is reported to the listener in the finally block
					Log.e(this.getClass().getSimpleName(),"IOException::",e);
				}
				e.printStackTrace();
				return;
			}
			catch(Exception exx){
				// A non-IO failure triggers exactly one retry with a new client; if the retry also
				// throws, response stays null and the listener gets onRequestFail.
				Log.e(this.getClass().getSimpleName(),"Exception in Catch clause::",exx);
				exx.printStackTrace();
				try {
					HttpClient mHttpClient = buildHttpClient();
					response = mHttpClient.execute(mRequest);

				} catch (ClientProtocolException e) {
					Log.e(this.getClass().getSimpleName(),"ClientProtocolException in Catch clause::",e);
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(this.getClass().getSimpleName(),"IOException in Catch clause::",e);
					e.printStackTrace();
				}
			}
			finally {
				if (mListener != null) {
					// Any response counts as success whatever its status code, so a 500 reply
					// still goes to onRequestSuccess.
					if (response != null) {
						mListener.onRequestSuccess(mRequest, response);
					}
					else {
						mListener.onRequestFail(mRequest);
					}
				}	
			}
		}
	}
}
