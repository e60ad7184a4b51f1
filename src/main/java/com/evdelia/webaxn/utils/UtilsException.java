package com.evdelia.webaxn.utils;

/**
 * Exception class with an optional message
 * 
 */
public class UtilsException extends Exception 
{
    /**
     * Constructor without any message
     */
    public UtilsException() 
    {
        // Leaves the message null; use the String constructor when a reason should travel with the
        // exception.
        super();
    }
    
    /**
     * Constructor with Message
     * 
     * @param msg
     *            - Message
     */
    public UtilsException(final String msg) 
    {
        super(msg);
    }
}
