/*
 * Sends this device's requests to a filter server over HTTP GET: sign-in (authorize), credential
 * validation, sign-out (leave), per-URL filtering checks, and a reachability probe of the service
 * WSDL. Each request type is an inner class that builds its HttpGet and custom headers in its
 * constructor. Its run() then hands the request to the shared RequestManager, whose success and
 * failure callbacks turn the response into REQUEST_OK or REQUEST_FAIL messages on the caller's
 * Handler. Every request except the URL check runs on a new thread; the URL check runs on the
 * calling thread. A successful authorize saves the server token and credentials that later checks
 * and sign-outs send, and mUUID identifies the device in every request.
 */
package com.np.comvigo.pc.clientserver;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.np.comvigo.R;
import com.np.comvigo.pc.applicationlocker.AppsDatabase;
import com.np.comvigo.pc.applicationlocker.RACMiscTable;
import com.np.comvigo.pc.applicationlocker.SpUtils;
import com.np.comvigo.utils.MGLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class RequestHelper {

    /**
     * These are the Message.what codes sent by every callback; only some paths add detail in arg1
     * or obj.
     */
    public static final int REQUEST_OK = 201;
    public static final int REQUEST_FAIL = 202;

    /**
     * Static, so one value is shared by all instances; it is reassigned only when AuthorizeFilter
     * is built while the device is signed out.
     */
    public static String HostName = "";

    private static final String USER_AGENT_CHECK = "Comvigo Browser";

    private static final String USER_AGENT_LOGIN = "RegisterClient/1.0";
    private static final String USER_AGENT_LOGOFF = "ValidateClient/1.0";

    /**
     * HEADER_CCLIENT is read from responses as the server's verdict, while HEADER_CLIENT is sent
     * on requests with the value "Android".
     */
    private static final String HEADER_CCLIENT = "FFI-Client";
    private static final String HEADER_CLIENT = "FFIClient";
    private static final String HEADER_TOKEN = "FFI-Register";
    private static final String HEADER_MACID = "FFI-MacID";
    private static final String HEADER_NAME = "FFI-LoginUserName";
    private static final String HEADER_PASS = "FFI-Password";
    private static final String HEADER_PCUSER = "FFI-PCUsers";
    private static final String HEADER_VALIDATE_USER = "FFI-Validate-User";
    private static final String HEADER_SUNSCRIPTION = "FFI-UserType";

    private Context mContext;
    private URIHelper mUriHelper;
    private TokenHelper mTokenHelper;
    private LoginStateHelper mLoginStateHelper;
    private RequestManager mRequestManager;
    private CredentialsHelper mCredentialsHelper;

    /**
     * Resolved once in the constructor, so a device id stored in the database later does not
     * change what this instance sends.
     */
    private String mUUID;

    public RequestHelper(Context context) {
        mContext = context;
        mUriHelper = new URIHelper(context);
        mTokenHelper = new TokenHelper(context);
        mLoginStateHelper = new LoginStateHelper(context);
        mRequestManager = new RequestManager();
        mCredentialsHelper = new CredentialsHelper(context);
        mUUID = getUUID(context);
    }

    /**
     * Lookup order is the id saved in the file, then the telephony device id, then ANDROID_ID when
     * that is null or empty. The result is saved so that later calls return the same value even if
     * those sources change.
     */
    public static String getDeviceID(Context context) {
        String uid = MGLog.readDeviceIDFromFile();
        if (uid == null) {
            // no stored id yet: take the device id and keep it in a file
            TelephonyManager tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            uid = tManager.getDeviceId();
            if (uid == null || uid.equals("")) {
                // if we failed, we use the android id
                uid = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            MGLog.saveDeviceIDToFile(uid);
        }
        return uid;
    }

    /**
     * Prefers the device_id column of the misc table and falls back to getDeviceID when no row is
     * returned or the stored id is empty; the other selected columns are not used here.
     */
    public static String getUUID(Context context) {
        String[] racMiscSelection = new String[] { "browse_time",
                "initial_apps_uploaded_to_server",
                "is_first_time", "server_time",
                "server_time_string",
                "user_subscription",
                "login_id", "user_name",
                "reg_key", "device_id" };

        RACMiscTable RMT = AppsDatabase.getRACMiscDetails(
                context, racMiscSelection, null);

        if (RMT == null)
            return getDeviceID(context);
        else if (RMT.MISC_DEVICE_ID.equals(""))
            return getDeviceID(context);
        else
            return RMT.MISC_DEVICE_ID;
    }

    /**
     * Each make*Request creates a one-shot runnable on its own thread; results reach the handler
     * as messages, so the handler's thread must not block waiting for them.
     */
    public void makeValidateUserRequest(String regkey, String login_id,
            String pass, String userName, Handler handler) {
        ValidateUserResponse validateUserResponse = new ValidateUserResponse(
                regkey, login_id, pass, userName, handler);
        Thread thread = new Thread(validateUserResponse);
        thread.start();
    }

    public void makeAutorizeRequest(String name, String pass, String userName,
            Handler handler) {
        AuthorizeFilter authorizeFilter = new AuthorizeFilter(
                name, pass, userName, handler);
        Thread thread = new Thread(authorizeFilter);
        thread.start();
    }

    public void makeLeaveRequest(String password, Handler handler) {
        LeaveFilter leaveFilter = new LeaveFilter(password,
                handler);
        Thread thread = new Thread(leaveFilter);
        thread.start();
    }

    /**
     * Runs synchronously on the caller's thread. A null or empty URL, or one that fails URI
     * parsing, sends no message at all, so the handler gets no reply in those cases.
     */
    public void makeCheckRequest(String strUri, Handler handler,
            boolean historyCheck) {
        if (!TextUtils.isEmpty(strUri)) {
            try {
                CheckFilter checkFilter = new CheckFilter(
                        strUri, handler, historyCheck);
                checkFilter.run();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other requests, this does not use RequestManager or the saved server address.
     */
    public void makePortCheck(Handler handler) {
        // here we check for the server(PC) by hitting its wsdl url.
        PortCheckFilter portCheck = new PortCheckFilter(handler);
        Thread thread = new Thread(portCheck);
        thread.start();
    }

    private class CheckFilter implements RequestManager.OnBackgroundRequestListener,
            Runnable {
        private HttpGet mHttpGet;
        private Handler mHandler;
        private boolean isHistory;

        private CheckFilter(String strUri, Handler handler, boolean isHist)
                throws URISyntaxException {
            Uri uri = Uri.parse(strUri);
            URI target = new URI("http", uri.getEncodedSchemeSpecificPart(),
                    uri.getEncodedFragment());
            isHistory = isHist;

            // The request goes to the saved filter server, not to the target. The target travels
            // in FFI-UrlToFilter, and the saved token and device id authenticate the device.
            mHttpGet = new HttpGet(mUriHelper.loadAUTH());
            mHandler = handler;
            mHttpGet.setHeader(
                    "Accept",
                    "image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/x-shockwave-flash, */*");
            mHttpGet.setHeader("Accept-Language", "en-US");
            mHttpGet.setHeader("Accept-Encoding", "gzip, deflate");
            mHttpGet.setHeader("FFI-Authenticate", mTokenHelper.loadToken());
            mHttpGet.setHeader("FFI-AuthenticateUser", mUUID);
            mHttpGet.setHeader("Cache-Control", "no-cache");
            mHttpGet.setHeader("FFI-UrlToFilter", target.toString());
        }

        @Override
        public void onRequestSuccess(HttpUriRequest request,
                HttpResponse response) {

            // With a null handler the response is read but nothing is reported.
            if (mHandler != null) {
                Header header = response.getLastHeader("FFI-Control");
                // blocked when the filter explicitly says so, whatever the status (a denial may come as 403)
                if (header != null
                        && !TextUtils.equals(header.getValue(), "Allow")) {
                    Message message = mHandler.obtainMessage(REQUEST_FAIL);
                    Header headerReason = response
                            .getLastHeader("FFI-Reason");
                    if (headerReason != null) {
                        message.obj = headerReason.getValue();
                    }
                    mHandler.sendMessage(message);
                } else {
                    mHandler.sendMessage(getRequestOKMessage());
                }
            }
        }

        private Message getRequestOKMessage() {
            Message message = mHandler.obtainMessage(REQUEST_OK);
            // arg1 is 1 for a history check and 0 otherwise; failure messages do not carry this
            // flag.
            message.arg1 = isHistory ? 1 : 0;
            return message;
        }

        /**
         * A request that fails without a response is reported as REQUEST_OK, so the URL is treated
         * as allowed when the server cannot be reached.
         */
        @Override
        public void onRequestFail(HttpUriRequest request) {
            if (mHandler != null) {
                mHandler.sendMessage(getRequestOKMessage());
            }
        }

        @Override
        public void run() {
            // The user agent is set on the shared RequestManager just before each request, so each
            // request type sends its own.
            mRequestManager.setUserAgent(USER_AGENT_CHECK);
            mRequestManager
                    .request(mHttpGet, mUriHelper.loadAUTH(), CheckFilter.this);
        }
    }

    private class AuthorizeFilter implements RequestManager.OnBackgroundRequestListener,
            Runnable {
        private String mName;
        private String mPass;
        private String mUserName;
        private Handler mHandler;
        private HttpGet mHttpGet;
        private String mSubscriptionValue;

        private AuthorizeFilter(String name, String pass,
                String userName, Handler handler) {
            mName = name;
            mPass = pass;
            mUserName = userName;
            mHandler = handler;
            try {
                // While signed out, the block page and server address are reloaded from resources
                // before the request is built; once signed in, the previously saved address is
                // reused.
                if (!mLoginStateHelper.isLogin()) {
                mUriHelper.saveBP(URI.create(mContext.getResources()
                        .getString(R.string.filter_block_page)));

                    HostName = mContext.getResources().getString(
                            R.string.filter_server_name);

                // The port is parsed from a string resource. If parsing throws, the catch below
                // runs after the block page and HostName are already updated, but before the new
                // server address is saved.
                HttpHost engServerHost = new HttpHost(HostName,
                        Integer.parseInt(mContext.getResources().getString(
                                R.string.filter_server_port)), "http");
                mUriHelper.saveAUTH(URI.create(engServerHost.toURI()));
                }
            } catch (Exception ex) {
                // Any exception is only logged; the request is still built from whatever address
                // loadAUTH returns.
                Log.d(this.getClass().getSimpleName(),
                        "Exception in AuthorizeFilter()::", ex);
            }
            mHttpGet = new HttpGet(mUriHelper.loadAUTH());
            mHttpGet.setHeader(HEADER_NAME, mName);
            mHttpGet.setHeader(HEADER_PASS, mPass);
            mHttpGet.setHeader(HEADER_MACID, mUUID);
            // This is the same value as mUserName.
            mHttpGet.setHeader(HEADER_PCUSER, userName);
            mHttpGet.setHeader(HEADER_CLIENT, "Android");
            mHttpGet.setHeader("Cache-Control", "no-cache");

        }

        @Override
        public void onRequestSuccess(HttpUriRequest request,
                HttpResponse response) {

            // Non-200 statuses report REQUEST_FAIL with no reason or code.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Header header = response.getLastHeader(HEADER_CCLIENT);
                // first check if we have successful response code 200
                // second check the filter response header for confirmation
                if (header != null && TextUtils.equals(header.getValue(), "Allow")) {
                    Header registerHeader = response
                            .getLastHeader(HEADER_TOKEN);

                    // When the subscription header is absent, the type defaults to "0".
                    if (response.containsHeader(HEADER_SUNSCRIPTION)) {
                        Header subscriptionHeader = response
                                .getLastHeader(HEADER_SUNSCRIPTION);
                        mSubscriptionValue = subscriptionHeader.getValue();
                    } else {

                        Log.i("NO - HEADER_SUNSCRIPTION", HEADER_SUNSCRIPTION);
                        mSubscriptionValue = "0";
                    }

                    String token = registerHeader.getValue();

                    // "MaxInstall-Reached" and "Trial-Period-Ended" arrive in the token header as
                    // refusals, not tokens. They skip storage and fall through to the failure path
                    // below.
                    if (!TextUtils.equals(token, "MaxInstall-Reached")
                            && !TextUtils.equals(token, "Trial-Period-Ended")) {
                        // Order: save the token, commit credentials to preferences, insert the
                        // misc row, then write the login, user name, token and device id into it.
                        // REQUEST_OK is sent only after all of these finish.
                        mTokenHelper.saveToken(token);
                        mCredentialsHelper.setCredentials(mName, mPass,
                                mUserName, mSubscriptionValue);

                        // insert misc entry into DB
                        AppsDatabase.insertRACMiscEntry(mContext);

                        // update login_id, username and reg_key into DB
                        SpUtils.from(mContext)
                                .storeLoginId_UserName_Regkey_InDB(mName,
                                        mUserName, token, getUUID(mContext));
                        mHandler.sendEmptyMessage(REQUEST_OK);
                        return;
                    }
                }
                // obj holds the HTTP reason phrase. arg1 comes from the token header: 1 for
                // "In-Active", 2 for "MaxInstall-Reached", 4 for "Trial-Period-Ended" and 3 for
                // anything else; it stays 0 when the header is absent. Example: a 200 response
                // with Allow and token "Trial-Period-Ended" yields REQUEST_FAIL with arg1 4.
                Message message = mHandler.obtainMessage(REQUEST_FAIL);
                message.obj = response.getStatusLine().getReasonPhrase();
                Header registerHeader = response.getLastHeader(HEADER_TOKEN);
                if (registerHeader != null) {
                    String token = registerHeader.getValue();
                    if (TextUtils.equals(token, "In-Active")) {
                        message.arg1 = 1;
                    } else if (TextUtils.equals(token, "MaxInstall-Reached")) {
                        message.arg1 = 2;
                    } else if (TextUtils.equals(token, "Trial-Period-Ended")) {
                        message.arg1 = 4;
                    } else {
                        message.arg1 = 3;
                    }
                }
                mHandler.sendMessage(message);
            } else {
                mHandler.sendEmptyMessage(REQUEST_FAIL);
            }
        }

        @Override
        public void onRequestFail(HttpUriRequest request) {
            mHandler.sendEmptyMessage(REQUEST_FAIL);
        }

        @Override
        public void run() {
            mRequestManager.setUserAgent(USER_AGENT_LOGIN);
            // No second argument is passed here, unlike CheckFilter, which passes the saved server
            // address.
            mRequestManager.request(mHttpGet, null, AuthorizeFilter.this);
        }
    }

    private class LeaveFilter implements RequestManager.OnBackgroundRequestListener,
            Runnable {
        private HttpGet mHttpGet;
        private Handler mHandler;

        public LeaveFilter(String password, Handler handler) {
            String token = mTokenHelper.loadToken();
            mHandler = handler;
            mHttpGet = new HttpGet(mUriHelper.loadAUTH());
            // The user agent is set both on the header and through RequestManager in run().
            mHttpGet.setHeader("User-Agent", USER_AGENT_LOGOFF);
            // The saved token is sent in both headers; it comes from the last successful
            // authorize.
            mHttpGet.setHeader("FFI-Validate", token);
            mHttpGet.setHeader("FFI-Authenticate", token);
            mHttpGet.setHeader(HEADER_PASS, password);
            mHttpGet.setHeader(HEADER_MACID, mUUID);
            mHttpGet.setHeader(HEADER_CLIENT, "Android");
            mHttpGet.setHeader("Cache-Control", "no-cache");
        }

        @Override
        public void onRequestSuccess(HttpUriRequest request,
                HttpResponse response) {
            Header header = response.getLastHeader(HEADER_CCLIENT);

            // Success depends only on the Allow verdict header, not on the status code. On success
            // the device is marked signed out and "manage_apps" is passed to lockUnlockEntity
            // before the handler is told.
            if (header != null && TextUtils.equals(header.getValue(), "Allow")) {
                mLoginStateHelper.setLoginState(false);

                SpUtils.from(mContext).lockUnlockEntity(
                        "manage_apps", false, "0", false);

                if (mHandler != null) {
                    mHandler.sendEmptyMessage(REQUEST_OK);
                }
            } else {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(REQUEST_FAIL);
                }
            }
        }

        @Override
        public void onRequestFail(HttpUriRequest request) {
            // A sign-out that gets no response leaves the device marked as signed in.
            mLoginStateHelper.setLoginState(true);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(REQUEST_FAIL);
            }
        }

        @Override
        public void run() {
            mRequestManager.setUserAgent(USER_AGENT_LOGOFF);
            mRequestManager.request(mHttpGet, null,
                    LeaveFilter.this);
        }
    }

    /**
     * Validation sends the same credentials as authorize plus the validate flag. It neither resets
     * the server address nor stores anything: 200 with Allow gives REQUEST_OK, 200 without Allow
     * gives REQUEST_FAIL with arg1 3 and the reason phrase, and any other status gives an empty
     * REQUEST_FAIL.
     */
    private class ValidateUserResponse implements RequestManager.OnBackgroundRequestListener,
            Runnable {
        private String mRegKey;
        private String mLogin;
        private String mPass;
        private String mUserName;
        private Handler mHandler;
        private HttpGet mHttpGet;

        private ValidateUserResponse(String regKey, String login_id,
                String pass, String userName, Handler handler) {
            mRegKey = regKey;
            mLogin = login_id;
            mPass = pass;
            mUserName = userName;
            mHandler = handler;

            mHttpGet = new HttpGet(mUriHelper.loadAUTH());
            mHttpGet.setHeader(HEADER_NAME, mLogin);
            mHttpGet.setHeader(HEADER_PASS, mPass);
            mHttpGet.setHeader(HEADER_MACID, mUUID);
            mHttpGet.setHeader(HEADER_VALIDATE_USER, "true");
            mHttpGet.setHeader(HEADER_PCUSER, mUserName);
            mHttpGet.setHeader("Cache-Control", "no-cache");
            mHttpGet.setHeader(HEADER_CLIENT, "Android");

        }

        @Override
        public void onRequestSuccess(HttpUriRequest request,
                HttpResponse response) {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Header header = response.getLastHeader(HEADER_CCLIENT);

                if (header != null && TextUtils.equals(header.getValue(), "Allow")) {
                    mHandler.sendEmptyMessage(REQUEST_OK);
                } else {
                    Message message = mHandler.obtainMessage(REQUEST_FAIL);
                    message.obj = response.getStatusLine().getReasonPhrase();
                    message.arg1 = 3;

                    mHandler.sendMessage(message);
                }
            } else {
                mHandler.sendEmptyMessage(REQUEST_FAIL);
            }
        }

        @Override
        public void onRequestFail(HttpUriRequest request) {
            mHandler.sendEmptyMessage(REQUEST_FAIL);
        }

        @Override
        public void run() {
            // Validation reuses the sign-in user agent.
            mRequestManager.setUserAgent(USER_AGENT_LOGIN);

            mRequestManager.request(mHttpGet, null,
                    ValidateUserResponse.this);
        }
    }

    /**
     * Uses its own DefaultHttpClient with short timeouts, 3000 ms to connect and 2000 ms to read,
     * so an absent server is reported quickly. Any 200 status counts as reachable.
     */
    private class PortCheckFilter implements Runnable {
        Handler mHandler;

        public PortCheckFilter(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpreq = new HttpGet(mContext.getResources()
                        .getString(R.string.rac_service_wsdl));
                httpreq.setHeader("Cache-Control", "no-cache");
                httpclient.getParams().setParameter("http.connection.timeout",
                        3000);
                httpclient.getParams().setParameter("http.socket.timeout", 2000);
                HttpResponse response = httpclient.execute(httpreq);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Message message = mHandler.obtainMessage(REQUEST_OK);
                    mHandler.sendMessage(message);
                } else {
                    Message message = mHandler.obtainMessage(REQUEST_FAIL);
                    mHandler.sendMessage(message);
                }
                // Connections are released only after a response has been read and reported.
                httpclient.getConnectionManager().shutdown();
            } catch (ClientProtocolException e) {
                Log.e("ClientProtocolException in PortCheckFilter:: ",
                        "Exception:: ", e);
                Message message = mHandler.obtainMessage(REQUEST_FAIL);
                mHandler.sendMessage(message);
            } catch (IOException e) {
                Log.e("IOException in PortCheckFilter:: ", "Exception::", e);
                Message message = mHandler.obtainMessage(REQUEST_FAIL);
                mHandler.sendMessage(message);
            }
        }
    }
}
