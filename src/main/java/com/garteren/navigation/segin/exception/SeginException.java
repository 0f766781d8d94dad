/*
 * Unchecked base for the engine's coded errors. The integer constructors turn the code into an
 * ErrorCode through ErrorCode.getErrorCodeFromInt and log message and code at error level as the
 * exception is built.
 */
package com.garteren.navigation.segin.exception;

import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Log;

public class SeginException extends RuntimeException
{
    private static final long serialVersionUID = -4162624595775726672L;
    
    private ErrorCode error;
    
    public SeginException(int error, String message) {
        super(message);
        this.error = ErrorCode.getErrorCodeFromInt(error);
        Log.e("SeginException", "SeginException occured: " + message + "| Error: " + error);
    }
    
    public SeginException(int error) {
        // Delegates to the two-argument constructor, so the conversion and the logging happen here
        // as well.
        this(error, getMessageFromInt(error));
    }

    public SeginException(Throwable throwable) {
        super(throwable);
    }

    public SeginException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * Null when the exception was built from a Throwable or a message and cause, because only the
     * integer constructors set it.
     */
    public ErrorCode getError() {
        return error;
    }
    
    private static String getMessageFromInt(int error) {
        switch (ErrorCode.getErrorCodeFromInt(error)) {
        case ERR_NO_MAP:
            return "";
        }
        return "";
    }

}
