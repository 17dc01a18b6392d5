package com.hu.webstone.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Static helpers that run one HTTP request and hand back the response body as a BufferedReader.
 */
public class HttpUtils {
	
	/**
	 * Gets a buffered reader from an url
	 * 
	 * @param url
	 *            - Request is sent to this url
	 * @return BufferedReader
	 * @throws IOException
	 */
	public static BufferedReader getHttpGetReader(String url) throws IOException {
		HttpContext localContext = new BasicHttpContext();
		return getHttpGetReader(url, localContext);
	}
	
	/**
	 * Gets a buffered reader from an url
	 * 
	 * @param url
	 *            - Request is sent to this url
	 * @param localContext
	 *            - HttpContext
	 * @return BufferedReader
	 * @throws IOException
	 */
	public static BufferedReader getHttpGetReader(String url, HttpContext localContext) 
			throws IOException {
		InputStream inputStream = getHttpGetStream(url, localContext);

		// The reader uses the platform default charset, not any charset named by the response.
		BufferedReader htmlReader = new BufferedReader(
				new InputStreamReader(inputStream));

		// The caller owns the returned reader and must close it to release the connection stream.
		return htmlReader;
	}

	/**
	 * Gets the body of an url as a stream, which the caller must close
	 * 
	 * @param url
	 *            - Request is sent to this url
	 * @param localContext
	 *            - HttpContext
	 * @return InputStream
	 * @throws IOException
	 */
	static InputStream getHttpGetStream(String url, HttpContext localContext)
			throws IOException {
		
		HttpParams httpParameters = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 30000 ms, so a stalled server
		// fails with an exception after 30 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		// A new client is built on every call, so no connections or cookies are shared between
		// calls beyond what localContext carries.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = httpClient.execute(httpGet, localContext);

		HttpEntity entity = response.getEntity();
		InputStream inputStream = null;
		if (entity != null) {
			inputStream = entity.getContent();
		} else {
			// Unlike the POST variant, a missing entity is reported as an IOException, never as a
			// null reader.
			throw new IOException("Http entity is null");
		}
		return inputStream;
	}

	/**
	 * Gets a buffered reader from url, posting entity
	 * 
	 * @param url
	 *            - Request is sent to this url
	 * @param nameValuePairs
	 *            - entity parameters
	 * @return BufferedReader
	 * @throws IOException
	 */
	public static BufferedReader getHttpPostReader(String url,
			List<NameValuePair> nameValuePairs) throws IOException {
		
		HttpContext localContext = new BasicHttpContext();
		return getHttpPostReader(url, nameValuePairs, localContext);
		
	}
	
	/**
	 * Gets a buffered reader from url, posting entity
	 * 
	 * @param url
	 *            - Request is sent to this url
	 * @param nameValuePairs
	 *            - Entity parameters
	 * @param localContext
	 * 			  - HttpContext
	 * @return BufferedReader, or null if the response has no entity
	 * @throws IOException
	 */
	public static BufferedReader getHttpPostReader(String url,
			List<NameValuePair> nameValuePairs, HttpContext localContext)
			throws IOException {
		// Form fields are URL-encoded as UTF-8 in the request body.
		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpParams params = httpClient.getParams();
		// Allows a redirect chain to revisit a URL it has already visited instead of aborting with
		// an error.
		params.setParameter("http.protocol.allow-circular-redirects", true);

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(formEntity);
		HttpResponse response = httpClient.execute(httpPost, localContext);

		HttpEntity entity = response.getEntity();
		InputStream inputStream = null;
		BufferedReader htmlReader = null;
		if (entity != null) {
			inputStream = entity.getContent();
			htmlReader = new BufferedReader(new InputStreamReader(inputStream));
		}

		// Callers must check for null, since a response without an entity yields no reader.
		return htmlReader;
	}
}
