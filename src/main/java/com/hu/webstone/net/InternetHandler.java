package com.hu.webstone.net;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.protocol.BasicHttpContext;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and plain downloads.
 */
public class InternetHandler {

	/**
	 * Returns true when the phone has a connected network
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the result is null, which counts as offline. A network that is
		// still connecting also gives false.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Gets the body of an url as a stream, which the caller must close
	 * 
	 * @param url
	 *            - Request is sent to this url
	 * @return InputStream
	 * @throws IOException
	 */
	public static InputStream getResourceAsStream(String url) throws IOException {
		// Each call gets a new context, so nothing stored in one carries over to the next
		// download.
		return HttpUtils.getHttpGetStream(url, new BasicHttpContext());
	}
}
