/*
 * Checked exception, unlike the unchecked SeginException family, so callers must catch or declare
 * it; IllegalFormatException extends it, and every constructor only forwards message and cause.
 */
package com.garteren.navigation.segin.exception;

public class ParserException extends Exception {

    private static final long serialVersionUID = -3302054036778085310L;

    public ParserException() {
        super();
    }

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable throwable) {
        super(throwable);
    }

    public ParserException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
