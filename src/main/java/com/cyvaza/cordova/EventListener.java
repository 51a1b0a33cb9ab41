package com.cyvaza.cordova;

/**
 * 
 * The interface used for callback event listeners
 *
 */
public interface EventListener
{
    /**
     * Payload is variadic, so callers may pass zero or more strings.
     */
    public void invoke(String message, String... payload);
}
