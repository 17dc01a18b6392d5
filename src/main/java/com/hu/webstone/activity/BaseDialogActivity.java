/*
 * Abstract activity that supplies two managed dialogs, picked by id: an error alert and an
 * indeterminate progress dialog, with subclasses providing their titles and message.
 * onCreateDialog builds each dialog once and keeps it in a field, and onPrepareDialog then sets
 * the error text each time the alert is shown, reading it from the args bundle under "error_msg".
 */
package com.hu.webstone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class BaseDialogActivity extends Activity {

	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;

	public static final int ERROR_DIALOG = 0;
	/**
	 * Ids are 0 and 1, so the two dialogs never share an id.
	 */
	public static final int PROGESS_DIALOG = ERROR_DIALOG + 1;

	/**
	 * Returns an error dialog's title
	 */
	public abstract String getAlertDialogTitle();

	/**
	 * Returns a progress dialog's message
	 */
	public abstract String getProgessDialogMessage();

	/**
	 * Returns a progress dialog's title
	 */
	public abstract String getProgessDialogTitle();

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);
		if (id == ERROR_DIALOG) {
			// The caller must pass the text in the args bundle under this key.
			String message = args.getString("error_msg");
			((AlertDialog) dialog).setMessage(message);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == ERROR_DIALOG) {
			if (alertDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getAlertDialogTitle());
				builder.setCancelable(false);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				// Placeholder text that onPrepareDialog replaces before each showing.
				builder.setMessage("");
				alertDialog = builder.create();
				return alertDialog;
			}
		} else if (id == PROGESS_DIALOG) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getProgessDialogTitle());
				progressDialog.setMessage(getProgessDialogMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				return progressDialog;
			}
		}
		return null;
	}
}
