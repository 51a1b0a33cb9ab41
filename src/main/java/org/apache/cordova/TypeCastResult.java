package org.apache.cordova;

/**
 * This class is used to capture JSON data instead of stringifying the JSON.
 */
public class TypeCastResult extends PluginResult {
   
   public int newMessageType = PluginResult.MESSAGE_TYPE_STRING;
   public String rawString = "";

   /**
    * @param status
    *           The status code returned.
    * @param message
    *           The raw message to send.
    * @param messageType
    *           One of the MESSAGE_TYPE_*** values.
    */
   public TypeCastResult(Status status, String message, int messageType) {
      super(status, message);
      this.newMessageType = messageType;
      rawString = message;
   }
   
   @Override
   public int getMessageType() {
      return this.newMessageType;
   }
   
   @Override
   public String getMessage() {
      super.getMessage();
      return rawString;
   }

}
