/*
 * Writes a profile's categories and three counters to a binary stream and reads them back,
 * checking a fixed magic number and version 3 first. load and save handle fields in the same
 * order, so a change to one must be mirrored in the other. Both methods close the stream they
 * wrap, even when an exception is thrown.
 */
package com.solvarex.appygamer.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class Database {

	/**
	 * The three counters are returned through the first slot of each one-element array.
	 */
	public static void load(InputStream input, Profile p, int[] pRead, int[] pRate, int[] pShare) throws IOException {
		DataInputStream in = new DataInputStream(input);
		
		try {
			int magic = in.readInt();
			if (magic != 0x4d544452) throw new IOException("Invalid database format");
			int version = in.readInt();
			if (version != 3) throw new IOException("Invalid database version");
	
			synchronized (p) {
				ArrayList<Category> categories = p.getCategories();
				// Existing categories are replaced, not merged, and the lock on p keeps other
				// profile methods out while the list is rebuilt.
				categories.clear();
				int size = in.readInt();
				for (int i = 0; i < size; i++)
					categories.add(Category.read(in, new Category()));
			}
			
			pRead[0] = in.readInt();
			pRate[0] = in.readInt();
			pShare[0] = in.readInt();
			
		} finally {
			in.close();
		}
		
	}

	public static void save(OutputStream output, Profile p, int nbRead, int nbRate, int nbShare) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		
		try {
			out.writeInt(0x4d544452);
			out.writeInt(3); // version
	
			synchronized (p) {
				ArrayList<Category> categories = p.getCategories();
				out.writeInt(categories.size());
				for (Category c: categories)
					c.write(out);		
			}
			
			out.writeInt(nbRead);
			out.writeInt(nbRate);
			out.writeInt(nbShare);
			
		} finally {
			out.close();
		}
	}

}
