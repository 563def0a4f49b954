/*
 * Sends one HTTP or HTTPS request built from a server, a resource path, a verb and query
 * parameters, optionally streaming a file as the body and saving the response body to a file, and
 * reduces the outcome to an HttpResourceResponseCode. sendRequestToServer builds the URL and gets
 * a connection with fixed and signed headers from getHttpURLConnection. It then moves data through
 * copyStreamWithProgress, which reports to the IResourceProgress given at construction. The result
 * and the response headers of the last call are kept in instance fields, so getHeaderFields
 * reflects only the most recent request.
 */
package com.privilor.ooreader.manager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HttpResource {
	
	private static final String HEADER_TIME = "Time";
	private static final String HEADER_MD5_APPKEY_TIME = "Appkey-Time";
	private static final String PAR_MOBILE_KEY = "Mobile-Key";
	private static final String HEADER_RESPONSE_CODE = "Response-Code";
	
	/**
	 * Reset to RESPONSE_CODE_SYSTEM_ERROR at the start of each request, and it stays so if the URL
	 * is malformed.
	 */
	private HttpResourceResponseCode responseCode;
	/**
	 * Holds the headers of the last request that got a response; it keeps an earlier call's value
	 * if a request fails before reading them.
	 */
	private Map<String, List<String>> headerFields;
	
	protected IResourceProgress resourceProgress;

	public HttpResource(IResourceProgress resourceProgress) {
		this.resourceProgress = resourceProgress;
	}

	public HttpResourceResponseCode sendRequestToServer(String server, String resource, String verb,
			Map<String, String> parameters, Map<String, String> header, File fileToSend, String mobileKey,
			File fileToRetrieve, boolean useGzip,boolean useSSL) {
		URL url = null;
		responseCode = HttpResourceResponseCode.RESPONSE_CODE_SYSTEM_ERROR;
		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		FileInputStream fin=null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(useSSL?"https://":"http://").append(server).append('/').append(resource);
			// put parameters into URL
			if (parameters != null) {
				int sizePar = parameters.size();
				if (sizePar > 0) {
					Iterator<Entry<String, String>> iterator = parameters.entrySet().iterator();
					boolean first = true;
					while (iterator.hasNext()) {
						Entry<String, String> next = iterator.next();
						// Only values are URL-encoded, keys go in as given; entries with a null
						// value are skipped and the first kept entry gets '?', so {a=1, b=null,
						// c=x y} gives ?a=1&c=x+y.
						if (next.getValue() != null) {
							sb.append(first ? '?' : '&').append(next.getKey()).append('=')
									.append(URLEncoder.encode(next.getValue(), "UTF-8"));
							first = false;
						}
					}
				}
			}
			Log.v(getClass().getName(), "URL : " + sb.toString());
			url = new URL(sb.toString());
			httpConn = getHttpURLConnection(url, verb, header, fileToSend, mobileKey, useGzip);
			// Send File to server
			if (fileToSend != null) {
				try {
					fin=new FileInputStream(fileToSend);
					copyStreamWithProgress(fin,httpConn.getOutputStream(),fileToSend.length(),resourceProgress);
				} catch (SocketException e) {
					// Connection dropped: retry once on a new connection
					try {
						httpConn.disconnect();
						// The retry needs a fresh connection and a reopened stream because the
						// first stream was partly read; a second failure is only printed and the
						// request goes on to read the response.
						httpConn = getHttpURLConnection(url, verb, header, fileToSend, mobileKey, useGzip);
						fin.close();
						fin=new FileInputStream(fileToSend);
						copyStreamWithProgress(fin,httpConn.getOutputStream(),fileToSend.length(),resourceProgress);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The upload counts as one step even when both attempts failed.
				resourceProgress.addStep();
			}
			int resCode=httpConn.getResponseCode();
			// The application code comes from the Response-Code header, not the HTTP status; a
			// missing header yields 19, which maps to RESPONSE_CODE_CLIENT_COUNT_EXCEEDED, and
			// numbers not in the enum map to LOADING_FAILED.
			responseCode = HttpResourceResponseCode.valueOf(httpConn.getHeaderFieldInt(HEADER_RESPONSE_CODE, HttpResourceResponseCode.RESPONSE_CODE_CLIENT_COUNT_EXCEEDED.getCode()));
			headerFields = httpConn.getHeaderFields();
			if (resCode == HttpURLConnection.HTTP_OK) {
				// The body is saved only when the HTTP status is 200 and the server code is OK;
				// otherwise fileToRetrieve is left untouched.
				if (responseCode == HttpResourceResponseCode.RESPONSE_CODE_OK && fileToRetrieve != null) {
					inputStream = httpConn.getInputStream();
					fos = new FileOutputStream(fileToRetrieve);
					// getContentLength is -1 when the server sends no length, and that value
					// reaches the progress listener as the total.
					copyStreamWithProgress(inputStream, fos,httpConn.getContentLength(), resourceProgress);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// A timeout on connect or read is reported as TIMEOUT; any other I/O failure that
			// reaches here becomes LOADING_FAILED.
			responseCode = HttpResourceResponseCode.TIMEOUT;
		} catch (IOException e) {
			responseCode = HttpResourceResponseCode.LOADING_FAILED;
		} finally {
			if (httpConn != null)
				httpConn.disconnect();
			if(fin!=null){
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}

		return responseCode;
	}

	/**
	 * Opens a connection and sets every request property; it is called again for the upload retry,
	 * so each call makes a new Time header and signature.
	 */
	private HttpURLConnection getHttpURLConnection(URL url, String verb, Map<String, String> header, File fileToSend,
			String mobileKey, boolean useGzip) throws IOException {
		HttpURLConnection retour = (HttpURLConnection) url.openConnection();
		retour.setDoInput(true);
		if (fileToSend != null) {
			retour.setDoOutput(true);
			retour.setFixedLengthStreamingMode((int) fileToSend.length());
			retour.addRequestProperty("Content-Type", "application/octet-stream");
			retour.setRequestProperty("Content-Length", Long.toString(fileToSend.length()));
			Log.v(getClass().getName(), "file "+fileToSend.getName()+" with length of "+fileToSend.length());
		}
		retour.setUseCaches(false);

		retour.setRequestMethod(verb);

		retour.setConnectTimeout(30000);

		retour.setAllowUserInteraction(false);
		retour.setInstanceFollowRedirects(true);

		if (useGzip)
			retour.addRequestProperty("Accepts-Encoding", "gzip");
		if (mobileKey != null)
			retour.addRequestProperty(PAR_MOBILE_KEY, mobileKey);
		retour.addRequestProperty("Cache-Control", "no-cache");
		retour.addRequestProperty("Pragma", "no-cache");
		retour.addRequestProperty("Connection", "Keep-Alive");
		retour.addRequestProperty("Device-Type", "1");
		retour.addRequestProperty("Client-Version", "1");
		// Time is the current epoch milliseconds, and Appkey-Time is the MD5 hex of the app key, a
		// dash and that same value, so both headers must come from one timestamp.
		String time = Long.toString(new Date().getTime());
		retour.addRequestProperty(HEADER_TIME, time);
		retour.addRequestProperty(HEADER_MD5_APPKEY_TIME, md5("APP_KEY_PLACEHOLDER" + "-" + time));
		if (header != null) {
			if (header.size() > 0) {
				Iterator<Entry<String, String>> iterator = header.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, String> next = iterator.next();
					// Caller headers are added after the defaults with addRequestProperty, so a
					// repeated name gets a further value instead of replacing the default.
					retour.addRequestProperty(next.getKey(), next.getValue());
				}
			}
		}
		return retour;
	}
	
	public Map<String, List<String>> getHeaderFields() {
		return headerFields;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, padding each byte to two digits (0x0A gives "0a"); it returns an empty string when
	 * MD5 is unavailable.
	 */
	public static String md5(String toMd5) {
		java.security.MessageDigest d;
		String retour = "";
		try {
			d = java.security.MessageDigest.getInstance("MD5");
			d.reset();
			byte[] messageDigest = d.digest(toMd5.getBytes());
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length && i < 16; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1)
					hexString.append('0');
				hexString.append(h);
			}
			retour = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		return retour;
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read signals end of stream, reporting the running
	 * byte count after each chunk; neither stream is closed here.
	 */
	private void copyStreamWithProgress(InputStream in, OutputStream out, long totalLength,
			IResourceProgress progress) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		int totalRead = 0;

		while ((len = in.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, len);
			totalRead += len;
			if (progress != null) {
				progress.setProgress(totalRead, totalLength);
			}
		}
	}

	/**
	 * TIMEOUT and LOADING_FAILED are set on the client side; every other constant is matched
	 * against the server's Response-Code header.
	 */
	public enum HttpResourceResponseCode {
		TIMEOUT(-2), LOADING_FAILED(-1), RESPONSE_CODE_OK(0), RESPONSE_CODE_REPOSITORY_UP_TO_DATE(1), RESPONSE_CODE_WRONG_USERNAME_PASSWORD(
				2), RESPONSE_CODE_SYSTEM_ERROR(10), RESPONSE_CODE_DEPRECATED_VERSION(
				11), RESPONSE_CODE_UNSUPPORTED_DEVICE(12), RESPONSE_CODE_WRONG_TOKEN(
				13), RESPONSE_CODE_LOCK_ACCOUNT(14), RESPONSE_CODE_REMOVED_ACCOUNT(
				15), RESPONSE_CODE_FULL_CLEAN_CLIENT_REQUIRED(
				16), RESPONSE_CODE_EVALUATION_EXPIRED(
				17), RESPONSE_CODE_NEW_IDENTIFICATION_REQUIRED(
				18), RESPONSE_CODE_CLIENT_COUNT_EXCEEDED(
				19), RESPONSE_CODE_LOGIN_TO_SHORT(
				40), RESPONSE_CODE_LOGIN_TO_LONG(
				41), RESPONSE_CODE_LOGIN_FORMAT(
				42), RESPONSE_CODE_PASSWORD_TO_SHORT(
				43), RESPONSE_CODE_PASSWORD_TO_LONG(
				44), RESPONSE_CODE_PASSWORD_FORMAT(
				45), RESPONSE_CODE_EMAIL_TO_SHORT(
				46), RESPONSE_CODE_EMAIL_TO_LONG(
				47), RESPONSE_CODE_EMAIL_FORMAT(
				48), RESPONSE_CODE_PASSWORD_NOT_EQUALS_CONF(
				49), RESPONSE_CODE_USERNAME_EXIST(50);
		private int code;

		private HttpResourceResponseCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Searches the constants one by one by numeric code; a code not listed, such as 3, falls
		 * back to LOADING_FAILED.
		 */
		public static HttpResourceResponseCode valueOf(int code) {
			for (HttpResourceResponseCode responseCode : HttpResourceResponseCode.values()) {
				if (responseCode.code == code) {
					return responseCode;
				}
			}
			return LOADING_FAILED;
		}
	}

}
