package com.cyvaza.roambi.ui.splashscreen;

import java.util.Observable;
import java.util.concurrent.ExecutorService;

public class WebViewObservable extends Observable {
   
   private ExecutorService threadPool;
   private int last_progress = 0;
   
   private static final double SCALE_FACTOR = 0.70;
   public WebViewObservable(ExecutorService executorService) {
      threadPool = executorService;
   }
   
   public void setProgress(int progress) {
      setChanged();
      int local_progress = progress;
      // If the progress jumps 40 percent or more at a time, move it in smaller increments.
      if (progress - last_progress >= 40) {
         local_progress = last_progress + 10;
      }
      last_progress = local_progress;
      // scale the web view progress down; wasteTime() fills in the rest
      int scaled_progress = (int) (local_progress * SCALE_FACTOR);
      notifyObservers(scaled_progress);
      clearChanged();
      
      if (progress >= 100) {
         wasteTime();
      }
   }
   
   private void wasteTime() {
      threadPool.execute(new Runnable() {
         
         @Override
         public void run() {
            try {
               for (int i=0; i < 6; i++) {
                  
                  // Give JS time to load the app. 6 loops = over 3 seconds of closing spinner 
                  Thread.sleep(550);
                  int jsProgress = 80 + (i*5); // minimum 80 + 0 = 80 max is 80 + 25 = 105
                  setChanged();
                  notifyObservers(jsProgress);
                  clearChanged();
               }
            }
            catch (InterruptedException e) {
               
            }
            
         }
      });
   }
}
