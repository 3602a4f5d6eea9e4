/*
 * Sends one JSON POST off the UI thread and turns the outcome into a WebResponseModel for the
 * caller. doInBackground posts the body to the model's URL and records the HTTP status in the
 * shared statusCode field, which onPostExecute then reads. A 200 reply goes to WebResponseParser.
 * Any other status, or a failure before a status arrives, becomes a FAIL model with an error
 * message. Both kinds of model go to the WebInterfaceComplete that the context implements.
 */
package com.evlelor.webservice;

import android.content.Context;
import android.os.AsyncTask;

import com.evlelor.main.R;
import com.evlelor.model.WebRequestModel;
import com.evlelor.model.WebResponseModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebAsyncTask extends AsyncTask<String, Void, String> {
	String request;
	WebInterfaceComplete taskinterface;
	WebRequestModel webrequestmodel;
	String jsonrequest;
	Context context;
	int statusCode = 0;
	int requestType;
	
	/**
	 * The context must implement WebInterfaceComplete, or the cast below throws ClassCastException
	 * when the task is constructed.
	 */
	public WebAsyncTask(Context maincontext, int requesttype,
			WebRequestModel model, String requestString) {
		context = maincontext;
		taskinterface = (WebInterfaceComplete) maincontext;
		webrequestmodel = model;
		jsonrequest = requestString;
		requestType = requesttype;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpParams myParams = new BasicHttpParams();
		// Connecting and waiting for data are each limited to 60 seconds.
		HttpConnectionParams.setConnectionTimeout(myParams, 60000);
		HttpConnectionParams.setSoTimeout(myParams, 60000);
		HttpClient httpclient = new DefaultHttpClient(myParams);
		HttpPost httppost = new HttpPost(webrequestmodel.getUrl());
		String strResponse = "";
		try {
			httppost.setEntity(new StringEntity(jsonrequest, "UTF-8"));
			httppost.setHeader("Content-type", "application/json");
			HttpResponse httpresponse = httpclient.execute(httppost);
			// Only a 200 reply has its body read; for any other status strResponse stays empty.
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				statusCode = httpresponse.getStatusLine().getStatusCode();
				strResponse = convertInputStreamToString(httpresponse);
			} else {
				statusCode = httpresponse.getStatusLine().getStatusCode();

			}
		} catch (UnsupportedEncodingException e) {
			// Every caught failure sets this same text and leaves statusCode at 0, so
			// onPostExecute reports the text as the error message.
			strResponse = "Connection Time out";
		} catch (ClientProtocolException e) {
			strResponse = "Connection Time out";
		} catch (ConnectTimeoutException e) {
			strResponse = "Connection Time out";
		} catch (IOException e) {
			strResponse = "Connection Time out";
		} catch (Exception e) {
			strResponse = "Connection Time out";
		}
		// Reached on every path, because each exception is caught above; it releases the client's
		// connections.
		httpclient.getConnectionManager().shutdown();
		return strResponse;
	}

	@Override
	protected void onPostExecute(String result) {
		WebResponseModel resModel = null;
		// Runs on the UI thread after doInBackground, so statusCode already holds the value set
		// there.
		if (statusCode == HttpStatus.SC_OK) {
			resModel = new WebResponseParser(context).ParseWebResponse(context, result, requestType,
					statusCode);
		} else {
			resModel = new WebResponseModel();
			resModel.setStatus("FAIL");
			resModel.setStatusCode(statusCode);
			resModel.setWebrequestType(requestType);
			switch (statusCode) {
			case HttpStatus.SC_UNAUTHORIZED:
				result = "Unauthorized user";
				break;
			case HttpStatus.SC_BAD_REQUEST:
				result = "Bad request error";
				break;
			case HttpStatus.SC_UNPROCESSABLE_ENTITY:
				result = "Missing parameter";
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				result = "Internal server error";
				break;
			default:
				break;
			}
			// For a 404, say, no case matches and result is the empty body, so the strgenralerror
			// string resource is used; after a caught exception, statusCode is 0 and the
			// Connection Time out text is kept instead.
			if(result != null && !result.equalsIgnoreCase(""))
			{
				resModel.setErrorMessage(result);
			}else
			{
				resModel.setErrorMessage(context.getResources().getString(R.string.strgenralerror));
			}
			
		}
		// The listener gets a non-null model on both branches, since the parser always returns a
		// new model.
		taskinterface.onTaskComplete(resModel);
	}

	/**
	 * Appends the system line separator after every line, including the last, so a two-line body
	 * comes back with a trailing separator. A read failure returns an empty string, and the reader
	 * is closed in finally on every exit.
	 */
	private static String convertInputStreamToString(HttpResponse httpresponse) {
		BufferedReader bufferedReader = null;
		try {
			StringBuffer stringBuffer = new StringBuffer("");
			bufferedReader = new BufferedReader(new InputStreamReader(
					httpresponse.getEntity().getContent()));
			String line = "";
			String LineSeperator = System.getProperty("line.separator");
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line + LineSeperator);
			}
			return stringBuffer.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {

			e.printStackTrace();
			return "";
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
