/*
 * A vector carrying an extra weight, written as a float weight followed by the vector's words. A
 * default descriptor has weight 1 and no words.
 */
package com.solvarex.appygamer.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Descriptor extends Vector {

	public double weight;

	public Descriptor() {
		weight = 1;
	}

	public Descriptor(Vector d, double alpha) {
		super(d);
		this.weight = alpha;
	}
	
	public static Descriptor read(DataInputStream in, Descriptor d) throws IOException {
		// The weight is stored as a float, so it loses precision on a save and load round trip.
		d.weight = in.readFloat();
		Vector.read(in, d);
		return d;
	}
	
	@Override public void write(DataOutputStream out) throws IOException {
		out.writeFloat((float)weight);
		super.write(out);
	}

	@Override public String toString() {
		return "{w="+String.format("%.02f", weight)+" d="+words+"}";
	}

}
