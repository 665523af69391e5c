/*
 * Lets the user reorder and remove favorite tags in a drag-and-drop list and switch between name
 * order and custom order. The list starts with tags for which isFakeFavorite holds, at fixed
 * negative positions, then the user's favorites, then an entry with id -1002 pinned last at
 * position 9999 when saved news exists. POSITIONS maps each real favorite's id to its index among
 * real favorites, and BASE counts the fake entries ahead of them. Drop, remove and the sort
 * buttons keep this map in step with the adapter, so switching back to custom order can restore
 * it. Disk writes are off while the screen is open and turned back on in finish.
 */
package com.solvarex.appygamer;

import android.content.Context;
import android.ext.widget.ArrayAdapter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;

public class EditActivity extends BaseActivity implements TouchListView.DropListener, TouchListView.RemoveListener {

	private class TagsAdapter extends ArrayAdapter<Tag> implements View.OnClickListener {
		
		public TagsAdapter(Context context, ArrayList<Tag> tags) {
			super(context, R.layout.edit_item, tags);
		}
		
		@Override
		protected void populateView(int resource, View view, Tag item) {
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(item.name);
			
			final View delete = view.findViewById(R.id.delete);
			delete.setOnClickListener(this);
			delete.setTag(item);
			
			final View grab = view.findViewById(R.id.grab);
			// The drag handle is shown only for non-fake tags while the list is in custom order.
			grab.setVisibility(!item.isFake() && !isAutosort()? View.VISIBLE: View.GONE);
		}
		
		@Override
		public void onClick(View view) {
			// Maps the clicked row's tag back to its current adapter index and then takes the same
			// path as the list's RemoveListener callback.
			EditActivity.this.remove(getPosition((Tag)view.getTag()));
		}
	}
	
	
	/**
	 * Keyed by tag id, valued by the tag's custom-order index counted without fake entries; it is
	 * read by restorePositions and by remove while the list is sorted by name.
	 */
	private final SparseIntArray POSITIONS = new SparseIntArray();
	/**
	 * Number of fake entries at the head of the list, so adapter index minus BASE gives a custom
	 * index: with two fake tags, adapter index 5 is custom index 3.
	 */
	private int BASE = 0;
	private boolean m_moved = false;
	private TagsAdapter m_adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args) {
		if (!isDialog()) {
			setContentView(R.layout.edit);
		}else{
			setDialogContentView(R.layout.edit, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		}
		
		ArrayList<Tag> items = new ArrayList<Tag>();
		
		// The fake tags get ascending positions -6 to -1, so the position sort in onClick keeps
		// them first in this fixed order, ahead of real favorites at 0.
		if (isFavorite(-1005)) {
			addTag(-1005, null, -6, items);
		}
		if (isFavorite(-1000)) {
			addTag(-1000, null, -5, items);
		}
		if (isFavorite(-1008)) {
			addTag(-1008, null, -4, items);
		}
		if (isFavorite(-1009)) {
			addTag(-1009, null, -3, items);
		}
		if (isFavorite(-1006)) {
			addTag(-1006, null, -2, items);
		}
		if (isFavorite(-1001)) {
			addTag(-1001, null, -1, items);
		}
		
		ArrayList<Tag> tags = getFavorites();
		for (Tag tag: tags) {
			addTag(tag.id, tag.name, 0, items);
		}
		
		if (hasSavedNews()) {
			// Position 9999 keeps this entry after all the others when sorting, and drop refuses
			// any target in its final slot.
			addTag(-1002, null, 9999, items);
		}
		
		m_adapter = new TagsAdapter(this, items);
		
		final TouchListView list = (TouchListView)findViewById(R.id.tags);
		list.setAdapter(m_adapter);
		list.setDropListener(this);
		list.setRemoveListener(this);
		
		findViewById(R.id.sort_alpha).setOnClickListener(this);
		findViewById(R.id.sort_custom).setOnClickListener(this);
		
		// Records the order as built as the initial custom order.
		savePositions(items);
		setupButtons(isAutosort());
		
		setDiskWrite(false);
	}
	
	@Override
	protected void onResume(boolean restart) {
		Stats.onOpenProfile(true, false);
		
		super.onResume(restart);
	}
	
	private void addTag(int id, String name, int position, ArrayList<Tag> items) {
		final Tag tag = Tag.makeTag(this, id, name, 0, null);
		tag.position = position;
		items.add(tag);
	}
	
	private boolean isFavorite(int id) {
		return isFakeFavorite(Tag.makeTag(this, id, null, 0, null));
	}
	
	private boolean hasSavedNews() {
		return getSavedNews().size() > 0;
	}

	private void setupButtons(boolean alpha) {
		setChecked(R.id.label_alpha, R.id.check_alpha, alpha);
		setChecked(R.id.label_custom, R.id.check_custom, !alpha);
	}
	
	private void setChecked(int label, int check, boolean value) {
		TextView textview = (TextView)findViewById(label);
		textview.setTypeface(value? Typeface.DEFAULT_BOLD: Typeface.DEFAULT);
		
		CheckedTextView checkview = (CheckedTextView)findViewById(check);
		checkview.setChecked(value);
	}
	
	/**
	 * The destination index applies after the removal, so moving index 1 to 3 in [a,b,c,d] gives
	 * [a,c,d,b]; if the object is absent, nothing changes and false is returned.
	 */
	private boolean move(ArrayList list, int destination, Object object) {
		int i = list.indexOf(object);
		
		if (i == -1) {
			return false;
		}
		
		list.add(destination, list.remove(i));
		return true;
	}
	
	/**
	 * Overwrites the value of the index-th entry in key order and keeps its key.
	 */
	private void setValueAt(SparseIntArray array, int index, int value) {
		array.put(array.keyAt(index), value);
	}
	
	/**
	 * Walking the list in order, each fake tag raises BASE, and every other tag except id -1002
	 * gets its index minus the fakes counted so far. For [fake, fake, X, Y] this stores X→0 and
	 * Y→1 with BASE=2, and resets positions to 0 so the sort falls back to names.
	 */
	private void savePositions(ArrayList<Tag> items) {
		BASE = 0;
		
		for (Tag tag: items) {
			if (tag.isFake()) {
				BASE++;
			}else if (tag.id != -1002) {
				tag.position = 0;
				POSITIONS.put(tag.id, items.indexOf(tag) - BASE);
			}
		}
	}
	
	/**
	 * Takes an adapter index. Removing a fake row only lowers BASE, while removing a later row
	 * shifts every stored position after it down by one: with BASE=2, removing adapter index 3
	 * (custom index 1) turns {0,1,2} into {0,1,1}.
	 */
	private void removePosition(int removed) {
		if (removed < BASE) {
			BASE--;
		}else{
			int length = POSITIONS.size();
			for (int i = 0; i < length; i++) {
				int position = POSITIONS.valueAt(i);
				
				if (position > removed - BASE) {
					setValueAt(POSITIONS, i, position - 1);
				}
			}
		}
	}
	
	/**
	 * Gives each real tag its saved custom index as its sort key and moves it to that index in the
	 * list from getFavorites, so that list follows the custom order again.
	 */
	private void restorePositions(ArrayList<Tag> items, ArrayList<Tag> favorites) {
		for (Tag tag: items) {
			if (!tag.isFake() && tag.id != -1002) {
				tag.position = POSITIONS.get(tag.id);
				move(favorites, tag.position, tag);
			}
		}
	}
	
	@Override
	public void onClick(View view, int id) {
		// Both sort buttons land here, and any id other than sort_alpha selects custom order.
		boolean autosort = id == R.id.sort_alpha;
		
		setupButtons(autosort);
		
		// Only the custom order is recorded: sorted by name, the list no longer shows it.
		if (!isAutosort()) {
			savePositions(m_adapter.getItems());
		}
		
		if (autosort) {
			setAutosort(true);
			Stats.onSetOption("mode", "alpha");
		}else{
			// Reads POSITIONS before setAutosort(false), using the order that was saved when
			// custom mode was last left.
			restorePositions(m_adapter.getItems(), getFavorites());
			setAutosort(false);
			Stats.onSetOption("mode", "custom");
		}
		
		// Sorts by position and breaks ties by name: fake tags stay first, id -1002 stays last,
		// and real tags left at position 0 fall into name order.
		m_adapter.sort(new java.util.Comparator<Tag>() { public int compare(Tag a, Tag b) {
			return a.position != b.position ? a.position - b.position : Tag.ORDER_BY_NAME.compare(a, b); } });
	}
	
	@Override
	public void drop(int from, int to) {
		// Items before BASE are fake ones but which act as anchor.
		// Protect the last place of the saved item.
		if (to >= BASE && to < m_adapter.getCount() - (hasSavedNews() ? 1 : 0)) {
			final Tag moved = m_adapter.getItem(from);
			m_adapter.remove(moved);
			m_adapter.insert(moved, to);
			// moveFavorite receives the custom index, which leaves out the fake rows.
			moveFavorite(moved, to - BASE);
			
			// Report the order change only once
			if (!m_moved) {
				Stats.onSetOption("order", null);
			}
			
			m_moved = true;
		}
	}

	@Override
	public void remove(int which) {
		final Tag tag = m_adapter.getItem(which);
		m_adapter.remove(tag);
		// Uses the custom-order index the tag had before its removal from the adapter.
		removePosition(isAutosort() && !tag.isFake() ? BASE + POSITIONS.get(tag.id) : which);
		
		// The entry with id -1002 is not a favorite, so removing it deletes all saved news
		// instead.
		if (tag.id != -1002) {
			removeFavorite(tag);
			Stats.onRemoveFavorite(tag);
			makeToast(getResources().getText(R.string.favorite_removed));
		}else{
			deleteAllNews();
			Stats.onRemoveFavorite(tag);
			makeToast(getResources().getText(R.string.saved_news_removed));
		}
	}
	
	@Override
	public void finish() {
		// Turns disk writes back on, since onCreate switched them off, before the activity closes.
		setDiskWrite(true);
		
		super.finish();
	}
}
