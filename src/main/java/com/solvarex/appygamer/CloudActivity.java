/*
 * Shows a 3D tag cloud, either from the tags already attached to a news item or from tags loaded
 * in the background for a given tag. The chosen shape is kept in preferences and the highlighted
 * tag in the saved instance state, and both are restored in onCreate. Tapping a real tag plays an
 * exit animation, then opens FlowActivity for that tag and closes the cloud.
 */
package com.solvarex.appygamer;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.BaseTask;
import com.solvarex.appygamer.widget.Cloud3dView;

import java.util.ArrayList;

public class CloudActivity extends BaseActivity implements Cloud3dView.OnTagClickListener {

	/**
	 * Set only when the activity argument is not a News, so onResume reports a null tag to Stats
	 * for a news cloud.
	 */
	private Tag m_tag;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object... args) {
		// Initialize layout.
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		setWindowDimAmount(0.8f);
		setContentView(R.layout.cloud);

		// Restore preferences (1 = sphere).
		int currentShape = getPreferences().getInt("currentShape", 1);

		// Restore instance state.
		Tag currentTag = null;
		if (savedInstanceState != null) {
			// Passed down to setupTags so the cloud highlights the same tag again after a
			// recreation such as a rotation.
			currentTag = savedInstanceState.getParcelable("currentTag");
		}

		// Initialize views.
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setShape(currentShape);
		cloud.setRadius(isLandscape() ? 0.7f : 0.8f);
		cloud.setOnTagClickListener(this);
		cloud.requestFocus();

		// All four buttons go through onClick(int); home_as_up matches no case there, so it gets
		// false.
		findViewById(R.id.home_as_up).setOnClickListener(this);
		findViewById(R.id.flat).setOnClickListener(this);
		findViewById(R.id.sphere).setOnClickListener(this);
		findViewById(R.id.barrel).setOnClickListener(this);

		// args[0] must be a News or a Tag; any other object fails the cast in initTags.
		initTags(args[0], currentTag);
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		Stats.onOpenCloud(m_tag, cloud.getShape());
	}

	@Override
	public boolean isDialog() {
		return false;
	}

	/**
	 * For a News the list is copied before trimming, so the article's own tag list is never
	 * changed; the copy is cut from the end to tags_cloud_size, e.g. 12 tags with a size of 10
	 * drop the last two.
	 */
	private void initTags(Object tag, Tag currentTag) {
		if (tag instanceof News) {
			int nbTags = getResources().getInteger(R.integer.tags_cloud_size);
			ArrayList<Tag> tags = new ArrayList<Tag>(((News) tag).tags);
			while (tags.size() > nbTags) {
				tags.remove(tags.size() - 1);
			}

			// Setup tags.
			setupTags(tags, currentTag);
		} else {
			// Save tag.
			m_tag = (Tag) tag;

			// Load tags.
			loadTags(m_tag, currentTag);
		}
	}

	private void loadTags(final Tag tag, final Tag currentTag) {
		// The list is built off the UI thread and handed back through publishProgress, so
		// setupTags runs in onProgressUpdate.
		new BaseTask<ArrayList<Tag>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				// -1002 is the saved news tag.
				if (tag.id != -1002) {
					int nbTags = getResources().getInteger(R.integer.tags_cloud_size);
					ArrayList<Tag> tags = API.getTags(CloudActivity.this, tag, nbTags);
					publishProgress(tags);
				} else {
					int nbTags = getResources().getInteger(R.integer.tags_cloud_size);
					ArrayList<Tag> tags = CloudActivity.this.getSavedNewsTags();
					while (tags.size() > nbTags) {
						tags.remove(tags.size() - 1);
					}
					publishProgress(tags);
				}
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {
				// The load can end after the activity is gone, so its views are only touched while
				// it still exists.
				if (!CloudActivity.this.isDestroyed()) {
					// Setup tags.
					CloudActivity.this.setupTags(tags, currentTag);
				}
			}
		}.execute();
	}

	private void setupTags(ArrayList<Tag> tags, Tag currentTag) {
		// A null or empty result becomes one placeholder tag with id 0, which onTagClick ignores.
		if ((tags == null) || (tags.size() == 0)) {
			tags = new ArrayList<Tag>();
			tags.add(Tag.makeTag(this, 0, getString(R.string.no_tags), 0, null));
		}

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setTags(tags);
		cloud.setCurrentTag(currentTag);
		cloud.startLayoutAnimation(true, false, 1000);
	}

	@Override
	public void onTagClick(Cloud3dView parent, final Tag tag, int position) {
		// Id 0 is the placeholder made in setupTags, so tapping it does nothing.
		if (tag.id != 0) {
			Cloud3dView cloudView = (Cloud3dView) findViewById(R.id.cloud);
			cloudView.startLayoutAnimation(false, false, 500);
			// The 500 ms delay equals the exit animation above, so the cloud finishes animating
			// before FlowActivity starts; finish then drops the cloud from the back stack.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					Stats.onCloudSelection(tag);
					startActivity(FlowActivity.class, tag);
					finish();
				}
			}, 500);
		}
	}

	@Override
	protected boolean onClick(int id) {
		// Shape codes 0, 1 and 2 are the same values stored under "currentShape".
		switch (id) {
			case R.id.flat:
				setShape(0);
				break;
			case R.id.sphere:
				setShape(1);
				break;
			case R.id.barrel:
				setShape(2);
				break;
			default:
				return false;
		}
		return true;
	}

	private void setShape(int shape) {
		Cloud3dView cloudView = (Cloud3dView) findViewById(R.id.cloud);
		// Changes shape with a 500 ms transition, unlike the instant setShape in onCreate.
		cloudView.setShape(shape, 500);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Cloud3dView cloudView = (Cloud3dView) findViewById(R.id.cloud);
		// Read back as "currentTag" in onCreate.
		outState.putParcelable("currentTag", cloudView.getCurrentTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		Cloud3dView cloudView = (Cloud3dView) findViewById(R.id.cloud);
		// Read back in onCreate with 1 as the default.
		editor.putInt("currentShape", cloudView.getShape());

		super.onSavePreferences(editor);
	}

}
