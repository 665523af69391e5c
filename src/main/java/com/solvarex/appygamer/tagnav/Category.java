/*
 * Models one interest cluster as two tag-weight descriptors built from the same input. The
 * short-term descriptor drifts toward each new vector by the rate alpha. The long-term descriptor
 * keeps the raw sum of every vector, and count tracks how many vectors have joined. similarity
 * takes the better of the two cosines, while score blends a weight-scaled short-term match with
 * the long-term match.
 */
package com.solvarex.appygamer.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Category {
	public int count;
	public Descriptor std, ltd;

	public Category() {
		count = 0;
		std = new Descriptor();
		ltd = new Descriptor();
	}

	public Category(Vector d, double alpha) {
		count = 1;
		// The short-term descriptor starts with weight alpha and the long-term one with weight 1,
		// and each holds its own copy of d's words.
		std = new Descriptor(d, alpha);
		ltd = new Descriptor(d, 1);
	}

	public double similarity(Vector d) {
		return Math.max(std.similarity(d), ltd.similarity(d));
	}

	public Category add(Vector d, double alpha) {
		count++;

		// The short-term weight moves toward 1 by alpha, e.g. 0.3 becomes 0.3 + 0.7 × 0.3 = 0.51,
		// while its words decay by 1 - alpha before d is mixed in.
		std.weight += (1 - std.weight) * alpha;
		std.mult(1 - alpha).add(d.clone().mult(alpha));

		ltd.weight = 1;
		ltd.add(d);

		return this;
	}

	public Category trim(int size) {
		std.trim(size);
		ltd.trim(size);
		
		return this;
	}
	
	public double score(Vector d, double eta) {
		double sstd = std.weight*std.similarity(d);
		double sltd = ltd.similarity(d);
		// An eta of 0 uses only the weighted short-term match and an eta of 1 uses only the
		// long-term match.
		return (1-eta)*sstd+eta*sltd;
	}
	
	public static Category read(DataInputStream in, Category c) throws IOException {
		c.count = in.readInt();
		Descriptor.read(in, c.std);
		Descriptor.read(in, c.ltd);
		return c;
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(count);
		std.write(out);
		ltd.write(out);
	}
	
	public String toString() {
		return "{count="+count+" wstd="+String.format("%.02f", std.weight)+" std="+std.words+" wltd="+String.format("%.02f", ltd.weight)+" ltd="+ltd.words+"}";
	}
}
