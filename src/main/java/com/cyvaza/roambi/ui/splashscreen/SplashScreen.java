package com.cyvaza.roambi.ui.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.cyvaza.roambi.R;

/**
 * Full screen dialog with a progress bar, shown while the web client loads. Progress and
 * dismissal may come from any thread; the dialog itself is only touched on the UI thread.
 */
public class SplashScreen {

	private Activity activity;

	private Dialog dialog;

	private volatile boolean visible = false;

	public void show(final Activity activity) {
		this.activity = activity;
		visible = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.splash);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	public boolean isVisible() {
		return visible;
	}

	public void setProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ProgressBar) dialog.findViewById(R.id.progressBar1)).setProgress(progress);
			}
		});
	}

	public void dismiss() {
		visible = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
}
