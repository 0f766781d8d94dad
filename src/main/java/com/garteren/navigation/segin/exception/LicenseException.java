/*
 * SeginException subtype with no extra state; both constructors pass an integer error code, and
 * optionally a message, upward.
 */
package com.garteren.navigation.segin.exception;

public class LicenseException extends SeginException
{
    private static final long serialVersionUID = -1138419406118547061L;
    
    public LicenseException(int error, String message) {
        super(error, message);
    }
    
    public LicenseException(int error) {
        super(error);
    }

}
