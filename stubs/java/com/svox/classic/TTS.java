package com.svox.classic;

/**
 * Stand-in for the proprietary text-to-speech engine class {@code com.svox.classic.TTS} (a binary
 * library no registry serves). It contains no synthesis engine: loading a voice, making an engine
 * or a channel and synthesizing throw a RuntimeException whose message ends in an error code
 * (-1), and {@link #getSystemStatusMessage()} says that no engine is present.
 * Releasing calls have nothing to release.
 */
public class TTS {

	/** The error code that ends the message of every refused call. */
	private static final int NO_ENGINE = -1;

	private static final String NO_ENGINE_MESSAGE = "No speech synthesis engine in this build, error " + NO_ENGINE;

	/**
	 * Receives the synthesized speech.
	 */
	public interface TTSSpeechData {
		/**
		 * @param data A chunk of 16-bit PCM samples.
		 */
		void onSpeechData(short[] data);

		/**
		 * @param param The status of the finished synthesis.
		 */
		void onSpeechDone(int param);
	}

	/**
	 * @param licenseDir The folder of the engine's licence file.
	 * @param speechData Receives the synthesized speech.
	 */
	public TTS(String licenseDir, TTSSpeechData speechData) {
	}

	/**
	 * Loads a voice; the stand-in has no engine to load it into.
	 * @throws RuntimeException always.
	 */
	public long loadLingware(String path, String name) {
		throw new RuntimeException(NO_ENGINE_MESSAGE);
	}

	/**
	 * Makes an engine; the stand-in has none.
	 * @throws RuntimeException always.
	 */
	public long newEngine(String path) {
		throw new RuntimeException(NO_ENGINE_MESSAGE);
	}

	/**
	 * Makes a channel of an engine; the stand-in has none.
	 * @throws RuntimeException always.
	 */
	public long newChannel(long engine, String name) {
		throw new RuntimeException(NO_ENGINE_MESSAGE);
	}

	/**
	 * Synthesizes a text; the stand-in cannot.
	 * @throws RuntimeException always.
	 */
	public void synthStringAsync(long engine, long channel, String text) {
		throw new RuntimeException(NO_ENGINE_MESSAGE);
	}

	/**
	 * Aborts a running synthesis; none runs in the stand-in.
	 */
	public void abort(long engine, long channel) {
	}

	/**
	 * Clears the abort flag of a channel; the stand-in has none.
	 */
	public void resetAbort(long engine, long channel) {
	}

	/**
	 * Closes a channel; the stand-in has none.
	 */
	public void closeChannel(long engine, long channel) {
	}

	/**
	 * Closes an engine; the stand-in has none.
	 */
	public void closeEngine(long engine) {
	}

	/**
	 * Unloads a voice; the stand-in has none.
	 */
	public void unloadLingware(long lingware) {
	}

	/**
	 * @return the engine's status text.
	 */
	public String getSystemStatusMessage() {
		return NO_ENGINE_MESSAGE;
	}
}
