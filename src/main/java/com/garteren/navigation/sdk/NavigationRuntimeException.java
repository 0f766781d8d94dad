package com.garteren.navigation.sdk;

/**
 * This exception is the main exception type of the Navigation SDK. Additionally, it
 * provides an error code.
 *
 */
public class NavigationRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 2955555846399376194L;
	/**
   * The additional error code.
   */
  private int m_errorCode = 0;

  /**
   * Creates a new NavigationRuntimeException with the given error code.
   *
   * @param message The exception message.
   * @param errorCode The additional error code.
   */
  public NavigationRuntimeException(String message, int errorCode) {
    // The code may not map to an SDKErrorCode constant; getError leaves that lookup to
    // SDKErrorCode.fromErrorCode.
    super(message);
    m_errorCode = errorCode;
  }
  /**
   * Returns the additional error code.
   *
   * @return The additional error code.
   */
  public int getErrorCode() {
	  return m_errorCode;
  }

  /**
   * Convenience method, returns the error code as the corresponding SDKErrorCode.
   *
   * @return The corresponding error code type.
   */
  public SDKErrorCode getError() {
	  return SDKErrorCode.fromErrorCode(m_errorCode);
  }
}
