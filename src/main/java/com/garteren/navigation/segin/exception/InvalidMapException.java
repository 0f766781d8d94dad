/*
 * SeginException subtype with no extra state; both constructors pass an integer error code, and
 * optionally a message, upward.
 */
package com.garteren.navigation.segin.exception;

public class InvalidMapException extends SeginException {

    private static final long serialVersionUID = 8574887916131912833L;

    public InvalidMapException(int error, String message) {
        super(error, message);
    }

    public InvalidMapException(int error) {
        super(error);
    }

}
