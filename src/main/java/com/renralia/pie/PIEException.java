package com.renralia.pie;

/**
 * Exception thrown when a PIE operation fails.
 *
 */
public class PIEException extends Exception
{
	/**
	 * Single checked type wrapping cipher setup, key and encoding failures.
	 */
	public PIEException()
	{
		
	}

	public PIEException(String message) {
		super(message);
	}

	public PIEException(String message, Throwable cause) {
		super(message, cause);
	}
}
