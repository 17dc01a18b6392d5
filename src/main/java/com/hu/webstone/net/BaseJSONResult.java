package com.hu.webstone.net;

/**
 * A server's JSON answer: whether the request failed, and the message that tells why.
 */
public class BaseJSONResult {

	/**
	 * These take their values from the answer's "error" and "message" keys.
	 */
	private boolean error;
	private String message;

	public void setError(boolean error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
