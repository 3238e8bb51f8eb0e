package alpha.core.model.json;

import java.io.IOException;
import java.io.Writer;

/**
 * A buffered Writer with helpers for writing numbers and quoted or
 * escaped strings.
 *
 */
public class BufferedTargetWriter extends Writer {

    /**
     * char[] buffer size default.
     */
	private static int defaultBufferSize = 8192;

	/**
	 * Target writer.
	 */
	private Writer out;
	
	/**
	 * Buffer limit
	 */
	private int limit;
	
	/**
	 * Buffer currently filled
	 */
	private int count;
	
	/**
	 * Buffer
	 */
	private char[] buf;
	
    /**
     * Constructor: a writer assigned the default buffer size. 
     * @param writer Writer to write to
     */
	public BufferedTargetWriter(Writer writer) {
		this(writer, defaultBufferSize);
	}

	/**
	 * Write the specified long to this writer's buffer.
	 * @param l The long to write.
	 */
	public final void writeLong (long l) throws IOException {
		// Reserves room for the longest long text, "-9223372036854775808", which is 20 chars.
		if (this.count + 20 >= this.limit)
			flushBuffer();

		this.count = NumberWriter.writeLong(l, this.buf, this.count);
	}

	/**
	 * Write the specified int to this writer's buffer.
	 * @param i The int to write.
	 */
	public final void writeInt (int i) throws IOException {
		// An int needs at most 11 chars ("-2147483648"); the same 20-char reserve is used.
		if (this.count + 20 >= this.limit)
			flushBuffer();

		this.count = NumberWriter.writeInt(i, this.buf, this.count);
	}

    /**
     * Flushes this writer's buffer to the output.
     */
	void flushBuffer() throws IOException {
		// Nothing buffered, so the target gets no zero-length write.
		if (this.count == 0)
			return;
		this.out.write(this.buf, 0, this.count);
		this.count = 0;	
	}

	/**
	 * Close this writer.
	 * @see java.io.Writer#close()
	 */
	@Override
	public void close() throws java.io.IOException {
		if (this.out == null)
			return;
		// The finally block closes the target and drops the buffer even when the flush throws; a
		// null out then makes later closes no-ops.
		try {
            flushBuffer();
		}
		finally {
            this.out.close();
            this.out = null;
            this.buf = null;
		}
   	}
	
	/**
	 * Flush this writer.
	 * @see java.io.Writer#flush()
	 */
	@Override
	public void flush() throws java.io.IOException {
		// Buffered chars must reach out before out itself is flushed.
		flushBuffer();
		this.out.flush();
   	}

   	/**
   	 * Write a String as a double quoted string.
   	 * Any double quotes in the String are replaced by single quotes.
   	 * @param s The String to write.
   	 * @param cs Optional preceding characters to write.
   	 */
	protected final void writeQuotedField (String s, char[] cs) 
		throws IOException {

		writeQuotedString(s, cs, 0);
	}

   	/**
   	 * Write a String as a quoted string with a specified
   	 * maximum length.
   	 * Any double quotes in the String are replaced by single quotes.
   	 * @param s The String to write.
   	 * @param cs Optional preceding characters to write.
   	 * @param maxLength The maximum length of data to append, 0 for all.
   	 */
	protected final void writeQuotedString (String s, char[] cs, int maxLength) 
		throws IOException {

		// A maxLength of 0 means the whole string; otherwise it truncates, e.g. "abcdef" with 4
		// gives "abcd".
		int length = maxLength == 0 ? s.length() :
			              Math.min(s.length(), maxLength);
		// Only the first element of cs is written, so a non-null cs must hold at least one char.
		if (cs != null)
			writeChar(cs[0]);
		writeChar('"');

		// Fast path: the whole text fits, so it is copied once and quotes are replaced in place
		// over just the copied range.
		if (this.count + length < this.limit) {
			s.getChars(0, length + 0, this.buf, this.count);

			int k, n = this.count + length;
			for (k = this.count; k < n; ++k) {
				if (this.buf[k] == '"')
					this.buf[k] = '\'';
			}
			this.count += length;
		}
		else {
			int i = 0;
			int n = length + 0;
			while (i < n) {
				// Chunk size is the free space or the remainder; with limit 8, count 6 and 5 chars
				// left, 2 go in, the buffer flushes, then 3 follow. When writeChar has just filled
				// the buffer, k is 0 and the flush below frees it before the next pass.
				int k = lesserOf(this.limit - this.count,
					                        n - i);

				s.getChars(i, i + k, this.buf, this.count);

				int j, c = this.count + k;
				for (j = this.count; j < c; ++j) {
		        	if (this.buf[j] == '"') {
                        this.buf[j] = '\'';
					}
				}
				i += k;
				this.count += k;
				// Flushing only a full buffer keeps the count < limit invariant for the next
				// chunk.
				if (this.count >= this.limit)
					flushBuffer();
			}
		}
		writeChar('"');
	}

	/**
	 * Write an array of chars as a quoted string.
	 * Any double quotes in the String are replaced by single quotes.
	 * @param chars The character array to write.
	 * @param prefix Preceding char to write, may be null.
	 */
	protected final void writeQuotedChars (char[] chars, char[] prefix) 
		throws IOException {

		int length = chars.length;
		if (prefix != null)
			writeChar(prefix[0]);

		writeChar('"');

		if (this.count + length < this.limit) {
			System.arraycopy(chars, 0, this.buf, this.count, length);

			int k, n = this.count + length;
			for (k = this.count; k < n; ++k) {
				if (this.buf[k] == '"')
					this.buf[k] = '\'';
			}
			this.count += length;
		}
		else {
			int i = 0;
			int n = length + 0;
			while (i < n) {
				int k = lesserOf(this.limit - this.count,
					                        n - i);

				System.arraycopy(chars, i, this.buf, this.count, k);

				int j, c = this.count + k;
				for (j = this.count; j < c; ++j) {
	                if (this.buf[j] == '"')
					    this.buf[j] = '\'';
				}
				i += k;
				this.count += k;
				if (this.count >= this.limit)
					flushBuffer();
			}
		}
		writeChar('"');
	}

	/**
	 * Write a String with embedded quotes replaced with apostrophes.
	 * Any double quotes in the String are replaced by single quotes and
	 * backslashes replaced with /.
	 * @param s The String to write.
	 * @param length The number of characters to write.
	 */
	protected final void writeEscapedString (String s, int length) 
		throws IOException {

		if (this.count + length < this.limit) {
			// length must not exceed s.length(), or getChars throws. Unlike the quoted writers, no
			// surrounding quotes are added.
			s.getChars(0, length + 0, this.buf, this.count);

			int i, n = this.count + length;
			for (i = this.count; i < n; ++i) {
				if (this.buf[i] == '"')
					this.buf[i] = '\'';
	            else if (this.buf[i] == '\\')
		            this.buf[i] = '/';
			}
			this.count += length;
		}
		else {
			int i = 0;
			int n = length + 0;
			while (i < n) {
				int k = lesserOf(this.limit - this.count,
					                        n - i);

				s.getChars(i, i + k, this.buf, this.count);

				int j, c = this.count + k;
				for (j = this.count; j < c; ++j) {
		        	if (this.buf[j] == '"')
						this.buf[j] = '\'';
	                else if (this.buf[j] == '\\')
		                this.buf[j] = '/';
				}
				i += k;
				this.count += k;
				if (this.count >= this.limit)
					flushBuffer();
			}
		}
	}

	/**
	 * Write an array of chars with embedded quotes replaced with
	 * apostrophes.
	 * Any double quotes in the String are replaced by single quotes and
	 * backslashes replaced with /.
	 * @param chars The characters to write.
	 */
	protected final void writeEscapedChars (char[] chars) 
		throws IOException {

		int length = chars.length;
		if (this.count + length < this.limit) {
			System.arraycopy(chars, 0, this.buf, this.count, length);

			int i, n = this.count + length;
			for (i = this.count; i < n; ++i) {
				if (this.buf[i] == '"')
					this.buf[i] = '\'';
			    else if (this.buf[i] == '\\')
		            this.buf[i] = '/';
			}
			this.count += length;
		}
		else {
			int i = 0;
			int n = length + 0;
			while (i < n) {
				int k = lesserOf(this.limit - this.count,
					                        n - i);

				System.arraycopy(chars, i, this.buf, this.count, k);

				int j, c = this.count + k;
				for (j = this.count; j < c; ++j) {
		        	if (this.buf[j] == '"') {
		                this.buf[j] = '\'';
				    }
	                else if (this.buf[j] == '\\')
		                this.buf[j] = '/';
				}
				
				i += k;
				this.count += k;
				if (this.count >= this.limit)
					flushBuffer();
			}
		}
	}

	/**
	 * Write a single character.
	 * @see java.io.Writer#write(int)
	 */
	@Override
	public void write (int i) throws java.io.IOException {
		// Flushing before the store guarantees a free slot; the cast keeps only the low 16 bits of
		// i.
		if (this.count >= this.limit) 
   			flushBuffer();
		this.buf[this.count++] = (char)i;
	}
	
	/**
	 * Write a single character.
	 * @see java.io.Writer#write(int)
	 */
	public final void writeChar(char c) throws java.io.IOException {
		if (this.count >= this.limit) 
   			flushBuffer();
		this.buf[this.count++] = c;
	}

	/**
	 * Constructor: a writer assigned a specific buffer size. 
     * @param writer Writer to write to
     * @param size the buffer size
     */
	public BufferedTargetWriter(Writer writer, int size) {
		// The target writer is also the lock object used by Writer.
		super(writer);
        if (size <= 0) 
            throw new IllegalArgumentException("Buffer size <= 0");

        this.out = writer;
        this.buf = new char[size];
        this.limit = size;
		this.count = 0;
	}
	
	/**
	 * Writes len characters from cs starting at offset.
	 * @see java.io.Writer#write(char[], int, int)
	 */
	@Override
	public void write (char[] cs, int off, int len) 
		throws java.io.IOException {

		if (len == 0) 
			return;
		// Writes at least a buffer long go straight to out, after a flush so earlier buffered
		// chars stay in order.
		if (len >= this.limit) {
   			flushBuffer();
   			this.out.write(cs, off, len);

			return;
   		}
   		if (this.count + len < this.limit) {
			System.arraycopy(cs, off, this.buf, this.count, len);
			this.count += len;
   		}
		else {
			int n = len + off;
			while (off < n) {
				int k = lesserOf(this.limit - this.count,
					                        n - off);
				System.arraycopy(cs, off, this.buf, this.count, k);
				off += k;
				this.count += k;
				if (this.count >= this.limit)
					flushBuffer();
			}
		}
	}

	/**
	 * Constructor: a writer using the supplied buffer.
	 * @param writer Writer to write to
	 * @param buffer the buffer, it must not be empty
	 */
	public BufferedTargetWriter(Writer writer, char[] buffer) {
		super(writer);
        if (buffer.length <= 0) 
            throw new IllegalArgumentException("Buffer size <= 0");

        this.out = writer;
        this.buf = buffer;
        this.limit = buffer.length;
		this.count = 0;
	}
	
	/**
	 * Writes len characters from String s starting at offset.
	 * @see java.io.Writer#write(String, int, int)
	 */
	@Override
	public void write(String s, int off, int len) 
		throws java.io.IOException {

   		// A zero len takes the fast path and copies nothing.
   		if (this.count + len < this.limit) {
			s.getChars(off, off + len, this.buf, this.count);
			this.count += len;
   		}
		else {
			int n = len + off;
			while (off < n) {
				int k = lesserOf(this.limit - this.count,
					                        n - off);

				s.getChars(off, off +k, this.buf, this.count);
				off += k;
				this.count += k;
				if (this.count >= this.limit)
					flushBuffer();
			}
		}
	}

	/**
	 * Return the lesser of two integers.
	 */
	private int lesserOf(int a, int b) {
		return (a < b) ? a : b;
	}
}
