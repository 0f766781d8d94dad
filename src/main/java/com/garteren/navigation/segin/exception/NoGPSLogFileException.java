/*
 * SeginException subtype with no extra state; both of its constructors pass an integer error code,
 * and optionally a message, upward.
 */
package com.garteren.navigation.segin.exception;

public class NoGPSLogFileException extends SeginException
{
    private static final long serialVersionUID = 801699011954411046L;
    
    public NoGPSLogFileException(int error, String message) {
        super(error, message);
    }
    
    public NoGPSLogFileException(int error) {
        super(error);
    }

}
