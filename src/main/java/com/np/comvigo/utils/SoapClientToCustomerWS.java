/*
 * Talks to a SOAP web service for account activation, registration and password recovery. Each
 * public call builds its envelope by string concatenation, escaping user values through
 * xmlDataCorrections, and posts it to the one endpoint with a SOAPAction header that selects the
 * operation. It then reads the whole reply as text. Success is decided by searching that text for
 * an exact result element rather than by parsing it. Each call creates its own HTTP client with
 * 10-second timeouts and shuts its connection manager down before returning, so calls share no
 * connection state.
 */
package com.np.comvigo.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.np.comvigo.R;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SoapClientToCustomerWS {
    private static final String TAG = SoapClientToCustomerWS.class
	    .getSimpleName();
    private final String WSUserName = "YOUR_WS_USERNAME";
    private final String WSPassword = "YOUR_WS_PASSWORD";

    /**
     * Every operation posts to this one address; only the SOAPAction header tells them apart.
     */
    private static final String SoapWsdlURL = "https://ws.example/service1.svc?wsdl";

    /**
     * This method is responsible to activate the account on the server side
     * 
     * @param UserName
     *            -> Email
     * @param ActivationCode
     *            -> Activation Code
     * @param context
     * @return 1 for Success, 0 for Failure
     */
    public int activateAccount(String UserName, String ActivationCode,
	    Context context) {
	// Stays 0 unless the reply contains the exact true result element, so timeouts, HTTP errors
	// and unexpected replies all report failure.
	int ret = 0;
	HttpClient httpClient;
	HttpPost httppost;
	StringEntity SoapXMLString;
	String SOAPReq;
	HttpResponse httpresponse;
	HttpEntity resEntity;
	String XmlResponse;
	Toast toast;

	httpClient = new DefaultHttpClient();
	// Both values are milliseconds: at most 10 seconds to connect and 10 seconds without data
	// while reading.
	httpClient.getParams().setParameter("http.socket.timeout", 10000);
	httpClient.getParams().setParameter("http.connection.timeout", 10000);
	httppost = new HttpPost(SoapWsdlURL);
	httppost.addHeader("SOAPAction",
		"http://tempuri.org/IService1/ActivateUser");

	try {
	    // A null argument is concatenated as the text null instead of being escaped, because
	    // xmlDataCorrections cannot take null.
	    SOAPReq = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:ActivateUser><tem:userName>"
		    + (UserName == null ? null : xmlDataCorrections(UserName))
		    + "</tem:userName><tem:serialnumber>"
		    + (ActivationCode == null ? null : xmlDataCorrections(ActivationCode))
		    + "</tem:serialnumber><tem:language>English</tem:language><tem:token>YOUR_SERVICE_TOKEN</tem:token></tem:ActivateUser></soapenv:Body></soapenv:Envelope>";
	    SoapXMLString = new StringEntity(SOAPReq, org.apache.http.protocol.HTTP.UTF_8);
	    SoapXMLString.setContentType("text/xml");
	    httppost.setEntity(SoapXMLString);
	    httpresponse = httpClient.execute(httppost);
	    resEntity = httpresponse.getEntity();
	    XmlResponse = EntityUtils.toString(resEntity).toString();
	    // This is a plain substring test, so the element must appear exactly as written, with no
	    // prefix or whitespace, for the reply to count as success.
	    if (XmlResponse
		    .contains("<ActivateUserResult>true</ActivateUserResult>")) {
		ret = 1;
	    } else {
		// The failure text comes from a string resource used as a format pattern, with the user
		// name filled in.
		toast = Toast
			.makeText(
				context,
				String.format(
					context.getResources().getString(
						R.string.Activate_Account_Failure),
					UserName), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 10, 10);
		toast.show();
	    }

	} catch (Exception e) {
	    // Any exception, including a network failure, shows the same message as a negative reply
	    // and leaves ret at 0.
	    toast = Toast
		    .makeText(
			    context,
			    String.format(
				    context.getResources().getString(
					    R.string.Activate_Account_Failure),
				    UserName), Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 10, 10);
	    toast.show();
	    Log.e(TAG, "Exception in activateAccount: " + e.getMessage() + " - "
		    + e.getStackTrace().toString());
	    Log.e(TAG, "Exception in activateAccount: " + e.getMessage() + " - "
		    + getStackTrace(e));
	}
	// Reached after both the success path and the catch, releasing the connections this client
	// opened.
	httpClient.getConnectionManager().shutdown();

	return ret;
    }

    /**
     * This method is responsible for creating new account on the server side.
     * 
     * @param UserName
     *            -> Email
     * @param Password
     * @param Email
     * @return 1 for Success, 2 if already registered, 0 for Failure
     */

    public int registerUser(String UserName, String Password, String Email,
	    Context context) {

	// 1 means the account was created, 2 means the e-mail is already registered, and 0 covers
	// every other reply and any exception.
	int ret = 0;

	HttpClient httpClient;
	HttpPost httppost;
	StringEntity SoapXMLString;
	String SOAPReq;
	HttpResponse httpresponse;
	HttpEntity resEntity;
	String XmlResponse;

	httpClient = new DefaultHttpClient();
	httpClient.getParams().setParameter("http.socket.timeout", 10000);
	httpClient.getParams().setParameter("http.connection.timeout", 10000);
	httppost = new HttpPost(SoapWsdlURL);
	httppost.addHeader("SOAPAction", "http://tempuri.org/IService1/AddUser");
	try {
	    // Escaped once and reused for the user name, family name and first name elements.
	    String safeUserName = UserName == null ? null : xmlDataCorrections(UserName);
	    SOAPReq = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:AddUser><tem:userName>"
		    + safeUserName
		    + "</tem:userName><tem:password>"
		    + (Password == null ? null : xmlDataCorrections(Password))
		    + "</tem:password><tem:title>Mr</tem:title><tem:familyName>"
		    + safeUserName
		    + "</tem:familyName><tem:firstName>"
		    + safeUserName
		    + "</tem:firstName><tem:description>Registered from Mobile</tem:description><tem:licenses>2</tem:licenses><tem:language>English</tem:language><tem:token>YOUR_SERVICE_TOKEN</tem:token></tem:AddUser></soapenv:Body></soapenv:Envelope>";

	    SoapXMLString = new StringEntity(SOAPReq, org.apache.http.protocol.HTTP.UTF_8);
	    SoapXMLString.setContentType("text/xml");
	    httppost.setEntity(SoapXMLString);
	    httpresponse = httpClient.execute(httppost);
	    resEntity = httpresponse.getEntity();
	    XmlResponse = EntityUtils.toString(resEntity).toString();

	    try {
		// The match includes the opening tag, so a -1 reply does not satisfy this test: there the
		// tag is followed by a minus sign.
		if (XmlResponse
			.contains("<AddUserResult>1</AddUserResult>")) {
		    ret = 1;
		} else if (XmlResponse.contains("<AddUserResult>-1</AddUserResult>")) {
		    Toast.makeText(context, "Email Already Registered. Please login.", Toast.LENGTH_LONG).show();
		    ret = 2;
		} else if(XmlResponse.contains("<AddUserResult>0</AddUserResult>")){
		    Toast.makeText(context, "Unable to Register. Please try again!.", Toast.LENGTH_LONG).show();
		} else{
		    Toast.makeText(context, "Unable to Register. Please try again!.", Toast.LENGTH_LONG).show();
		}
	    } catch (Exception e) {
		Toast.makeText(context, "Unable to Register. Please try again!.", Toast.LENGTH_LONG).show();
	    }
	} catch (Exception e) {

	    // Failures in building, sending or reading the request show nothing to the user; they are
	    // only logged, and 0 is returned.
	    Log.e(TAG,
		    "Exception in registerUser: " + e.getMessage() + " - "
			    + e.getStackTrace().toString());
	    Log.e(TAG,
		    "Exception in registerUser: " + e.getMessage() + " - "
			    + getStackTrace(e));

	}
	httpClient.getConnectionManager().shutdown();
	return ret;
    }

    /**
     * Parses an XML string into a DOM document and returns null when the builder cannot be created
     * or the text is not well-formed.
     */
    private Document getDomElement(String xml) {
	DocumentBuilderFactory dbf;
	DocumentBuilder db;
	InputSource is;
	Document doc = null;

	dbf = DocumentBuilderFactory.newInstance();

	try {
	    db = dbf.newDocumentBuilder();
	    is = new InputSource();
	    is.setCharacterStream(new StringReader(xml));
	    doc = db.parse(is);
	} catch (Exception e) {
	    Log.e("Exception - in getDomElement: ", e.getMessage());
	}
	return doc;
    }

    /**
     * This method asks the server-side webservice to send the password to the
     * registered e-mail address
     * 
     * @param UserName
     * @param context
     * @return message Error message on failure
     */
    public String forgotPassword(String UserName, Context context) {
	// Always holds a user-facing text: a success message, a failure message, or the exception
	// message when the call throws.
	String ret;
	String SOAPReq;
	HttpClient httpClient;
	HttpPost httppost;
	StringEntity SoapXMLString;
	HttpResponse httpresponse;
	HttpEntity resEntity;
	String XmlResponse;
	httpClient = new DefaultHttpClient();
	httpClient.getParams().setParameter("http.socket.timeout", 10000);
	httpClient.getParams().setParameter("http.connection.timeout", 10000);
	httppost = new HttpPost(SoapWsdlURL);
	httppost.addHeader("SOAPAction",
		"http://tempuri.org/IService1/RetrievePassword");

	try {
	    // There is no null guard here, so a null user name throws inside xmlDataCorrections and
	    // the method returns that exception's message.
	    SOAPReq = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\"><soapenv:Header/><soapenv:Body><tem:RetrievePassword><tem:userName>"
		    + xmlDataCorrections(UserName)
		    + "</tem:userName><tem:token>YOUR_SERVICE_TOKEN</tem:token></tem:RetrievePassword></soapenv:Body></soapenv:Envelope>";

	    SoapXMLString = new StringEntity(SOAPReq, org.apache.http.protocol.HTTP.UTF_8);
	    SoapXMLString.setContentType("text/xml");
	    httppost.setEntity(SoapXMLString);
	    httpresponse = httpClient.execute(httppost);
	    resEntity = httpresponse.getEntity();
	    XmlResponse = EntityUtils.toString(resEntity).toString();
	    if (XmlResponse
		    .contains("<RetrievePasswordResult>true</RetrievePasswordResult>")) {
		ret = "Password sent to your registered E-mail address";
	    } else {
		ret = "UserID does not exist or unable to send password. Please try again!. ";
	    }
	} catch (Exception e) {

	    Log.e(TAG,
		    "Exception in forgotPassword: " + e.getMessage() + " - "
			    + e.getStackTrace().toString());
	    Log.e(TAG,
		    "Exception in forgotPassword: " + e.getMessage() + " - "
			    + getStackTrace(e));
	    // getMessage may itself be null, so callers can receive null.
	    ret = e.getMessage();
	}
	httpClient.getConnectionManager().shutdown();
	return ret;
    }

    /**
     * Turns the full stack trace, including causes, into a string by printing it to an in-memory
     * writer.
     */
    public static String getStackTrace(final Throwable t) {
	final Writer result = new StringWriter();
	final PrintWriter printWriter = new PrintWriter(result);
	t.printStackTrace(printWriter);
	return result.toString();
    }

    /**
     * Ampersands are replaced first, because doing it later would turn the ampersand of &lt; into
     * &amp;lt;. Example: a<b&c becomes a&lt;b&amp;c. None of the three characters is special in a
     * regular expression, so replaceAll treats them literally.
     */
    private String xmlDataCorrections(String data) {
	String ret;

	ret = data.replaceAll("&", "&amp;");
	ret = ret.replaceAll("<", "&lt;");
	ret = ret.replaceAll(">", "&gt;");
	return ret;
    }

    /**
     * Takes the first three digits of a random int, skipping a leading minus sign. Example:
     * -1234567 prints as "-1234567", and substring(1, 4) gives "123"; 98765 gives "987".
     */
    public String RandomNumber3Digit() {
	Random rand;
	String rVal = "";
	rand = new Random();
	rVal = "" + rand.nextInt();
	if (rVal.startsWith("-")) {
	    rVal = rVal.substring(1, 4);
	} else {
	    rVal = rVal.substring(0, 3);
	}

	return rVal;
    }
}
