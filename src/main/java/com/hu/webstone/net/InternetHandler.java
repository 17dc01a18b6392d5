package com.hu.webstone.net;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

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
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpResponse response = httpClient.execute(new HttpGet(url));
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new IOException("Http entity is null");
		}
		return entity.getContent();
	}
}
