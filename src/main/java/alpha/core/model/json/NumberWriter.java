/*
 * Writes int and long values as decimal chars into a caller's array, starting at index and
 * returning the index just past the last char written. Values are cut into groups of three digits
 * that are copied from precomputed tables, a zero-padded table for inner groups and a table with
 * leading zeros blanked for the first group. writeLong hands any value that fits in an int to
 * writeInt, and writeInt hands Integer.MIN_VALUE back to writeLong.
 */
package alpha.core.model.json;

public final class NumberWriter {

    private static int millionBound = 1000000;
    private static int billionBound = 1000000000;
    private static long tenBillion = 10000000000l;
    private static long thousand = 1000;
    private static long intMin = Integer.MIN_VALUE;
    private static long intMax = Integer.MAX_VALUE;
    

	 static final String minLongString = String.valueOf(Long.MIN_VALUE);


// each number below 1000 takes four slots: high table without leading zeros, low table zero-padded
static final char[] digitTableHigh = new char[4000]; 
static final char[] digitTableLow = new char[4000]; 
/**
 * Byte copy of the zero-padded table, filled after both char tables.
 */
static final byte[] digitTableBytes;
static
{
// The fourth slot of each group is never written and stays zero; in the high table a leading zero
// hundreds digit becomes char 0, as does a tens digit when both it and the hundreds digit are
// zero.
int i=0;
	for (int zero = '0';zero <= '9'; zero++) {
		char c1 =(char)zero;
        char high=zero == '0' ? 0 : c1;
        for (int zero2 = '0'; zero2 <= '9'; zero2++) {
            char c2=(char)zero2;
            char high2 = zero == '0' && zero2 == '0' ? 0 : c2;
            for (int zero3 = '0'; zero3 <= '9'; zero3++) {
                char c3=(char)zero3;
                digitTableHigh[i] = high;
                digitTableHigh[i + 1] = high2;
                digitTableHigh[i + 2] = c3;
                digitTableLow[i] = c1;
                digitTableLow[i + 1] = c2;
                digitTableLow[i + 2] = c3;
                i += 4;
            }
        }
    }
	digitTableBytes=new byte[4000];
	for (int j = 0; j < digitTableBytes.length; j++) {
		digitTableBytes[j]=(byte)digitTableLow[j];
	}
}


	private static int digitCount(final long i) {
		// Only called with values above Integer.MAX_VALUE, so the count starts at 10; tempTen
		// stays 10^count, and the cap at 19 stops the loop before comparing against 10^19, which
		// overflows long.
		long tempTen = tenBillion;
		int digitCount = 10;
		for (;;) {
			if ( i >= tempTen && digitCount != 19) {
				tempTen=(tempTen<<1)+(tempTen<<3);
				digitCount++;
			} else {
				break;
			}
		}
		return digitCount;
	}

	
	private static int writeDigitTriple(final int value,final char[] sink, int index) {
		// Value must be 0 to 999; it always writes three chars, e.g. 7 gives "007".
		final int tableIndex = value << 2;
		sink[index++] = digitTableLow[tableIndex];
		sink[index++] = digitTableLow[tableIndex+1];
		sink[index++] = digitTableLow[tableIndex+2];
		return index;
	}
	
	public static int writeInt(int value,final char[] sink, int index) {
		int fullTriples;
		  
		if (value < 0) {
			// Negating Integer.MIN_VALUE overflows int.
			if (value == Integer.MIN_VALUE) {				
		          // we need >=long type for negation
		          return writeLong(value,sink,index);
		        }
			sink[index++] = '-';
			value = -value;
		}
		if (value < millionBound) {
			if (value < 1000) {
				if (value < 10) {
					sink[index++] = (char) (value + '0');
				} else {
					index =writeSmallDigits(value, sink, index);
				}
			} else {
				// For 45007: the leading group 45 is written unpadded, then 7 as "007".
				fullTriples = value / 1000;
				value -= fullTriples * 1000;
				index =writeSmallDigits(fullTriples, sink, index);
				index =writeDigitTriple(value, sink, index);
			}
			return index;
		}
		// An int has at most one billions digit, 1 or 2; for 2147483647 this writes '2', then 147,
		// 483 and 647, the first padded only because a billions digit came before it.
		final boolean greaterThanBillion = (value >= billionBound);
		if (greaterThanBillion) {
			value -= billionBound;
			if (value >= billionBound) {
				value -= billionBound;
				sink[index++] = '2';
			} else {
				sink[index++] = '1';
			}
		}
		fullTriples = value / 1000;
		int otherTriple = fullTriples / 1000;
		value -= fullTriples * 1000;
		fullTriples -= otherTriple * 1000;
		index = greaterThanBillion ? writeDigitTriple(otherTriple,sink, index) : writeSmallDigits(otherTriple, sink, index);
		index = writeDigitTriple(fullTriples,sink, index);
		index = writeDigitTriple(value,sink, index);
		return index;
	}
	
	
	private static int writeSmallDigits(final int value, final char[] sink,int index) {
	    // For 0 both high and mid are char 0, so a single '0' is written.
	    final int tableIndex=value<<2;
		final char high =digitTableHigh[tableIndex];
		final char mid = digitTableHigh[tableIndex+1];
		final char low = digitTableHigh[tableIndex+2];
		if (high!=0) {
			sink[index++]=high;
		}
		if (mid!=0) {
			sink[index++]=mid;
		}
		sink[index++]=low;
		return index;
	}
	
	
	 public static int writeLong(long i, final char[] sink,  int index) {
		 if (i < 0) {
			 if (i > intMin) {
				 return writeInt((int)i,sink,index);
				}
				// Long.MIN_VALUE cannot be negated, so its precomputed text is copied.
				if(i==Long.MIN_VALUE) 
				{
					int length = minLongString.length();
			    	minLongString.getChars(0, length, sink, index);
			    	index+=length;
			    	return index;
				}
				
			sink[index++] = '-';
			i = -i;
		} else {
			if (i <= intMax) {
			  return writeInt((int)i,sink,index);
			}
		}
		// Digits are counted after any '-', and the groups are filled from the right end
		// backwards; this needs the exact count.
		final int digits = digitCount(i);
		int position = index + digits;
		
		long lval=i;
		int ival;
		// For 12345678901: 901 goes to the last three slots, leaving 12345678, which fits in an
		// int for the cheaper loop below.
		while (lval > intMax) {
			position -= 3;
			long fullThousands=lval/thousand;
			ival=(int) (lval-thousand*fullThousands);
			writeDigitTriple(ival, sink, position);
			lval=fullThousands;
		}
		ival=(int)lval;
		while (ival >= 1000) {
			position -= 3;
			int fullThousands=ival/1000;
			int triple=ival-1000*fullThousands;
			writeDigitTriple(triple, sink, position);
			ival=fullThousands;
		}
		// The remaining one to three digits go unpadded at the front, filling exactly the slots
		// left.
		writeSmallDigits(ival,sink,index);
		return index + digits;
	}
	
}
