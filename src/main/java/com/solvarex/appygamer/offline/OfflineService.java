package com.solvarex.appygamer.offline;

import android.app.IntentService;
import android.content.Intent;
import android.ext.util.Log;

import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;

/**
 * Downloads the latest articles of the given topic (extra "tag"), or of the chosen ones, with
 * their images. API stores the articles in cms.Cache; the images go through the image caches.
 */
public class OfflineService extends IntentService {

	public OfflineService() {
		super("OfflineService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Tag one = intent != null ? (Tag) intent.getParcelableExtra("tag") : null;
		ArrayList<Tag> tags = one != null ? new ArrayList<Tag>() : Offline.getTags(this);
		if (one != null)
			tags.add(one);
		Stats.onStartOffline(tags.size(), false, false);

		int size = getResources().getInteger(R.integer.flow_max_size);
		int imageSize = Offline.getPreferredImageSize(this);
		for (Tag tag : tags) {
			try {
				ArrayList<News> flow = API.getFlow(this, tag, tag.id == -1006 ? 2 : 1, 0, size, true);
				for (News news : flow)
					if (news != null && news.hasMedias())
						API.getImage(this, news.medias.get(0).url, imageSize, imageSize, 0);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}
}
