/*
 * SeginException subtype with no extra state; both constructors pass an integer error code, and
 * optionally a message, upward.
 */
package com.garteren.navigation.segin.exception;

public class NoMapException extends SeginException
{
    private static final long serialVersionUID = -3649607540279697085L;
    
    public NoMapException(int error, String message) {
        super(error, message);
    }
    
    public NoMapException(int error) {
        super(error);
    }

}
