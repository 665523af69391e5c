// Stand-in for Facebook Audience Network's ad error; the stand-in ads never fail.
package com.facebook.ads;

public class AdError {

	private final String m_message;

	public AdError(String message) {
		m_message = message;
	}

	public String getErrorMessage() {
		return m_message;
	}
}
