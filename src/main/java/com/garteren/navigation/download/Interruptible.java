package com.garteren.navigation.download;

/**
 * A long-running job that can be asked to stop; block downloads and block writes poll it between
 * steps.
 */
public interface Interruptible {

	/**
	 * @return true once the job was asked to stop.
	 */
	boolean isInterrupted();
}
