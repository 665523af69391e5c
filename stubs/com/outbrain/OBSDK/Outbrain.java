// Stand-in for the Outbrain SDK: answers every request with one placeholder recommendation that links back to the requested page.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

import java.util.ArrayList;

public final class Outbrain {

	public static void register(Context context) {}

	public static void fetchRecommendations(final OBRequest request, final RecommendationsListener listener) {
		final ArrayList<OBRecommendation> all = new ArrayList<OBRecommendation>();
		all.add(new OBRecommendation("Recommended article", "Outbrain", request.getUrl()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse(all));
			}
		});
	}

	/**
	 * No click is registered here; the call just gives back the recommendation's own URL, which is
	 * the requested page.
	 */
	public static String getOriginalContentURLAndRegisterClick(OBRecommendation recommendation) {
		return recommendation.getUrl();
	}
}
