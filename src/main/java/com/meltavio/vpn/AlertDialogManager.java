/*
 * Builds an alert dialog on the caller's context and shows it at once. Nothing is kept, so each
 * call makes a new dialog.
 */
package com.meltavio.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {
	/**
	 * Shows a dialog with an OK button that closes it. A non-null status picks the icon: success
	 * for true, fail for false.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Checked before the ternary, because the ternary unboxes the Boolean and would throw on
		// null.
		if(status != null)
			alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
}
