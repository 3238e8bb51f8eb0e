/*
 * Levenshtein edit distance plus null-or-empty string checks.
 */
package search.util;

public class StringUtils {
    public static int getLevenshteinDistance(String str1, String str2) {
        if ((str1 == null) || (str2 == null)) {
            throw new IllegalArgumentException("Strings must not be null");
        }
        int n = str1.length();int m = str2.length();

        if (n == 0)
            return m;
        if (m == 0) {
            return n;
        }
        // Swapping lets the shorter string index the two rows, so memory grows with the shorter
        // length.
        if (n > m) {
            String tmp = str1;
            str1 = str2;
            str2 = tmp;
            n = m;
            m = str2.length();
        }
        int[] p = new int[n + 1];int[] d = new int[n + 1];

        for (int i = 0; i <= n; i++) {
            p[i] = i;
        }
        for (int j = 1; j <= m; j++) {
            char t_j = str2.charAt(j - 1);
            d[0] = j;

            for (int i = 1; i <= n; i++) {
                int cost = str1.charAt(i - 1) == t_j ? 0 : 1;

                // Takes the cheapest of insertion, deletion, or substitution/match; "kitten"
                // against "sitting" ends at 3.
                d[i] = Math.min(Math.min(d[(i - 1)] + 1, p[i] + 1), p[(i - 1)] + cost);
            }
            // Rotating the rows leaves the finished column in p, so p[n] holds the distance after
            // the last pass.
            int[] _d = p;
            p = d;
            d = _d;
        }
        return p[n];
    }

    public static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
