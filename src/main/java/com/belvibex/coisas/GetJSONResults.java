/*
 * Runs an HTTP GET against the API on a background thread and hands the response text, plus a
 * string resource id naming any failure, to a Callback on the UI thread. The query is built from
 * alternating name/value arguments. If requested, a non-cancelable progress dialog is shown before
 * the request and dismissed when it completes or is cancelled. Socket errors and timeouts retry
 * the whole request, up to three extra times per task instance. Other failures return null, with
 * errorMessage either set or left at 0.
 */
package com.belvibex.coisas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class GetJSONResults extends AsyncTask<String, Void, String> {
	
	/**
	 * These sizes are passed as bufferSize to the four-argument constructor and become the
	 * BufferedReader's buffer size, so they do not cap how much of the response is read.
	 */
	public static int RESULTS_BUFFER_SIZE = 50000;
	public static int DEFAULT_BUFFER_SIZE = 8192;
	public static int ADVERT_BUFFER_SIZE = 2000;
	public static int SMALL_BUFFER_SIZE = 1000;
	private static final int RETRY_LIMIT = 3;
	
	/**
	 * String resource id of the last failure, with 0 meaning none; it is written on the background
	 * thread and read in onPostExecute.
	 */
	private int errorMessage = 0;
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * This is shared by the recursive retries and never reset, so one task instance makes at most
	 * RETRY_LIMIT + 1 = 4 attempts.
	 */
	private int retryCount = 0;
	
	boolean showLoadingDialog = true;
    protected ProgressDialog progressDialog;
    private Callback callback;

    /**
     * The dialog is only created when showLoadingDialog is true, so every later use checks
     * progressDialog for null.
     */
    public GetJSONResults(Context context, boolean showLoadingDialog, Callback callback, int bufferSize) {
    	this.showLoadingDialog = showLoadingDialog;
    	if (showLoadingDialog) {
	        this.progressDialog = new ProgressDialog(context);
	        this.progressDialog.setMessage(context.getString(R.string.alert_dialog_loading));
	        this.progressDialog.setCancelable(false);
    	}
        this.callback = callback;
        this.bufferSize = bufferSize;
    }
    public GetJSONResults(Context context, boolean showLoadingDialog, Callback callback) {
    	this(context,showLoadingDialog,callback,DEFAULT_BUFFER_SIZE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The isCancelled check keeps the dialog from appearing for a task that was cancelled
        // before it started.
        if (showLoadingDialog && progressDialog != null && !isCancelled()) {
            this.progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        
        Utils.LogDebug("get json result", (result == null ? "null" : result));
        
        /** Dismiss the progress dialog **/
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        // A cancelled task still dismisses its dialog but never reaches the callback, so callers
        // get no result after cancel.
        if (callback != null && !isCancelled()) {
            callback.onTaskCompleted(result,errorMessage);
        }
    }

    @Override
    protected String doInBackground(final String... params) {
    	return processData(params);
    }
    
    /**
     * Builds the URL by appending name=value pairs directly after the base API URL, with no
     * separator of its own. For example, {"action","x","c","k"} becomes base + "action=x&c=k".
     * Only values are URL-encoded; names are appended as they are.
     */
    private String processData(final String... params) {
    	try {
	    	final StringBuilder query = new StringBuilder();
	    	
	    	query.append(Constants.getApiUrl());
	    	int l=params.length;
	    	for (int i = 0; i < l; i++) {
	    		// A trailing name with no value is dropped.
	    		if ((i+1)<l) {
		    		if (i>0) query.append("&");
		    		query.append(params[i] + "=" + URLEncoder.encode(params[i+1], "UTF-8"));
		    		// This skips over the value just used, so the loop's own increment lands on
		    		// the next name.
		    		i++;
	    		}    		
	    	}
	    	
	    	if (query.length() > 0) {
		    	// A malformed URI goes to the URISyntaxException branch, which returns null
		    	// without setting errorMessage.
		    	final URL url = new URI(query.toString()).toURL();
		    	Utils.LogDebug("url query", query.toString());
				final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Connecting and reading each have 10 seconds; exceeding either throws
				// SocketTimeoutException, which triggers a retry.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Output stays off: with it on, Android sends the GET as a POST without a body.
				connection.setDoOutput(false);

				connection.setRequestProperty("User-Agent",Constants.getApiUserAgent());

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("GET");
                final StringBuilder sb = new StringBuilder();
                // The connection is released also when reading fails, before any retry.
                try {
                    Utils.LogDebug("connection","response: " + connection.getResponseMessage());
                    // For HTTP error statuses such as 404, HttpURLConnection throws
                    // FileNotFoundException here, which is handled below.
                    final InputStreamReader response = new InputStreamReader(connection.getInputStream());
                    final BufferedReader reader = new BufferedReader(response, bufferSize);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so each line gets "\n" appended and a
                        // non-empty result always ends with a newline.
                        sb.append(line + "\n");
                    }
                    
                    response.close();
                    reader.close();
                } finally {
                    connection.disconnect();
                }
                return sb.toString();
	    	}
	    	return null;
    	} catch (final UnsupportedEncodingException e) {
    		e.printStackTrace();
    		return null;
    	} catch (final URISyntaxException e) {
			e.printStackTrace();
			return null;
    	} catch (final UnknownHostException e) {
    		errorMessage = R.string.error_unknown_host;
    		return null;
    	} catch (final FileNotFoundException e) {//erro 404
    		errorMessage = R.string.error_unknown_host;
    		return null;
    	} catch (final SocketTimeoutException e) {
			Utils.LogInfo("time out", "retrying to get data...");
			if(retryCount<RETRY_LIMIT){
				retryCount++;
				return processData(params);//retry
			} else {
				errorMessage = R.string.error_operation_timedout;
			}
    		return null;
    	} catch (SocketException e) {
    		
    		Utils.LogInfo("time out", "retrying to get data...");
			if(retryCount<RETRY_LIMIT){
				retryCount++;
				return processData(params);//retry
			} else {
				errorMessage = R.string.error_operation_timedout;
			}
    		return null;
    	} catch (IOException e) {
    		e.printStackTrace();
    		errorMessage = R.string.error_unknown_host;
    		return null;
    	}
    }
	
	@Override
    protected void onCancelled(String result) {
		Utils.LogDebug("asynck task cancelled", "result: " + result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onCancelled();
    }
}
