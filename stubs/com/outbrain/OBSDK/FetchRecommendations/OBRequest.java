// Stand-in for the Outbrain SDK's recommendations request.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {

	private final String m_url;

	public OBRequest(String url, String widgetId) {
		m_url = url;
	}

	public String getUrl() {
		return m_url;
	}
}
