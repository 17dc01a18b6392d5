/*
 * Exercises the library's HTTP helpers against an in-process HttpServer on a free loopback port,
 * its last-known-location conversion under Robolectric's location manager, and the texts of the
 * dialogs BaseDialogActivity builds for a subclass. Each test gets a fresh server from startServer
 * and loses it in stopServer; the /page handler records the request body in postedForm so a test
 * can check what was posted.
 */
package com.hu.webstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.hu.webstone.activity.BaseDialogActivity;
import com.hu.webstone.location.Location;
import com.hu.webstone.location.LocationHandler;
import com.hu.webstone.net.HttpUtils;
import com.sun.net.httpserver.HttpServer;

/**
 * Robolectric supplies the Android framework classes, shadows and application these tests call
 * into.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/** A screen of the library's caller. */
	public static class CallerActivity extends BaseDialogActivity {
		/**
		 * Each getter supplies one text for the base class's dialogs; dialogsCarryTheCallersTexts
		 * checks these exact strings come back.
		 */
		public String getAlertDialogTitle() {
			return "Hiba";
		}

		public String getProgessDialogMessage() {
			return "Betöltés";
		}

		public String getProgessDialogTitle() {
			return "Kérem, várjon";
		}
	}

	private HttpServer server;
	private String url;
	private String postedForm;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back below to build url; the backlog of 0
		// keeps the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", exchange -> {
			// Stored before the response is sent, so it is set by the time the client has read the
			// first line.
			postedForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = "first line\nsecond".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/empty", exchange -> {
			// Status 204 with length -1 sends no body, the case answerWithoutEntity uses.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getReadsThePage() throws IOException {
		BufferedReader reader = HttpUtils.getHttpGetReader(url + "/page");
		assertEquals("first line", reader.readLine());
		assertEquals("second", reader.readLine());
		reader.close();
	}

	@Test
	public void postSendsTheFieldsAsUtf8Form() throws IOException {
		NameValuePair field = new BasicNameValuePair("name", "Kiss Árpád");
		BufferedReader reader = HttpUtils.getHttpPostReader(url + "/page", Collections.singletonList(field));
		assertEquals("first line", reader.readLine());
		reader.close();
		// Form encoding in UTF-8: the space becomes + and each non-ASCII letter its two
		// percent-encoded UTF-8 bytes.
		assertEquals("name=Kiss+%C3%81rp%C3%A1d", postedForm);
	}

	@Test
	public void answerWithoutEntity() throws IOException {
		// The same empty answer makes the GET reader throw IOException while the POST reader
		// returns null.
		assertThrows(IOException.class, () -> HttpUtils.getHttpGetReader(url + "/empty"));
		assertNull(HttpUtils.getHttpPostReader(url + "/empty", Collections.<NameValuePair> emptyList()));
	}

	@Test
	public void lastKnownLocation() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// No fix is stored for the provider yet, so null comes back.
		assertNull(LocationHandler.getLastKnownLocation(manager, LocationManager.GPS_PROVIDER));

		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.4979);
		fix.setLongitude(19.0402);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Location location = LocationHandler.getLastKnownLocation(manager, LocationManager.GPS_PROVIDER);
		assertEquals(47.4979, location.getLatitude(), 0);
		assertEquals(19.0402, location.getLongitude(), 0);

		// A null provider or manager must throw IllegalArgumentException, while converting a null
		// location gives null.
		assertThrows(IllegalArgumentException.class, () -> LocationHandler.getLastKnownLocation(manager, null));
		assertThrows(IllegalArgumentException.class,
				() -> LocationHandler.getLastKnownLocation(null, LocationManager.GPS_PROVIDER));
		assertNull(LocationHandler.getConvertedLocation(null));
	}

	@Test
	public void dialogsCarryTheCallersTexts() {
		CallerActivity activity = Robolectric.buildActivity(CallerActivity.class).setup().get();
		// Showing the error dialog twice with different messages checks that each showing takes
		// its message from its own bundle.
		for (String message : new String[] { "Nincs kapcsolat", "Hibás adat" }) {
			Bundle args = new Bundle();
			args.putString("error_msg", message);
			activity.showDialog(BaseDialogActivity.ERROR_DIALOG, args);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Hiba", shadowOf(error).getTitle());
			assertEquals(message, shadowOf(error).getMessage());
			error.cancel();
		}

		activity.showDialog(BaseDialogActivity.PROGESS_DIALOG);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Kérem, várjon", shadowOf(progress).getTitle());
		assertEquals("Betöltés", shadowOf(progress).getMessage());
	}
}
