/*
 * Sends a form-encoded POST to the API URL on a background thread while a non-cancelable progress
 * dialog is shown, then hands the response body to one of two callback types. Parameters arrive as
 * alternating keys and values; postOffer encodes them, writes them to the connection and reads the
 * reply line by line. Socket timeouts and socket errors are retried up to RETRY_LIMIT more times,
 * and failures return an empty string with errorMessage set to a string resource id, or left at 0.
 */
package com.belvibex.coisas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class PostData extends AsyncTask<String, Void, String>
{
	ProgressDialog progressDialog;
	Context context;
	Callback callback;
	CallbackSocialLogin callbackSocialLogin;
	String socialLogin;
	
	/**
	 * String resource id describing the failure, 0 when none was recorded; passed to whichever
	 * callback is set.
	 */
	int errorMessage = 0;
	
	static final int RETRY_LIMIT = 3;
	/**
	 * Shared by the recursive retries in postOffer, so the limit counts all retries of this task,
	 * giving at most four attempts.
	 */
	int retryCount = 0;
	
	// social login calls report back through CallbackSocialLogin with this constructor
	public PostData(Context context, CallbackSocialLogin callbackSocialLogin, String typeOfSocialLogin)
	{
		// Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
		// dismisses it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.uploading_data));
		progressDialog.setCancelable(false);
		
		this.context = context;
		this.callbackSocialLogin = callbackSocialLogin;
		this.socialLogin = typeOfSocialLogin;
	}
	
	// set all the other calls that use the Callback class
	public PostData(Context context, Callback callback)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.uploading_data));
		progressDialog.setCancelable(false);
		
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		if (progressDialog != null)
		{
			progressDialog.show();
		}
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		return postOffer(params);
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		
		// The plain Callback wins when set; only the social-login constructor leaves it null, so
		// that path reports through callbackSocialLogin together with the login type.
		if (callback != null)
			callback.onTaskCompleted(result, errorMessage);
		else if(callbackSocialLogin != null)
			callbackSocialLogin.onTaskCompleted(result, errorMessage, getSocialLogin());
	}
	
	private String postOffer(String data[])
	{
		String result = "";
		try
		{
			StringBuilder query = new StringBuilder();
			
			Utils.LogDebug("Post url", "" + query.toString());
			
			// Reads data as key, value pairs and steps by two; e.g. {"a","x y","b",null} yields
			// "a=x+y", because a null value drops its pair and values are URL-encoded while keys
			// are not. data must have even length; with an odd length data[i + 1] throws and the
			// generic catch below handles it.
			for (int i = 0, l = data.length; i < l; i++)
			{
				if (data[i + 1] != null)
				{
					if (query.length() > 0)
					{
						query.append("&");
					}
					// concatenate key with value
					query.append(data[i] + "=" + URLEncoder.encode(data[i + 1], "UTF-8"));
				}
				// skip the value of the pair, also when it is null
				i++;
			}
			HttpURLConnection conn = (HttpURLConnection) new URI(Constants.getApiUrl()).toURL().openConnection();
			conn.setRequestProperty("User-Agent", Constants.getApiUserAgent());
			// Enabling output makes HttpURLConnection send the body as a POST request.
			conn.setDoOutput(true);
			
			// The connection is released also when writing or reading fails, before any retry.
			try
			{
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(query.toString());
				wr.flush();
				
				// Reading the input stream waits for the reply; lines are joined without
				// separators, so line breaks in the reply are dropped.
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null)
				{
					response.append(line);
				}
				result = response.toString();
				
				wr.close();
				rd.close();
			}
			finally
			{
				conn.disconnect();
			}
			
			return result;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (UnknownHostException e)
		{
			// An unknown host is not retried; result stays "".
			errorMessage = R.string.error_unknown_host;
		}
		catch (SocketTimeoutException e)
		{
			Utils.LogInfo("time out", "retrying to get data...");
			// Retries by recursion and keeps the nested call's result; once the third retry also
			// fails, errorMessage becomes the timeout string and "" is returned.
			if (retryCount < PostData.RETRY_LIMIT)
			{
				retryCount++;
				result = postOffer(data);
			}
			else
			{
				errorMessage = R.string.error_operation_timedout;
			}
		}
		catch (SocketException e)
		{
			Utils.LogInfo("time out", "retrying to get data...");
			
			// A SocketException is retried the same way, sharing the same counter and timeout
			// message.
			if (retryCount < PostData.RETRY_LIMIT)
			{
				retryCount++;
				result = postOffer(data);
			}
			else
			{
				errorMessage = R.string.error_operation_timedout;
			}
		}
		catch (Exception e)
		{
			// Any other failure, e.g. an HTTP error status, returns "" and reports no connection
			// to the server, as GetJSONResults does.
			e.printStackTrace();
			errorMessage = R.string.error_unknown_host;
		}
		return result;
	}
	
	@Override
	protected void onCancelled(String result)
	{
		Utils.LogDebug("asynck task cancelled", "result: " + result);
		super.onCancelled();
	}
	
	protected String getSocialLogin(){
		return socialLogin;
	}
}
