package com.soldenix.android.foxtube.util;

/**
 * The edit distance: the fewest single-character inserts, deletes and substitutions.
 */
public class LevenshteinDistance {
    public static int computeLevenshteinDistance(CharSequence lhs, CharSequence rhs) {
        int[] previous = new int[rhs.length() + 1];
        int[] current = new int[rhs.length() + 1];
        for (int j = 0; j <= rhs.length(); j++) previous[j] = j;

        for (int i = 1; i <= lhs.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= rhs.length(); j++) {
                int cost = lhs.charAt(i - 1) == rhs.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[rhs.length()];
    }
}
