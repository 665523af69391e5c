// Stand-in for the old Facebook Android SDK's error.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private final String m_type;

	public FacebookError(String message, String type) {
		super(message);
		m_type = type;
	}

	public String getErrorType() {
		return m_type;
	}
}
