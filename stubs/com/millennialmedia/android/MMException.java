// Stand-in for Millennial Media's MMException: the error a failed request reports.
package com.millennialmedia.android;

public class MMException extends Exception {
	private final int code;

	public MMException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
