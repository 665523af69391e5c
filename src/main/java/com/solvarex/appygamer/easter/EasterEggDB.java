package com.solvarex.appygamer.easter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The game's high score table, kept in its own preferences file. The table always has SIZE
 * rows, best first, with null for the rows not yet taken. Results come back through the setters.
 */
public final class EasterEggDB {

	public static class HighScore {
		public final String name;
		public final int score;

		public HighScore(String name, int score) {
			this.name = name;
			this.score = score;
		}
	}

	public interface NameSetter {
		void setName(String name);
	}

	public interface NameGetter {
		void getName(NameSetter setter);
	}

	public interface HighScoresSetter {
		void setHighScores(ArrayList<HighScore> scores);
	}

	private static final int SIZE = 10;

	private EasterEggDB() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("easter", Context.MODE_PRIVATE);
	}

	private static ArrayList<HighScore> load(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		final ArrayList<HighScore> scores = new ArrayList<HighScore>();
		for (int i = 0; i < SIZE; i++) {
			final String name = prefs.getString("name" + i, null);
			scores.add(name != null ? new HighScore(name, prefs.getInt("score" + i, 0)) : null);
		}
		return scores;
	}

	private static void save(Context context, ArrayList<HighScore> scores) {
		final SharedPreferences.Editor editor = getPreferences(context).edit();
		for (int i = 0; i < SIZE; i++) {
			final HighScore score = scores.get(i);
			if (score != null) {
				editor.putString("name" + i, score.name);
				editor.putInt("score" + i, score.score);
			}
		}
		editor.apply();
	}

	/**
	 * Returns the row a score would take, or -1 when it does not beat any row. A tie goes below.
	 */
	private static int getRank(ArrayList<HighScore> scores, int score) {
		for (int i = 0; i < SIZE; i++) {
			final HighScore row = scores.get(i);
			if (row == null || score > row.score)
				return i;
		}
		return -1;
	}

	public static void getHighScores(Context context, HighScoresSetter setter) {
		setter.setHighScores(load(context));
	}

	/**
	 * A score that enters the table asks the getter for a name, is stored under it, and the new
	 * table is handed to the setter. Any other score is dropped.
	 */
	public static void addScore(final Context context, final int score, NameGetter getter, final HighScoresSetter setter) {
		if (getRank(load(context), score) != -1) {
			getter.getName(new NameSetter() {
				@Override
				public void setName(String name) {
					final ArrayList<HighScore> scores = load(context);
					final int rank = getRank(scores, score);
					if (rank != -1) {
						scores.add(rank, new HighScore(name, score));
						scores.remove(SIZE);
						save(context, scores);
					}
					setter.setHighScores(scores);
				}
			});
		}
	}
}
