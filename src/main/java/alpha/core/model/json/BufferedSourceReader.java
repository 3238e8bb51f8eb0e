package alpha.core.model.json;

import java.io.IOException;
import java.io.Reader;

/**
 * A buffered source Reader equivalent to
 * {@link java.io.BufferedReader BufferedReader} from the
 * standard library except it uses a caller-supplied character buffer.
 */
public class BufferedSourceReader extends Reader {

	/** 
	 * Source of this reader.
	 **/
    private Reader source;

    /**
     * Buffer to read into, initially supplied by the caller.
     */
    private char[] buf;      

    /**
     * Limit is the index in buf of the last valid read character
     * plus one.
     */
    private int limit;       

    /**
     * Pos is the index in buf of the next character to be returned
     * by the read method.
     */
    private int pos;         

    /** If markPos is >= 0 then reading can be reset to the index
     * of this marked character. This is also a negative value marking
     * schemes described below:
     * -1 => mark has not been set yet
     * -2 => mark has been invalidated and reader can't be reset.
     */
    private int markPos = -1;    

    /**
     * The read-ahead limit of the current mark; it is also the size of
     * a new buffer when the marked data does not fit the current one.
     */
    private int readAheadLimit = 0; /* Valid only when markPos >= 0 */

    /**
     * The constructor with a caller-supplied buffer.
     * @param source The stream upon which to build up.
     * @param buffer This reader's buffer, it must not be empty.
     */
    public BufferedSourceReader(Reader source, char[] buffer) {
        // The source doubles as the lock object that Reader keeps for synchronization.
        super(source);
        // An empty buffer is rejected because fill() would then ask the source for zero
        // characters, which returns 0 and keeps its retry loop spinning forever.
        if (buffer.length <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        this.source = source;
        this.buf = buffer;
        this.limit = this.pos = 0;
    }

    /**
     * Fills the buffer with more data, preserving mark data.
     */
    private void fill() throws IOException {
        int offset = 0;

        // If there is a mark check whether to invalidate it
        //
        if (this.markPos > -1) {
            // Number of characters consumed since the mark was set.
            int delta = this.pos - this.markPos;
            // A mark survives only while fewer than readAheadLimit characters have been read past
            // it; e.g. mark(10) at pos 5 is dropped once pos reaches 15.
            if (delta >= this.readAheadLimit) { // if truly an old mark
                this.markPos = -2;
                this.readAheadLimit = 0;
            }
            else { //move marked data to front
                // Compact in place: with markPos 6, pos 10 and a 16-char buffer, the 4 marked
                // chars move to indices 0..3 and the refill starts at 4.
                if (this.readAheadLimit <= this.buf.length) { //Just compact it

                    System.arraycopy(this.buf, this.markPos, this.buf, 0, delta);
                    this.markPos = 0;
                }
                else { //create a new buffer and copy the marked data

                    // The grown buffer is exactly readAheadLimit long; delta < readAheadLimit, so
                    // room is always left for new data.
                    char nb[] = new char[this.readAheadLimit];
                    System.arraycopy(this.buf, this.markPos, nb, 0, delta);

                    // Substitute the new buffer and set index and offset
                    //
                    this.buf = nb;
                    this.markPos = 0;
                }
                // Both branches leave offset < buf.length, so the read below always asks for at
                // least one character.
                this.limit = this.pos = offset = delta;
            }
        }
        int n = 0;

        // Note that the _source_ is refilled for the advanced offset
        //
        do {
            // Retries while the source returns 0; only -1 or a positive count ends the loop.
            n = this.source.read(this.buf, offset, this.buf.length - offset);
        } while (n == 0);

        // End of source check has been performed, update limit
        //
        if (n > 0) {
            this.limit = offset + n;
            this.pos = offset;
        }
    }

    /**
     * Read from this buffer into cs.
     * The returned value is the number of characters read which is
     * between 1..n where len == n or -1 the end of stream.
     * 
     * @param cs The buffer to write into.
     * @param off The offset within buffer whereinto to write.
     * @param len The maximum length of what to write to buffer.
     */
    private int readInto(char[] cs, int off, int len) throws IOException {
        if (this.pos >= this.limit) { //this is okay - happens on empty buffer

            // A request at least a whole buffer long skips the buffer entirely, but only when no
            // mark (-1 or -2) needs the buffered data kept.
            if ((len >= this.buf.length) && (this.markPos <= -1))
                return this.source.read(cs, off, len); //Bypass: read directly into cs

            fill(); //buffer exhausted - refill
        }
        if (this.pos >= this.limit) //end of stream
            return -1;
        int n = Math.min(len, this.limit - this.pos);

        System.arraycopy(this.buf, this.pos, cs, off, n);
        this.pos += n;
        return n;
    }

    /**
     * Release this reader and its content.
     * If close was already invoked it is a no-op.
     */
    @Override
    public void close() throws IOException {
        // A null source marks the reader as closed, making a second close a no-op.
        if (this.source == null)
            return;
        this.source.close();
        this.source = null;
        this.buf = null;
    }

    /**
     * Mark the present location of this reader's buffer index.
     * @param readAheadLimit Limit on the number of characters that may be
     * read while still preserving the mark.  After reading this many characters,
     * attempting to reset the stream may fail.
     */
    @Override
    public void mark(int readAheadLimit) {
        if (readAheadLimit < 0) 
            throw new IllegalArgumentException("Read-ahead limit < 0");

        this.readAheadLimit = readAheadLimit;
        // Any earlier mark, including an invalidated one (-2), is replaced.
        this.markPos = this.pos;
    }

    /**
     * Read a single character.
     * @see java.io.Reader#read()
     */
    @Override
    public int read() throws IOException {
        if (this.pos >= this.limit) {
            fill();
            if (this.pos >= this.limit)
                return -1;
        }
        // The char widens without sign, so the result is 0..65535 and never collides with -1.
        return this.buf[this.pos++];
    }

    /**
     * Tell whether this stream is ready to be read.
     * 
     * @exception  IOException  If an I/O error occurs
     */
    @Override
    public boolean ready() throws IOException {
        return ((this.pos < this.limit) || this.source.ready());
    }

    /**
     * Reset the buffer position if marker set.
     * @see java.io.BufferedReader#reset()
     */
    @Override
    public void reset() {
        try {
            // Reset keeps the mark, so repeated resets return to the same position.
            if (this.markPos < 0)
                throw new IOException((this.markPos == -2) ? "Mark invalid"
                    : "Stream not marked");
            this.pos = this.markPos;
        }
        catch (Throwable t) {
            // reset() declares no IOException, so the checked exception is thrown without
            // declaration.
            rethrowUnchecked(t);
        }
    }

    /**
     * Read len chars into cs starting at index off.
     * The return value is the number of characters added to the array,
     * or -1 if the end of the stream has been reached.
     * 
     * Further reads are made while the source is ready and the
     * request is not yet satisfied.
     * @param cs Characters are copied into this array.
     * @param off The offset at which to start copying characters.  
     * @param len The max. number of characters to copy.
     */
    @Override
    public int read(char[] cs, int off, int len) {
        try {
		    // The (off + len) < 0 test catches int overflow, e.g. off 1 with len
		    // Integer.MAX_VALUE.
		    if (off < 0 || off > cs.length || len < 0 ||
			                          (off + len) > cs.length || (off + len) < 0) {
		    	throw new IndexOutOfBoundsException();
		    }
		    else if (len == 0)
		        return 0;
		
            int n = readInto(cs, off, len);
		    if (n <= 0)
		    	return n;
		
		    // Further reads happen only while the source reports ready, so only the first read may
		    // block.
		    while ((n < len) && this.source.ready()) {
		    	int m = readInto(cs, off + n, len - n);
		    	if (m <= 0) 
		    		break;
		    	n += m;
		    }
		    return n;
        }
        catch (Throwable t) {
            rethrowUnchecked(t);
        }
        // rethrowUnchecked always throws; this return only satisfies the compiler.
        return 0; //Unreachable
	}

    /**
     * Returns whether mark and reset are supported by this reader.
     * The answer is always yes.
     * @see java.io.Reader#markSupported()
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Allows checked exceptions to be re-thrown without declaring them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception passes through unchanged;
        // the RuntimeException return type lets callers write "throw rethrowUnchecked(t)".
        throw (T)thrown;
    }
}
