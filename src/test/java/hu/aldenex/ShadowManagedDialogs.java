package hu.aldenex;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets managed dialogs run as on the phone. Robolectric's own showDialog calls only
 * onCreateDialog(int) and prepares a dialog only the first time; this hands showDialog and
 * dismissDialog back to Android's Activity. Set for all tests in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, activity).showDialog(id, args);
	}

	/**
	 * This is handed back along with showDialog, since Android's dismissDialog looks up the
	 * dialogs that Android's showDialog kept.
	 */
	@Implementation
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, activity).dismissDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);
	}
}
