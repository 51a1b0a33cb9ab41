/*
 * Drives the splash screen from observer notifications while it is visible: an Integer argument
 * sets its progress, and any other argument dismisses it.
 */
package com.cyvaza.roambi.ui.splashscreen;

import java.util.Observable;
import java.util.Observer;

public class SplashScreenController implements Observer {

	SplashScreen splashScreen;

	public SplashScreenController(SplashScreen splashScreen) {
		this.splashScreen = splashScreen;
	}

	@Override
	public void update(Observable o, Object arg) {
		synchronized (this) {
			
			if (splashScreen != null && splashScreen.isVisible()) {
				if (arg instanceof Integer) {
					splashScreen.setProgress((Integer) arg);
				} else {
					splashScreen.dismiss();
				}
			}
		}
	}
}
