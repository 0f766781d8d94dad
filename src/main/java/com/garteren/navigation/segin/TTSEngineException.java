/*
 * Exception carrying an ErrorCode from the text-to-speech engine; getLocalizedMessage turns that
 * code into user-facing text from the application's string resources.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.app.Application;
import com.garteren.navigator.app.R;

/**
 * The Class TTSEngineException. Exception that occurs in SDK
 */
public class TTSEngineException extends Exception {
	
	private static final long serialVersionUID = 5342917815965126738L;
	
	private ErrorCode error;
	
	/**
	 * The Enum ErrorCode.
	 */
	public enum ErrorCode {
		
		/** The LICENSE_CORRUPT. */
		LICENSE_CORRUPT,
		
		/** The LICENSE_EXPIRED. */
		LICENSE_EXPIRED,
		
		/** The LICENSE_NOT_FOUND. */
		LICENSE_NOT_FOUND,
		
		/** The NO_LINGWARE. */
		NO_LINGWARE,
		
		/** The GENERAL_FAILURE. */	
		GENERAL_FAILURE;
		
	}
	
	public TTSEngineException(ErrorCode error) {
		this.error = error;
	}
	
	public ErrorCode getError() {
		return error;
	}
	
	/**
	 * The three license codes get their own popup text; NO_LINGWARE and GENERAL_FAILURE fall to
	 * the generic application-exception title. A null error makes the switch throw
	 * NullPointerException.
	 */
	public String getLocalizedMessage() {
	
		switch (error) {
			case LICENSE_CORRUPT:
				return Application.getContext().getString(R.string.popup_tts_corrupt_license);
				
			case LICENSE_NOT_FOUND:
				return Application.getContext().getString(R.string.popup_tts_no_license);
				
			case LICENSE_EXPIRED:
				return Application.getContext().getString(R.string.popup_tts_expired_license);
				
			default:
				return Application.getContext().getString(R.string.popup_app_exception_title);
		}
		
	}

}
