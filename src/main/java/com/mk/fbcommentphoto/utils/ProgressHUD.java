package com.mk.fbcommentphoto.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog that shows a message while the app waits for the backend.
 */
public class ProgressHUD extends ProgressDialog {

	private ProgressHUD(Context context) {
		super(context);
	}

	public static ProgressHUD show(Context context, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressHUD progressHUD = new ProgressHUD(context);
		progressHUD.setMessage(message);
		progressHUD.setIndeterminate(indeterminate);
		progressHUD.setCancelable(cancelable);
		progressHUD.show();
		return progressHUD;
	}
}
