/*
 * Turns decimal text into numbers: a double through the platform parser, and int or long values
 * read straight from a char range, with the long split into a leading part and a nine-digit tail
 * that both go through the int reader.
 */
package alpha.core.model.json;

public final class NumberParser {

	public final static double parseDouble(final String string) {
		// One exact input spelling returns a fixed constant; every other string goes to
		// Double.parseDouble.
		if ("2.2250738585072012e-308".equals(string)) {
			return 2.2250738585072014E-308D;
		}
		return Double.parseDouble(string);
	}

	public final static int parseInt(final char[] c, final int offset,
			final int count) {
		
        // Reads count ASCII digits from offset, one unrolled step per digit, with no sign or
        // non-digit check; the first digit is read whatever count is, and digits past the ninth
        // are ignored, so results stay below 10^9, e.g. "407" gives 4, 40, 407.
        int result = (c[offset] - '0');
        int curr = offset + 1;
        int limit = offset + count;

        if (curr < limit) {
            result = (result * 10) + (c[curr] - '0');
            ++curr;
            if (curr < limit) {
                result = (result * 10) + (c[curr] - '0');
                ++curr;
                if (curr < limit) {
                    result = (result * 10) + (c[curr] - '0');
                    ++curr;
                    if (curr < limit) {
                        result = (result * 10) + (c[curr] - '0');
                        ++curr;
                        if (curr < limit) {
                            result = (result * 10) + (c[curr] - '0');
                            ++curr;
                            if (curr < limit) {
                                result = (result * 10) + (c[curr] - '0');
                                ++curr;
                                if (curr < limit) {
                                    result = (result * 10) + (c[curr] - '0');
                                    ++curr;
                                    if (curr < limit) {
                                        result = (result * 10) + (c[curr] - '0');
                                        ++curr;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
	}

	public final static long parseLong(final char[] c, final int offset,
			final int count) {
		// Expects count from 10 to 18: for "12345678901" upper is 2, so 12 * 10^9 + 345678901.
		int upper = count - 9;
		int lpart = parseInt(c, offset, upper);
		int rpart = parseInt(c, offset + upper, 9);
		return lpart * 1000000000L + rpart;
	}
	
}
