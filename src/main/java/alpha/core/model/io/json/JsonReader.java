package alpha.core.model.io.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Pull reader of standard JSON (RFC 8259): the calls of android.util.JsonReader, without a
 * scope stack. Separators ',' and ':' are skipped between tokens.
 */
public final class JsonReader implements Closeable {

	public enum JsonToken {
		STRING, NUMBER, BEGIN_OBJECT, BEGIN_ARRAY, BOOLEAN, NULL
	}

	private final Reader in;
	private int peeked = -2;

	public JsonReader(Reader in) {
		this.in = in;
	}

	private int next() throws IOException {
		int c = peekChar();
		peeked = -2;
		return c;
	}

	/**
	 * The next character that is neither white space nor a separator, -1 at the end.
	 */
	private int peekChar() throws IOException {
		if (peeked == -2) {
			int c;
			do {
				c = in.read();
			} while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == ',' || c == ':');
			peeked = c;
		}
		return peeked;
	}

	private void expect(char expected) throws IOException {
		int c = next();
		if (c != expected) {
			throw new IOException("Expected '" + expected + "' but was " + (c == -1 ? "end of input" : "'" + (char) c + "'"));
		}
	}

	public void beginObject() throws IOException {
		expect('{');
	}

	public void endObject() throws IOException {
		expect('}');
	}

	public void beginArray() throws IOException {
		expect('[');
	}

	public void endArray() throws IOException {
		expect(']');
	}

	public boolean hasNext() throws IOException {
		int c = peekChar();
		if (c == -1) {
			throw new IOException("Unexpected end of input");
		}
		return c != '}' && c != ']';
	}

	public JsonToken peek() throws IOException {
		int c = peekChar();
		switch (c) {
		case '"':
			return JsonToken.STRING;
		case '{':
			return JsonToken.BEGIN_OBJECT;
		case '[':
			return JsonToken.BEGIN_ARRAY;
		case 't':
		case 'f':
			return JsonToken.BOOLEAN;
		case 'n':
			return JsonToken.NULL;
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return JsonToken.NUMBER;
			}
			throw new IOException("Unexpected " + (c == -1 ? "end of input" : "'" + (char) c + "'"));
		}
	}

	public String nextName() throws IOException {
		return nextString();
	}

	public String nextString() throws IOException {
		expect('"');
		StringBuilder b = new StringBuilder();
		while (true) {
			int c = in.read();
			if (c == -1) {
				throw new IOException("Unterminated string");
			}
			if (c == '"') {
				return b.toString();
			}
			if (c == '\\') {
				c = in.read();
				switch (c) {
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++) {
						int h = in.read();
						if (h == -1) {
							throw new IOException("Unterminated escape");
						}
						hex[i] = (char) h;
					}
					try {
						b.append((char) Integer.parseInt(new String(hex), 16));
					} catch (NumberFormatException e) {
						throw new IOException("Bad escape \\u" + new String(hex));
					}
					break;
				case -1:
					throw new IOException("Unterminated escape");
				default:
					b.append((char) c);
				}
			} else {
				b.append((char) c);
			}
		}
	}

	private String nextLiteral() throws IOException {
		StringBuilder b = new StringBuilder();
		b.append((char) next());
		while (true) {
			int c = in.read();
			if (c == -1 || c == '}' || c == ']') {
				// kept for the next token
				peeked = c;
				return b.toString();
			}
			if (c == ',' || c == ':' || Character.isWhitespace(c)) {
				return b.toString();
			}
			b.append((char) c);
		}
	}

	public double nextDouble() throws IOException {
		if (peek() != JsonToken.NUMBER) {
			throw new IOException("Expected a number");
		}
		String literal = nextLiteral();
		try {
			return Double.parseDouble(literal);
		} catch (NumberFormatException e) {
			throw new IOException("Bad number " + literal);
		}
	}

	public boolean nextBoolean() throws IOException {
		String literal = peek() == JsonToken.BOOLEAN ? nextLiteral() : null;
		if ("true".equals(literal)) {
			return true;
		}
		if ("false".equals(literal)) {
			return false;
		}
		throw new IOException("Expected a boolean but was " + literal);
	}

	public void nextNull() throws IOException {
		String literal = peek() == JsonToken.NULL ? nextLiteral() : null;
		if (!"null".equals(literal)) {
			throw new IOException("Expected null but was " + literal);
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
