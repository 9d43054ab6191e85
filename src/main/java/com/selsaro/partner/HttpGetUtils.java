/*
 * Network helpers. isOpenNetwork reports whether an active network is available. getRequest
 * performs a blocking GET that asks for JSON with gzip allowed and returns the whole body as one
 * string. Every failure path of getRequest (timeout, non-200 status or any exception) returns the
 * empty string, which CheckUpdateThread treats as "no result". Because the call blocks,
 * CheckUpdateThread makes it from its own thread.
 */
package com.selsaro.partner;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpGetUtils {

	public static boolean isOpenNetwork(Context context) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Both the service and the active network can be absent, and either case falls through
			// to false.
			if (connManager != null
					&& connManager.getActiveNetworkInfo() != null) {
				return connManager.getActiveNetworkInfo().isAvailable();
			}
		} catch (Exception e) {

		}
		return false;
	}

	public static String getRequest(String url) {
		String result = "";
		try {
			URL uurl = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) uurl
					.openConnection();

			if (httpURLConnection == null) {
				Log.d("httpURLConnection is null");
				return "";
			}
			// The limit is 5 × 1000 ms = 5 seconds for connecting and again for each read, so one
			// call can block for several seconds.
			httpURLConnection.setConnectTimeout(5 * 1000);
			httpURLConnection.setReadTimeout(5 * 1000);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setRequestProperty("Accept", "application/json");
			// The server may answer compressed because of this header, and the content encoding is
			// checked below to match.
			httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpURLConnection.setRequestProperty("Accept-Charset", "utf-8");
			httpURLConnection.connect();
			InputStream is = httpURLConnection.getInputStream();
			if (httpURLConnection.getResponseCode() == 200) {
				String charset = "utf-8";
				String contentEncoding = httpURLConnection
						.getContentEncoding();

				Log.d("content encoding:" + contentEncoding);
				BufferedReader reader = null;
				InputStreamReader in = null;
				String line = null;
				// The body is decompressed only when the response header declares gzip; otherwise
				// it is read as plain UTF-8.
				if (contentEncoding != null
						&& contentEncoding.equalsIgnoreCase("gzip")) {
					GZIPInputStream gzin = new GZIPInputStream(is);
					in = new InputStreamReader(gzin, charset);
				} else {
					in = new InputStreamReader(is, charset);
				}
				reader = new BufferedReader(in);
				StringBuffer sb = new StringBuffer();
				// readLine drops line breaks, so a multi-line body is joined without newlines,
				// which is harmless for JSON.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					Log.d("readLine:" + line);
				}
				result = sb.toString();

				Log.d("get version result:" + result);
			}
			is.close();
		} catch (SocketTimeoutException e) {
			Log.d("get version connection outtime");
		} catch (Exception e) {
			Log.d("get version exception:" + e.toString());
		}
		return result;
	}
}
