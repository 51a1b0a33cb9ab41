/*
 * Answers Cordova calls from JavaScript by handing back one of two fixed string constants, chosen
 * by the action name; any other action is reported to the caller as an error instead.
 */
package com.cyvaza.cordova.api;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * Used to associate native code with the roambi api
 * 
 */
public class RoambiApiClientPlugin extends CordovaPlugin
{
    /**
     * The client id 
     */
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    
    /**
     * The client secret
     */
    static final String CLIENT_SECRET = "secret";

    @Override
    public boolean execute(String action, org.json.JSONArray args, CallbackContext callbackContext)
    {
        try
        {
            String result;
            
            if ( action.equals("getClientId") )
            {
                result = CLIENT_ID;
            }
            else if ( action.equals("getClientSecret") )
            {
                result = CLIENT_SECRET;
            }
            else
            {
                // An unknown action lands in the catch below, so the caller's error callback
                // receives the action name as its message and execute returns false.
                throw new NoSuchMethodException(action);
            }

            callbackContext.success(result);
            return true;
        }
        catch (Exception e)
        {
            callbackContext.error(e.getMessage());
        }

        return false;
    }
}
