package com.evvizo.jingitcore.networking;

/** Indicates an error while running an agent's custom logic for interpreting an HTTP response. **/
public class InterpretException extends Exception {

	/**
	 * Pass a message here, or use the Throwable form to keep the cause.
	 */
	public InterpretException(String detailMessage) {
		super(detailMessage);
	}
	
	public InterpretException(Throwable throwable) {
		super(throwable);
	}
	
}
