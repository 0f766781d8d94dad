/*
 * SeginException subtype with no extra state; both constructors pass an integer error code, and
 * optionally a message, upward.
 */
package com.garteren.navigation.segin.exception;

public class UserDataException extends SeginException
{
    private static final long serialVersionUID = 111199011954411046L;
    
    public UserDataException(int error, String message) {
        super(error, message);
    }
    
    public UserDataException(int error) {
        super(error);
    }

}
