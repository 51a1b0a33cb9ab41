/*
 * Relays JavaScript events to the hosting activity: a "trigger" call either runs the activity's
 * event-ready step or closes its splash screen, and a "jsexception" call hands its arguments to a
 * logger.
 */
package com.cyvaza.cordova.event;

import com.cyvaza.roambi.RoambiAppController;
import com.cyvaza.roambi.exceptions.JavaScriptExceptionUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class RoambiEventPlugin extends CordovaPlugin
{

    private RoambiAppController webActivity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    {
        try
        {
            if ( action.equals("trigger") )
            {
                String eventName = args.getString(0);
                webActivity = (RoambiAppController) this.cordova.getActivity();
                // Any event name other than eventReady closes the splash screen.
                if ( eventName.equals("eventReady") )
                {
                    webActivity.executeEventReady();
                }
                else
                {
                    webActivity.closeSplashScreen();
                }
            }
            else if ( action.equals("jsexception") )
            {
                JavaScriptExceptionUtil.logError(args);
            }
           
            // Unknown actions also return true without using the callback; only a thrown
            // exception, such as a missing args[0], reaches the error path.
            return true;
        }
        catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }

        return false;
    }
}
