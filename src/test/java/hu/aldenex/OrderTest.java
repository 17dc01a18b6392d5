/*
 * Fills MainActivity's order form through its views, presses send and follows the order through
 * the confirmation dialog, the progress dialog and the order desk, a local HTTP server whose
 * received orders are read back as a list of field maps. The static helpers click, tap, type and
 * text work on either an activity or a dialog, and tap idles the main looper so work a click
 * posted has run before the next check. Tests that send over the network wait with
 * Background.waitUntil until the progress dialog closes.
 */
package hu.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	private HttpServer orderDesk;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// A fresh order desk per test and an emptied order list, so the size check sees only this
		// test's order.
		orderDesk = StandInServer.startOrderDesk();
		StandInServer.orders.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		orderDesk.stop(0);
	}

	@Test
	public void orderIsSentToTheOrderDesk() throws Exception {
		type(activity, R.id.etName, "Kiss Árpád");
		type(activity, R.id.etPhone, "+36 30 123 4567");
		enterAddress("Budapest", "XIII", "Váci út", "12");
		click(activity, R.id.btnNow);
		activity.findViewById(R.id.rbCombi).performClick();
		activity.findViewById(R.id.rbSmokingNo).performClick();
		((android.widget.RatingBar) activity.findViewById(R.id.rbPassengerNo)).setRating(3);
		type(activity, R.id.etRemark, "csomag is");

		// Send first opens a confirmation dialog showing the values; nothing is sent until its OK
		// button is pressed.
		click(activity, R.id.btnSend);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Kiss Árpád", text(confirm, R.id.tvName));
		assertEquals("+36 30 123 4567", text(confirm, R.id.tvPhone));
		// The hand-entered parts are joined with commas except for the space before the house
		// number.
		assertEquals("Budapest, XIII, Váci út 12", text(confirm, R.id.tvAddress));
		assertEquals(activity.getString(R.string.now), text(confirm, R.id.tvDate));
		assertEquals("3", text(confirm, R.id.tvPassengerNo));
		assertEquals("kombi", text(confirm, R.id.tvType));
		assertEquals("nem", text(confirm, R.id.tvSmoking));
		assertEquals("csomag is", text(confirm, R.id.tvRemark));

		confirm.findViewById(R.id.btnOk).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The order is sent away from the main thread; waiting on the progress dialog lets its
		// result be posted and run.
		Background.waitUntil(() -> !progress.isShowing());

		assertEquals(1, StandInServer.orders.size());
		Map<String, String> order = StandInServer.orders.get(0);
		assertEquals("Kiss Árpád", order.get("name"));
		assertEquals("Budapest, XIII, Váci út 12", order.get("address"));
		// An immediate order is sent with a fixed word as its order time, not a date.
		assertEquals("azonnal", order.get("order_time"));
		assertEquals("kombi", order.get("car_type"));
		assertEquals("3", order.get("passenger_no"));
		AlertDialog received = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.order_received), shadowOf(received).getMessage());
		// Dismissing the receipt with its negative button finishes the activity.
		tap(received.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendRefusesAnIncompleteOrder() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Without an active network send stops at the connection check first; the network is
		// restored for the remaining checks.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(activity.getString(R.string.no_internet_connection), sendAndReadError());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		type(activity, R.id.etPhone, "06301234567");
		// Each further check is reached by fixing the previous one: missing name, bad phone,
		// missing address, then missing date.
		assertEquals(activity.getString(R.string.empty_fields), sendAndReadError());
		type(activity, R.id.etName, "Kiss Árpád");
		// This padded six-digit number is refused, while the seven-digit one below passes the
		// phone check.
		type(activity, R.id.etPhone, " 123456 ");
		assertEquals(activity.getString(R.string.wrong_phone), sendAndReadError());
		type(activity, R.id.etPhone, "1234567");
		assertEquals(activity.getString(R.string.empty_address), sendAndReadError());
		// An empty district is accepted; the address dialog requires only settlement, public place
		// and house number.
		enterAddress("Budapest", "", "Váci út", "12");
		assertEquals(activity.getString(R.string.empty_date), sendAndReadError());
	}

	@Test
	public void addressDialogNeedsSettlementPublicPlaceAndHouseNo() {
		click(activity, R.id.btnAddress);
		Dialog addressDialog = ShadowDialog.getLatestDialog();
		type(addressDialog, R.id.etSettlement, "Budapest");
		type(addressDialog, R.id.etPublicPlace, "Váci út");
		click(addressDialog, R.id.btnOk);
		assertEquals(activity.getString(R.string.empty_address_fields),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The dialog stays open on a refused entry, so the house number can still be added to it.
		assertTrue(addressDialog.isShowing());

		type(addressDialog, R.id.etHouseNo, "12");
		click(addressDialog, R.id.btnOk);
		assertEquals("Budapest, Váci út 12", text(activity, R.id.tvAddress));
		assertTrue(!addressDialog.isShowing());
	}

	@Test
	public void dateDialogShowsTheChosenTimeAndRefusesThePast() {
		click(activity, R.id.btnOtherTime);
		Dialog dateDialog = ShadowDialog.getLatestDialog();
		DatePicker datePicker = (DatePicker) dateDialog.findViewById(R.id.dpResult);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// A past date is not kept: the picker's year comes back as the current one.
		datePicker.updateDate(thisYear - 1, 5, 15);
		assertEquals(thisYear, datePicker.getYear());

		datePicker.updateDate(thisYear + 1, 0, 15);
		TimePicker timePicker = (TimePicker) dateDialog.findViewById(R.id.tpResult);
		timePicker.setCurrentHour(9);
		timePicker.setCurrentMinute(5);
		click(dateDialog, R.id.btnOk);

		// The text goes on with seconds not set here, so only the date, hour and minute are
		// compared.
		assertTrue(text(activity, R.id.tvDate).startsWith((thisYear + 1) + ".01.15 09:05:"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llDate).getVisibility());
	}

	@Test
	public void orderDeskErrorsAreShown() throws Exception {
		// A one-element array so the handler lambda reads the answer the test changes between
		// orders.
		String[] answer = { "{\"error\":true,\"message\":\"Nincs szabad autó\"}" };
		orderDesk.removeContext("/taxi/send.php");
		orderDesk.createContext("/taxi/send.php", exchange -> {
			byte[] body = answer[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals("Nincs szabad autó", orderAndReadError());
		answer[0] = "";
		// An empty body gives the generic server error instead of a message.
		assertEquals(activity.getString(R.string.server_error), orderAndReadError());

		orderDesk.stop(0);
		// With the desk stopped the connection fails and the same generic error is shown.
		assertEquals(activity.getString(R.string.server_error), orderAndReadError());
	}

	private String orderAndReadError() throws InterruptedException {
		type(activity, R.id.etName, "Kiss Árpád");
		type(activity, R.id.etPhone, "06301234567");
		enterAddress("Budapest", "", "Váci út", "12");
		click(activity, R.id.btnNow);
		click(activity, R.id.btnSend);
		// Confirms the order in the confirmation dialog that send opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Background.waitUntil(() -> !progress.isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void enterAddress(String settlement, String district, String publicPlace, String houseNo) {
		click(activity, R.id.btnAddress);
		Dialog addressDialog = ShadowDialog.getLatestDialog();
		type(addressDialog, R.id.etSettlement, settlement);
		type(addressDialog, R.id.etDistrict, district);
		type(addressDialog, R.id.etPublicPlace, publicPlace);
		type(addressDialog, R.id.etHouseNo, houseNo);
		click(addressDialog, R.id.btnOk);
	}

	private String sendAndReadError() {
		click(activity, R.id.btnSend);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		tap(error.getButton(DialogInterface.BUTTON_NEGATIVE));
		return shadowOf(error).getMessage().toString();
	}

	static void click(Object screen, int id) {
		tap(view(screen, id));
	}

	static void tap(View view) {
		view.performClick();
		// Idling runs what the click posted to the main looper before the caller checks the
		// result.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void type(Object screen, int id, String text) {
		((TextView) view(screen, id)).setText(text);
	}

	static String text(Object screen, int id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	private static View view(Object screen, int id) {
		// A screen is either a Dialog or an Activity; any other object fails the cast.
		return screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
				: ((android.app.Activity) screen).findViewById(id);
	}
}
