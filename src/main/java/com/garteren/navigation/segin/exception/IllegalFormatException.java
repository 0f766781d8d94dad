/*
 * Checked ParserException subtype with no behavior of its own; all four constructors forward
 * message and cause unchanged, so catching ParserException also catches it.
 */
package com.garteren.navigation.segin.exception;

public class IllegalFormatException extends ParserException {

    public IllegalFormatException() {
        super();
    }

    public IllegalFormatException(String message) {
        super(message);
    }

    public IllegalFormatException(Throwable throwable) {
        super(throwable);
    }

    public IllegalFormatException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
