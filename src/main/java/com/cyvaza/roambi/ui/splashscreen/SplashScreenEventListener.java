package com.cyvaza.roambi.ui.splashscreen;

import com.cyvaza.cordova.EventListener;

import java.util.Observable;

public class SplashScreenEventListener extends Observable implements EventListener {

   @Override
   public void invoke(String event, String... data) {
      // need to set the changed flag so the observer actually runs
      setChanged();
         if (event.equals("dismissSplash")) {
            notifyObservers();
         }
      clearChanged();
   }

   @Override
   public String toString() {
      return getClass().getCanonicalName();
   }

}
