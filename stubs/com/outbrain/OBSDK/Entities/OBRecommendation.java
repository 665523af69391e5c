// Stand-in for the Outbrain SDK's recommendation.
package com.outbrain.OBSDK.Entities;

public class OBRecommendation {

	private final String m_content;
	private final String m_source;
	private final String m_url;

	public OBRecommendation(String content, String source, String url) {
		m_content = content;
		m_source = source;
		m_url = url;
	}

	/**
	 * This always gives an empty thumbnail whose URL is null, unlike the real SDK.
	 */
	public OBThumbnail getThumbnail() {
		return new OBThumbnail();
	}

	public String getContent() {
		return m_content;
	}

	public String getSourceName() {
		return m_source;
	}

	public String getUrl() {
		return m_url;
	}
}
