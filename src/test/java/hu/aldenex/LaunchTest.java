/*
 * Resolves the package's launch intent as the home screen would, builds whatever activity it
 * names, and checks that it is MainActivity without a title bar, with five visible, labelled
 * buttons and the send button showing the send string.
 */
package hu.aldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the phone's launcher does: README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsTheOrderForm() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("hu.aldenex");
		// The class comes from the resolved intent rather than being named here, so a launch entry
		// pointing elsewhere fails the first assertion.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals(MainActivity.class, activity.getClass());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		for (int id : new int[] { R.id.btnGPS, R.id.btnAddress, R.id.btnNow, R.id.btnOtherTime, R.id.btnSend }) {
			Button button = (Button) activity.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertTrue(button.getText().length() > 0);
		}
		assertEquals(activity.getString(R.string.send), ((Button) activity.findViewById(R.id.btnSend)).getText());
	}
}
