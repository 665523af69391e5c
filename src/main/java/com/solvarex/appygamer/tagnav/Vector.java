/*
 * A sparse tag-weight vector stored as an unsorted list of words keyed by id. It supports cosine
 * similarity, in-place addition, scaling and trimming to the heaviest entries. The Euclidean norm
 * is cached and reset to NaN by every method here that changes weights, so editing words directly
 * leaves it stale.
 */
package com.solvarex.appygamer.tagnav;

import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Vector {
	/**
	 * NaN means the norm has not been computed yet.
	 */
	private double norm;

	public ArrayList<Word> words;

	public Vector() {
		norm = Double.NaN;
		words = new ArrayList<Word>();
	}

	public Vector(Vector v) {
		this();
		for (Word w: v.words)
			words.add(w.clone());
	}

	public Vector(News news) {
		this();
		for (Tag tag: news.tags) {
			// Category tags are skipped, and each remaining tag becomes a word with weight
			// tag.weight / 1000.
			if (!tag.isCategory()) words.add(new Word(tag));
		}
	}

	@Override public Vector clone() {
		return new Vector(this);
	}

	private Word findWordById(int id) {
		Word word = null;

		Iterator<Word> iter = words.iterator();
		while (iter.hasNext()) {
			Word w = iter.next();
			if (w.id == id) {
				word = w;
				break;
			}
		}

		return word;
	}

	/**
	 * Computes the dot product over ids present in both vectors and divides it by both norms. An
	 * empty or all-zero vector gives 0 rather than NaN. For example, {1:1, 2:1} against {1:1}
	 * gives 1 / (√2 × 1) ≈ 0.71.
	 */
	public double similarity(Vector v) {
		double dot = 0;
		
		for (Word w1: v.words) {
			Word w2 = findWordById(w1.id);
			if (w2 != null)
				dot += w1.weight * w2.weight;
		}

		double n1 = v.norm();
		double n2 = norm();
		return (n1 == 0 || n2 == 0) ? 0 : dot / (n1 * n2);
	}

	public Vector add(Vector v) {
		for (Word w1: v.words) {
			Word w2 = findWordById(w1.id);
			if (w2 != null)
				w2.weight += w1.weight;
			else
				words.add(w1.clone());
		}

		norm = Double.NaN;
		return this;
	}

	public Vector mult(double f) {
		for (Word w: words)
			w.weight *= f;
		
		norm = Double.NaN;
		return this;
	}

	public Vector trim(int size) {
		// Words sort by descending weight, so trimming keeps the heaviest size words.
		Collections.sort(words);
		while (words.size() > size) words.remove(words.size()-1);
		
		norm = Double.NaN;
		return this;
	}

	public double norm() {
		if (Double.isNaN(norm)) {
			double sum = 0;
			for (Word w: words)
				sum += w.weight * w.weight;
			norm = Math.sqrt(sum);
		}

		return norm;
	}

	public static Vector read(DataInputStream in, Vector v) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; i++)
			v.words.add(Word.read(in));
		return v;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(words.size());
		for (Word w: words)
			w.write(out);
	}

	@Override public String toString() {
		return words.toString();
	}
}
