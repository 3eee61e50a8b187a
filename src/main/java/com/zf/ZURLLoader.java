/*
 * Performs HTTP GET and POST requests for native code, either blocking or asynchronously. The
 * blocking methods return the response body, or null on failure, and put the HTTP status in the
 * single-element statusCode array. The async methods create an AsyncTask on the main looper. The
 * task runs the same blocking worker in the background, and the result then travels from the main
 * thread to the game thread, which passes it to the native nativeAsyncLoadFinished callback with
 * the caller's requestId. The public POST methods each pass either form params or raw data, never
 * both.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zf3.core.ZLog;
import com.zf.utils.Base64;
import com.zf3.threads.IThreadManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

import services.ServiceLocator;

public class ZURLLoader {
	static final String TAG = "ZURLLoader";

	/**
	 * Runs one POST off the main thread. Its fields must be set before execute. The status the
	 * worker writes on the background thread is read back in onPostExecute on the main thread.
	 */
	private class PostUrlTask extends AsyncTask<String, Void, byte[]>
	{	
		public int requestId;
		public Map<String,String> params;
		public byte[] body;
		
		/**
		 * Output slot for the worker's status code. It stays 0 when the request fails before any
		 * response code is read, for example on a malformed URL.
		 */
		private int[] statusCode = new int[1];
		@Override
		protected byte[] doInBackground(String... urls) 
		{
			ZLog.debug( TAG, "postURLTask::doInBackground");
			
			return ZURLLoader.this._postURL(urls[0], params, body, statusCode);
		}
		
		@Override
		protected void onPostExecute(byte[] result) 
		{
			ZURLLoader.this.asyncLoadingFinished(result, requestId, statusCode[0]);
		}
	};

	/**
	 * GET counterpart of PostUrlTask. It carries only the URL and the request id.
	 */
	private class LoadUrlTask extends AsyncTask<String, Void, byte[]>
	{
		public int requestId;
		
		private int[] statusCode = new int[1];
		
		@Override
		protected byte[] doInBackground(String... urls) 
		{
			return ZURLLoader.this._loadURL(urls[0], statusCode);
		}
		
		@Override
		protected void onPostExecute(byte[] result) 
		{
			ZURLLoader.this.asyncLoadingFinished(result, requestId, statusCode[0]);
		}
	};

	/**
	 * The task is created and executed inside a runnable posted to the main looper, so it can be
	 * started from any thread, including the game thread. The call returns immediately, and the
	 * result arrives later through asyncLoadingFinished.
	 */
	private void _asyncPostURL(final String url, final Map<String,String> params, final byte[] body, final int requestId) {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() 
		{
            public void run() 
            {
            	PostUrlTask task = new PostUrlTask();
            	task.params = params;
            	task.body = body;
            	task.requestId = requestId;
            	task.execute(url);
            }
        });
	}
	
	/**
	 * Synchronous wrappers block the calling thread for the whole request. They should not be
	 * called on the main thread.
	 */
	public byte[] postUrlWithParamsAndStatusCode(String url, Map<String,String> params, int[] statusCode) {
		return _postURL(url, params, null, statusCode);
	}

	public void postUrlWithParamsAsync(String url, Map<String,String> params, int requestId) {
		_asyncPostURL(url, params, null, requestId);
	}

	public byte[] postUrlWithDataAndStatusCode(String url, byte[] data, int[] statusCode) {
		return _postURL(url, null, data, statusCode);
	}

	public void postUrlWithDataAsync(String url, byte[] data, int requestId) {
		_asyncPostURL(url, null, data, requestId);
	}

	/**
	 * Builds a TLS context with the default key and trust managers, because both arguments are
	 * null. Its socket factory becomes the process-wide default for every HttpsURLConnection
	 * created afterwards.
	 */
	@SuppressLint("TrulyRandom")
	public void acceptAllCertificates() {
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			ZLog.error(TAG, "Could not get SSLContext for TLS");
			e.printStackTrace();
		} catch (KeyManagementException e) {
			ZLog.error(TAG, "Could init SSLContex");
			e.printStackTrace();
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * Sends the request and closes the response unread; the body only goes out once the response
	 * is asked for. Failures are only printed.
	 */
	public static void sendPostRequest(String url, String contentType, byte[] body) {
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = null;

			try {
				os = conn.getOutputStream();
				os.write(body);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			conn.getInputStream().close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onPostExecute on the main thread. The result is handed over through the
	 * IThreadManager service, so the native callback always runs on the game thread. Data is null
	 * on any failure, so native code must check it together with statusCode.
	 */
	void asyncLoadingFinished(final byte[] data, final int requestId, final int statusCode) {
		ServiceLocator.getInstance().getService(IThreadManager.class).runOnGameThread(new Runnable()
		{
            public void run() 
            {
            	ZURLLoader.this.nativeAsyncLoadFinished(data, requestId, statusCode);
            }
        });
	}
	private native void nativeAsyncLoadFinished(byte[] data, int requestId, int statusCode);

	/**
	 * Returns at once. The GET runs as a LoadUrlTask started on the main looper, and its result
	 * reaches native code through asyncLoadingFinished with the given requestId.
	 */
	public void loadURLAsync(final String url, final int requestId) {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() 
		{
            public void run() 
            {
            	LoadUrlTask task = new LoadUrlTask();
            	task.requestId = requestId;
            	task.execute(url);
            }
        });
	}


	/**
	 * Opens the connection, records the first response code, and accepts 200 or a 301, 302 or 303
	 * redirect. The whole body is read into memory and returned. Every failure path returns null,
	 * while statusCode keeps whatever code was last read.
	 */
	protected byte[] _loadURL(String url, int[] statusCode) {		
		try {
			URL urlObj = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();

			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			statusCode[0] = responseCode;
			ZLog.debug(TAG, "_loadURL url: " + url + ", responseCode: " + responseCode);

			// Any other code closes the connection and returns null, but statusCode[0] still holds
			// that code. For example, a 404 yields null with statusCode[0] equal to 404, and a 307
			// is also rejected.
			if(HttpURLConnection.HTTP_OK != responseCode 
					&& HttpURLConnection.HTTP_MOVED_TEMP != responseCode 
					&& HttpURLConnection.HTTP_MOVED_PERM != responseCode 
					&& HttpURLConnection.HTTP_SEE_OTHER != responseCode) {
				urlConnection.disconnect();
				return null;
			}

			// On a redirect code the connection did not follow itself (e.g. to another protocol), a
			// new connection is opened to its Location, and its response code replaces statusCode[0].
			if(HttpURLConnection.HTTP_OK != responseCode) {
				String redirectedUrl = new URL(urlConnection.getURL(), urlConnection.getHeaderField("Location")).toString();
				urlConnection.disconnect();
				urlObj = new URL(redirectedUrl);
				urlConnection = (HttpURLConnection) urlObj.openConnection();
				statusCode[0] = urlConnection.getResponseCode();
				ZLog.debug(TAG, "Original url \"" + url + "\" was redirected to \"" + redirectedUrl + "\"");
			}

			// The redirected response code is not checked here. An error status makes
			// getInputStream throw an IOException, which the outer catch turns into null.
			InputStream inputStream = urlConnection.getInputStream();
			DataInputStream inputData = new DataInputStream(new BufferedInputStream(inputStream));
			ByteArrayOutputStream outputData = new ByteArrayOutputStream();
			try {
				int byteRead;
				// Reads one byte at a time through the buffered stream until end of stream, then
				// closes the stream and disconnects in the finally block.
				while (-1 != (byteRead = inputData.read())) {
					outputData.write(byteRead);			
				}
			} catch (Exception eInput) {
				eInput.printStackTrace();
				return null;
			} finally {
				inputStream.close();		
				urlConnection.disconnect();
			}
			ZLog.debug(TAG, "_loadURL url: " + urlConnection.getURL() + ", bytes read: " + outputData.size());
			return outputData.toByteArray();
		} catch (MalformedURLException eURL) {
			eURL.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes the form or raw body first, then reads the response. Only status 200 yields a body,
	 * and unlike _loadURL there is no redirect handling. Opening the output stream already starts
	 * the connection, so the later connect call changes nothing.
	 */
	protected byte[] _postURL(String url, Map<String,String> params, byte[] data, int[] statusCode)
	{
		try {
			ZLog.debug(TAG, "_postURL url: " + url);
			URL urlObj = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			
			OutputStream os = urlConnection.getOutputStream();
			try {				
				// Params are form-encoded in map iteration order. For example, {a=1, b=x y}
				// becomes "a=1&b=x%20y", written as UTF-8. An empty map writes nothing.
				if (null != params && !params.isEmpty())
				{
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					Uri.Builder builder = new Uri.Builder();
					for(Map.Entry<String, String> param: params.entrySet())
						builder.appendQueryParameter(param.getKey(), param.getValue());
				
					writer.write(builder.build().getEncodedQuery());
					writer.flush();
					writer.close();
				}

				if(null != data)
					os.write(data);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				os.close();
			}
						
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			statusCode[0] = responseCode;
			ZLog.debug(TAG, "_postURL url: " + url + ", responseCode: " + responseCode);
			
			// Any code other than 200, including redirects, returns null with statusCode set.
			if(HttpURLConnection.HTTP_OK != responseCode ) {
				urlConnection.disconnect();
				return null;
			}
			
			InputStream inputStream = urlConnection.getInputStream();
			DataInputStream inputData = new DataInputStream(new BufferedInputStream(inputStream));
			ByteArrayOutputStream outputData = new ByteArrayOutputStream();		
			try {
				int byteRead;
				while (-1 != (byteRead = inputData.read())) {
					outputData.write(byteRead);			
				}
			} catch (Exception eInput) {
				eInput.printStackTrace();
				return null;
			} finally {
				inputStream.close();				
				urlConnection.disconnect();
			}
			
			ZLog.debug(TAG, "_postURL url: " + url + ", bytes read: " + outputData.size());
			return outputData.toByteArray();
		} catch (MalformedURLException eURL) {
			eURL.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public byte[] loadURLWithStatusCode(String url, int[] statusCode) {
		return _loadURL(url, statusCode);
	}

	/**
	 * Performs an authenticated GET using HTTP Basic auth and strict hostname checking. The cast
	 * requires an https URL; a plain http URL throws, and the outer catch returns null.
	 */
	public byte[] loadAuthURLWithStatusCode(String url, String login, String password, int[] statusCode) {

		try
		{
			ZLog.debug(TAG, "loadAuthURLWithStatusCode url: " + url);
			
			HttpsURLConnection urlConnection;		

			URL urlObj = new URL(url);
			urlConnection = (HttpsURLConnection)urlObj.openConnection();
			try {
				String loginPassword = login + ":" + password;
				// The header value is "Basic " followed by login + ":" + password passed through
				// Base64.encode. For example, login "a" with password "b" encodes "a:b".
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encode(loginPassword));
				urlConnection.setHostnameVerifier(new StrictHostnameVerifier());
			
				urlConnection.connect();

				int responseCode = urlConnection.getResponseCode();
				ZLog.debug(TAG, "loadAuthURLWithStatusCode url: " + url + " responseCode: " + responseCode);
				// Only this method accepts a null statusCode.
				if(null != statusCode)
					statusCode[0] = responseCode;

				// The body is read whatever the response code. An error status makes
				// getInputStream throw, so the method returns null while statusCode keeps the
				// code.
				InputStream inputStream = urlConnection.getInputStream();
				DataInputStream inputData = new DataInputStream(new BufferedInputStream(inputStream));
				ByteArrayOutputStream outputData = new ByteArrayOutputStream();
				int byteRead;
				while (-1 != (byteRead = inputData.read())) {
					outputData.write(byteRead);
				}
				ZLog.debug(TAG, "loadAuthURLWithStatusCode url: " + url + " bytesRead: " + Integer.toString(outputData.size()));
				return outputData.toByteArray();
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
