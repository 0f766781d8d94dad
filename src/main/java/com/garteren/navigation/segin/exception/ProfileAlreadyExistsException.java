/*
 * SeginException subtype with no extra state; both of its constructors forward an integer error
 * code, and optionally a message, to SeginException.
 */
package com.garteren.navigation.segin.exception;

public class ProfileAlreadyExistsException extends SeginException
{
    private static final long serialVersionUID = 8577490319940857400L;
    
    public ProfileAlreadyExistsException(int error, String message) {
        super(error, message);
    }
    
    public ProfileAlreadyExistsException(int error) {
        super(error);
    }

}
