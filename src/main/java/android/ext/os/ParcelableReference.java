/*
 * Lets an object travel through a Parcel by writing only an integer id. A static table maps each
 * id to the reference that made it. Unparcelling looks the id up in that table, so it only finds
 * the object within the same process. clearContext drops every entry made with a given context,
 * and later unparcelled copies then hold null.
 */
package android.ext.os;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Passes any object through an Intent inside this process. The object is kept until the context
 * that made the reference is cleared (Activity.onResume after a pause, onDestroy).
 */
public final class ParcelableReference implements Parcelable {
	private static final SparseArray<ParcelableReference> REFERENCES = new SparseArray<ParcelableReference>();
	/**
	 * Ids start at 1 and only grow, and they are guarded by the REFERENCES lock.
	 */
	private static int s_next = 0;

	private final int m_id;
	private Context m_context;
	private Object m_object;

	public ParcelableReference(Context context, Object object) {
		m_context = context;
		m_object = object;
		synchronized (REFERENCES) {
			// The id and the table entry are set under one lock, so each id is unique.
			m_id = ++s_next;
			REFERENCES.put(m_id, this);
		}
	}

	/**
	 * The copy built from a parcel has no context, and only the originals live in the table.
	 */
	private ParcelableReference(int id) {
		m_id = id;
		synchronized (REFERENCES) {
			ParcelableReference ref = REFERENCES.get(id);
			// An id that is unknown or already cleared gives a reference whose get() returns null.
			m_object = ref != null ? ref.m_object : null;
		}
	}

	public Object get() {
		return m_object;
	}

	public static void clearContext(Context context) {
		synchronized (REFERENCES) {
			// Walking backwards keeps removeAt from shifting entries that have not yet been
			// visited.
			for (int i = REFERENCES.size() - 1; i >= 0; i--) {
				if (REFERENCES.valueAt(i).m_context == context)
					REFERENCES.removeAt(i);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_id);
	}

	public static final Parcelable.Creator<ParcelableReference> CREATOR = new Parcelable.Creator<ParcelableReference>() {
		public ParcelableReference createFromParcel(Parcel source) {
			return new ParcelableReference(source.readInt());
		}

		public ParcelableReference[] newArray(int size) {
			return new ParcelableReference[size];
		}
	};
}
