package com.lanrarix.template.population;

public class StringInterceptorException extends Exception {
	private final boolean userMessage;

	/**
	 * @param userMessage true where the message is meant for the user, such as a bad reference
	 */
	public StringInterceptorException(Throwable cause, boolean userMessage) {
		super(cause.getMessage(), cause);
		this.userMessage = userMessage;
	}

	public boolean isUserMessage() {
		return userMessage;
	}
}
