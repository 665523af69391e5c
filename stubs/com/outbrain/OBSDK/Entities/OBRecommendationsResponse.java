// Stand-in for the Outbrain SDK's recommendations response.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;

public class OBRecommendationsResponse {

	private final ArrayList<OBRecommendation> m_all;

	public OBRecommendationsResponse(ArrayList<OBRecommendation> all) {
		m_all = all;
	}

	public ArrayList<OBRecommendation> getAll() {
		return m_all;
	}

	public OBRecommendation get(int index) {
		return m_all.get(index);
	}
}
