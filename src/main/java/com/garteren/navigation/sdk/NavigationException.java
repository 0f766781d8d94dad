package com.garteren.navigation.sdk;

/**
 * Navigation SDK Exception.
 *
 */
public class NavigationException extends Exception {
  private static final long serialVersionUID = 2955555846399376194L;
  
  public NavigationException(String message, int errorCode) {
    super(message);
    m_errorCode = errorCode;
  }
  
  /**
   * @return Returns the error code of the exception.
   */
  public int getErrorCode() {
     return m_errorCode;
  }

  /**
   * @return Returns the SDKErrorCode of the exception.
   */
  public SDKErrorCode getError() {
    // Maps the stored integer code to the SDKErrorCode type.
    return SDKErrorCode.fromErrorCode(m_errorCode);
  }
  
  /**
   * Defaults to 0; the constructor always overwrites it.
   */
  private int m_errorCode = 0;
}
