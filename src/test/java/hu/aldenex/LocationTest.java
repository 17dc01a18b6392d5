/*
 * Drives MainActivity's GPS button through LocationService under Robolectric: the activity's
 * service start is only recorded, so startRecordedService plays Android's part by building the
 * service from that intent. Fixes are fed through the shadow location manager, the geocoder is
 * replaced by ShadowAnsweringGeocoder answering whatever the test put in its static list, and the
 * main looper is advanced to reach the service's time limit. Each test starts with GPS enabled and
 * the network provider disabled.
 */
package hu.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the geocoder shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.ShadowAnsweringGeocoder.class)
public class LocationTest {

	/** The phone's geocoding service: answers the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class ShadowAnsweringGeocoder {
		/**
		 * Static and shared across tests; each test that reaches geocoding sets it before
		 * simulating a fix.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private MainActivity activity;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With only GPS enabled the service registers a single listener, which the empty-listener
		// checks below rely on.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	@Test
	public void gpsFixBecomesTheAddress() throws Exception {
		OrderTest.click(activity, R.id.btnGPS);
		View spinner = activity.findViewById(R.id.progressBar1);
		// The click starts the search at once: spinner shown and GPS button disabled until it
		// ends.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertFalse(activity.findViewById(R.id.btnGPS).isEnabled());

		ServiceController<LocationService> service = startRecordedService();
		Address address = new Address(new Locale("hu", "HU"));
		address.setAddressLine(0, "Váci út 12");
		address.setAddressLine(1, "1132 Budapest");
		ShadowAnsweringGeocoder.addresses = Collections.singletonList(address);
		// The fix reaches the service's listener, which broadcasts it and stops the search;
		// waitUntil then runs what the activity's background work posts until the spinner is gone.
		shadowOf(locationManager).simulateLocation(fix(47.5127, 19.0573));
		Background.waitUntil(() -> spinner.getVisibility() == View.GONE);

		TextView tvAddress = (TextView) activity.findViewById(R.id.tvAddress);
		// The two address lines, each on its own line, followed by a third line.
		assertEquals("Váci út 12\n1132 Budapest\nközelében", tvAddress.getText().toString());
		assertEquals(View.VISIBLE, tvAddress.getVisibility());
		assertTrue(activity.findViewById(R.id.btnGPS).isEnabled());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// No listener left means stopSearch removed the updates after the first fix.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void fixWithNoAddressShowsTheError() throws Exception {
		OrderTest.click(activity, R.id.btnGPS);
		startRecordedService();
		ShadowAnsweringGeocoder.addresses = Collections.emptyList();
		shadowOf(locationManager).simulateLocation(fix(47.5127, 19.0573));
		View spinner = activity.findViewById(R.id.progressBar1);
		Background.waitUntil(() -> spinner.getVisibility() == View.GONE);

		// An empty geocoder answer shows the failure toast and re-enables the button.
		assertEquals(activity.getString(R.string.determining_address_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.btnGPS).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAddress).getVisibility());
	}

	@Test
	public void noProviderShowsTheError() {
		// With no enabled provider the activity shows the alert and starts no service.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		OrderTest.click(activity, R.id.btnGPS);
		assertEquals(activity.getString(R.string.no_position_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void noFixInTimeFailsOrFallsBackToTheLastLocation() {
		OrderTest.click(activity, R.id.btnGPS);
		ServiceController<LocationService> service = startRecordedService();
		// Advancing the main looper by the full limit fires the service's time limit; with no last
		// location it reports failure.
		passTimeLimit();
		assertEquals(activity.getString(R.string.determining_address_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.btnGPS).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAddress).getVisibility());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		Location last = fix(47.4979, 19.0402);
		Intent withLast = new Intent(activity, LocationService.class).putExtra("lastLocation", last);
		// A second service, started directly with a last location, falls back to it when the limit
		// passes.
		Robolectric.buildService(LocationService.class, withLast).create().startCommand(0, 1);
		passTimeLimit();
		Intent broadcast = lastBroadcast();
		assertEquals("hu.webstone.taxi.LOCATION_CHANGED", broadcast.getAction());
		// The broadcast carries that last location under the location extra.
		assertEquals(last, broadcast.getParcelableExtra("location"));
	}

	@Test
	public void addressButtonCancelsTheSearch() {
		OrderTest.click(activity, R.id.btnGPS);
		ServiceController<LocationService> service = startRecordedService();
		// Choosing the manual address broadcasts the cancel action, which the service's receiver
		// turns into stopSearch.
		OrderTest.click(activity, R.id.btnAddress);

		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// Passing the limit afterwards shows the time limit was removed: the latest broadcast is
		// still the cancel and no toast appears.
		passTimeLimit();
		assertEquals("hu.webstone.taxi.LOCATION_CANCELLED", lastBroadcast().getAction());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Plays Android's part: starts the service that the app asked for. */
	private ServiceController<LocationService> startRecordedService() {
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		// Create then startCommand follows Android's order; the returned controller gives the
		// service for the stopped-by-self checks.
		return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
	}

	private static void passTimeLimit() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationService.LOCATION_TIME_LIMIT));
	}

	private static Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
