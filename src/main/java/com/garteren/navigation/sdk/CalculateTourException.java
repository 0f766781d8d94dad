package com.garteren.navigation.sdk;

/** Exception which is thrown on errors in tour calculation. This is an unchecked exception.
 */
public class CalculateTourException extends RuntimeException {

    /**
     * Defaults of 0 and -1 are always overwritten by the only constructor.
     */
    private static final long serialVersionUID = 2955555846399376194L;
    private int m_errorCode = 0;
    private int m_tourSection = -1;

    public CalculateTourException(String message, int errorCode, int tourSection) {
        super(message);
        // The code is kept raw; getError converts it on each call.
        m_errorCode = errorCode;
        m_tourSection = tourSection;
    }

    /** Returns the error code of the exception.
     */
    public int getErrorCode() {
        return m_errorCode;
    }

    public SDKErrorCode getError() {
        return SDKErrorCode.fromErrorCode(m_errorCode);
    }

    /** Returns tour section in which the error occurred.
     */
    public int getTourSection(){
        return m_tourSection;
    }
}
