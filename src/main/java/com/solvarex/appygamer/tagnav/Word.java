/*
 * A tag id with a weight and an optional display name, written as an int id followed by a float
 * weight.
 */
package com.solvarex.appygamer.tagnav;

import com.solvarex.appygamer.cms.Tag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Word implements Comparable {

	public int id;
	public double weight;
	public String name;

	public Word(int id, double weight) {
		this.id = id;
		this.weight = weight;
	}

	/**
	 * Tag weights are scaled down by 1000, e.g. 250 becomes 0.25, and getTags multiplies by 1000
	 * to go back.
	 */
	public Word(Tag tag) {
		this.id = tag.id;
		this.weight = tag.weight/1000.0;
	}

	/**
	 * The name is not carried over to the copy.
	 */
	public Word clone() {
		return new Word(id, weight);
	}

	/**
	 * The order is reversed so that heavier words sort first.
	 */
	public int compareTo(Object arg) {
		return weight == ((Word)arg).weight ? 0 : weight < ((Word)arg).weight ? 1 : -1;
	}

	public static Word read(DataInputStream in) throws IOException {
		int id = in.readInt();
		double weight = in.readFloat();
		return new Word(id, weight);
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeFloat((float)weight);
	}

	@Override public String toString() {
		return (name != null ? name : id)+" ("+String.format("%.02f",weight)+")";
	}

}
