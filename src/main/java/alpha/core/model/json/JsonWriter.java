package alpha.core.model.json;

import alpha.core.model.Item;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Streams JSON text to a BufferedTargetWriter without a scope stack. It tracks only the separator
 * owed before the next token: none at the start of a container, ':' after a name, ',' after a
 * value. Each write emits the pending separator first, then sets the one the next token needs.
 */
public final class JsonWriter implements Closeable {
    /**
     * Key prefixes for writeItems. The quoteComma forms start with '"' to close the previous
     * string value, whose closing quote is left pending. The n and l forms end without a quote
     * because bare integers follow them.
     */
    private static final char[] keyI = {'i',':','"'};
    private static final char[] commaKeyI = {',','i',':','"'};
    private static final char[] keyA = {'a',':','"'};
    private static final char[] commaKeyA = {',','a',':','"'};
    private static final char[] quoteCommaKeyA = {'"',',','a',':','"'};
    private static final char[] keyO = {'o',':','"'};
    private static final char[] commaKeyO = {',','o',':','"'};
    private static final char[] quoteCommaKeyO = {'"',',','o',':','"'};
    private static final char[] keyT = {'t',':','"'};
    private static final char[] commaKeyT = {',','t',':','"'};
    private static final char[] quoteCommaKeyT = {'"',',','t',':','"'};
    
     private static final char[] keyX = {'x',':','"'};
    private static final char[] commaKeyX = {',','x',':','"'};
    private static final char[] quoteCommaKeyX = {'"',',','x',':','"'};
    private static final char[] keyX2 = {'x','2',':','"'};
    private static final char[] commaKeyX2 = {',','x','2',':','"'};
    private static final char[] quoteCommaKeyX2 = {'"',',','x','2',':','"'};
    private static final char[] keySt = {'s','t',':','"'};
    private static final char[] commaKeySt = {',','s','t',':','"'};
    private static final char[] quoteCommaKeySt = {'"',',','s','t',':','"'};
    private static final char[] keyN = {'n',':'};
    private static final char[] commaKeyN = {',','n',':'};
    private static final char[] quoteCommaKeyN = {'"',',','n',':'};
    private static final char[] keyL = {'l',':'};
    private static final char[] commaKeyL = {',','l',':'};
    private static final char[] quoteCommaKeyL = {'"',',','l',':'};
    
    private static final char[] closeOpenObject = {'}',',','{'};
    enum JsonScope {
    	/**
         * An array with no elements requires no separators or newlines before
         * it is closed.
         */
    	EMPTY_ARRAY,
    	 /**
         * An array with at least one value requires a comma and newline before
         * the next element.
         */
    	NONEMPTY_ARRAY,
    	 /**
         * An object with no name/value pairs requires no separators or newlines
         * before it is closed.
         */
    	EMPTY_OBJECT,
    	 /**
         * An object whose most recent element is a key. The next element must
         * be a value.
         */
    	DANGLING_NAME,
    	 /**
         * An object with at least one name/value pair requires a comma and
         * newline before the next element.
         */
    	NONEMPTY_OBJECT,
    	 /**
         * No object or array has been started.
         */
    	EMPTY_DOCUMENT,
    	 /**
         * A document with at an array or object.
         */
    	NONEMPTY_DOCUMENT,
         /**
         * A document that's been closed and cannot be accessed.
         */
    	CLOSED;
    
    }
    

    private final BufferedTargetWriter out;
      /**
       * When true (the default of the one-argument constructor), names are written without quotes,
       * so only parsers that accept bare keys can read the output.
       */
      private boolean lenient = true;
      private final char[] noSeparator = null;
      private final char[] keySeparator = new char[] {':'};
      private final char[] valueSeparator = new char[] {','};
      /**
       * Always one of noSeparator, keySeparator or valueSeparator. beginArray and beginObject
       * compare it by reference, so an equal but distinct array would lose the ':' or ','.
       */
      private char[] separator = null;
     
    /**
     * Creates a new lenient instance that writes a JSON-encoded stream to {@code out}.
     */
    public JsonWriter(BufferedTargetWriter out) {
        this(out, true);
    }
    
    /**
     * Writes {@code string} directly to the writer without quoting or
     * escaping. This might not be a well formed JSON String.
     */
    private final void writeRaw(final String string) throws IOException {
        writeSeparated(string, null);

    }

    /**
     * Writes {@code string} directly to the writer without quoting or escaping separated
     * by {@code separate}
     */
    private final void writeSeparated(final String string, final char[] separate) throws IOException {
    	// Only the first char is written; every separator array here holds exactly one.
    	if (separate != null) {
    		out.writeChar(separate[0]);
		}
        out.write(string,0,string.length());

    }
 
    /**
     * Writes the closing bracket {@code close}; the scopes are not tracked.
     */
    private JsonWriter closeScope(JsonScope scope1, JsonScope scope2, String close) throws IOException {
        writeRaw(close);
        return this;

    }

    private JsonWriter openScope(JsonScope scope, String open) throws IOException {

        writeRaw(open);
        return this;
    }
    
    
    /**
     * Writes the number as a JSON value.
     *
     * @param value the double to encode
     */
    public JsonWriter writeDouble(double value) throws IOException {
        writeSeparated( Double.toString(value),separator);
        separator = valueSeparator;
        return this;
    }

    /**
     * Writes the number as a JSON value.
     *
     * @param value the long to encode
     */
    public JsonWriter writeLong(long value) throws IOException {

        writeSeparated( Long.toString(value),separator);
        separator = valueSeparator;
        return this;
    }
    
    /**
     * Writes the number as a JSON value, or {@code null} if it is missing.
     *
     * @param value the number to encode
     */
    public JsonWriter writeNumber(Number value) throws IOException {
    	// A null Number becomes null and still takes the pending separator like any value.
    	if (value==null) {
    		writeNull();
    		return this;
    	}
        writeSeparated( value.toString(),separator);
        separator = valueSeparator;
        return this;
    }

    /**
     * Encodes the given string value to JSON
     */
    public JsonWriter writeString(String value) throws IOException {
        writeLimitedString(value, 0);
        return this;
    }
    /**
     * Writes a JSON boolean value to the stream.
     *
     * @param value the boolean value to write
     */
    public JsonWriter writeBoolean(boolean value) throws IOException {
        writeSeparated( value ? "true" : "false",separator);
        separator = valueSeparator;
        return this;
    }
    
    public JsonWriter writeCharArray(char[] value) throws IOException {
        if(value==null) {
            writeNull();
            return this;
        }
        // The pending separator is handed to out together with the chars instead of being written
        // here.
        out.writeQuotedChars(value,separator);
        
        separator = valueSeparator;
        return this;
    }
    
    /**
     * Begins encoding a new array. Each call to this method must be paired with
     * a call to {@link #endArray}.
     */
    public JsonWriter beginArray() throws IOException {
    	// The pending ':' (after a name) or ',' (after a sibling value) is folded into the bracket.
    	// The writer then owes nothing until the first element.
    	openScope(JsonScope.EMPTY_ARRAY,separator == keySeparator ? ":[" : separator == valueSeparator ? ",[" : "[");
    	separator = noSeparator;
        return this;
    }
    
    @Override
	public void close() throws IOException {
		out.close();
	}
    
    /**
     * Optional writers omit the whole name/value pair for 0, false or null, so readers must supply
     * those defaults for missing keys. -0.0 also equals 0 and is omitted.
     */
    public void writeOptionalDouble(String name,double value) throws IOException {
    	if (value!=0) {
    		  writeName(name);
              writeDouble(value);
		}    
    }
    
    public void writeOptionalInt(String name,int value) throws IOException {
    	if (value!=0) {
      		  writeName(name);
                writeLong(value);
		}    
    }
    
    public void writeOptionalLong(String name,long value) throws IOException {
    	if (value!=0) {
      		  writeName(name);
                writeLong(value);
		}    
    }
    
    public void flush() throws IOException {
    	out.flush();
	}
    
    /**
     * Begins encoding a new object. Each call to this method must be paired
     * with a call to {@link #endObject}.
     */
    public JsonWriter beginObject() throws IOException {
    	// Emits whichever separator is pending (':' after a name, ',' after a sibling value)
    	// before the '{'.
    	openScope(JsonScope.EMPTY_OBJECT, separator == keySeparator ? ":{" : separator == valueSeparator ? ",{" : "{");
        separator = noSeparator;
        return this;
    }
    
    public void writeNamedString(String name,String value) throws IOException {
    	 writeNamedStringLimited(name, value, 0);
	}
    
    /**
     * A null value skips the name as well. The limit is passed through unchanged; writeNamedString
     * uses 0.
     */
    public void writeNamedStringLimited(String name,String value,int limit) throws IOException {
    	 if (value!=null) {
    		  writeName(name);
    		 writeLimitedString(value, limit) ;
		}
	}
    
    public void writeOptionalMap(String name,Map<String,Object> value) throws IOException{
    	if (value!=null) {
  		  writeName(name);
  		writeMap(value);
		}
    }
  
    public void writeOptionalBoolean(String name,boolean value) throws IOException {
    	if (value) {
    		  writeName(name);
            writeBoolean(value);
  	}
    }
    
    public void writeOptionalChars(String name,char[] value) throws IOException {
    	if (value!=null) {
    		  writeName(name);
            writeCharArray(value);
  	}
    }
    
    /**
     * Ends the current array.
     */
    public JsonWriter endArray() throws IOException {
    	separator = noSeparator;
    	closeScope(JsonScope.EMPTY_ARRAY, JsonScope.NONEMPTY_ARRAY, "]");
    	// The closed array counts as a value, so the next sibling or name gets a ','.
    	separator=valueSeparator;
    	return this;
    }
    

    
    public void writeOptionalArray(String name,String[] value) throws IOException{
    	if (value!=null) {
  		  writeName(name);
  		writeArray(value);
		}
    }

    /**
     * Writes the items as an array of objects with short unquoted keys. The
     * leading string values share one closing quote, which is only written
     * when no numeric value followed them.
     */
    public final void writeItems(List<Item> value,boolean saveLatLon,boolean noName,boolean limit) throws IOException {
		 // Only ':' is written before '['. The pending separator is not consulted, so the caller
		 // must already have written any ',' and the key.
		 if (noName) {
			 out.writeChar(':');
		}

		 out.writeChar('[');
		 int n=value.size();
		 for (int i = 0; i < n; i++) {
			Item item = value.get(i);
			
			// Objects are joined with "},{", so each object's closing brace comes from the next
			// iteration or from after the loop.
			if (i==0) {
				out.writeChar('{');
			}else {
				 out.write(closeOpenObject,0,3);
			}    
           
           // True once any key of this object is written; it decides whether the next key needs a
           // ','.
           boolean previous = false;
           String name = item.id;
           if (name != null) {
        	   previous = true;
        	   out.write(keyI, 0, 3);
               // With limit set, only the first 3 chars of the id are requested.
               out.writeEscapedString(name, limit ? 3 : name.length());
               // Coordinates and tags are appended inside the id string, '|'-separated. For
               // example, latitude 48.8566 and longitude 2.3522 add "|488566|23522". Both
               // coordinates must be nonzero to be written, and tags follow even when they are
               // omitted. With the id null nothing is appended, so tags are dropped.
               if (saveLatLon) {
                   double lat=item.latitude;
                   double lon=item.longitude;
				 if (lat!=0 && lon!=0) {
					 out.writeChar('|');
					 // Going through float can round a product lying just below an integer up
					 // before truncation. Results may then differ by one from the rounding used
					 // when saveLatLon is false.
					 out.writeInt((int)(float)(lat*10_000));
					 out.writeChar('|');
					 out.writeInt((int)(float)(lon*10_000));
				}
				 if (item.owner!=null) {
					 out.writeChar('|');
					 out.write( item.owner,0,item.owner.length);
				}
				}
                
           }
           char[] oChars= item.title;
           if (oChars != null  ) {
               // String values in this block are opened with '"' and left unclosed; the next
               // string key's quoteComma prefix closes the quote and adds the comma. Keys always
               // come in the order i, t, a, x, x2, st. For example, id "abc" then title "x" give
               // i:"abc",t:"x with the last quote still pending.
               if (previous ) {
                   if (name!=null) {
                       out.write(JsonWriter.quoteCommaKeyT, 0, 5);
                   }else {
                       out.write(JsonWriter.commaKeyT, 0, 4);
                   }

               } else{
                   previous = true;
                   out.write(JsonWriter.keyT, 0, 3);
               }
               out.writeEscapedChars(oChars);
           }
           char[] aChars= item.account;
           if (aChars != null  ) {
               if (previous ) {
                   if (name!=null || oChars!=null) {
                       out.write(JsonWriter.quoteCommaKeyA, 0, 5);
                   }else {
                       out.write(JsonWriter.commaKeyA, 0, 4);
                   }

               } else{
                   previous = true;
                   out.write(JsonWriter.keyA, 0, 3);
               }
               out.writeEscapedChars(aChars);
           }
           char[] qChars= item.extra;
           if (qChars != null  ) {
               if (previous ) {
                   if (name!=null || oChars!=null || aChars!=null) {
                       out.write(JsonWriter.quoteCommaKeyX, 0, 5);
                   }else {
                       out.write(JsonWriter.commaKeyX, 0, 4);
                   }

               } else{
                   previous = true;
                   out.write(JsonWriter.keyX, 0, 3);
               }
               out.writeEscapedChars(qChars);
           }
           char[] rChars= item.extra2;
           if (rChars != null  ) {
               if (previous ) {
                   if (name!=null || oChars!=null || aChars!=null || qChars!= null) {
                       out.write(JsonWriter.quoteCommaKeyX2, 0, 6);
                   }else {
                       out.write(JsonWriter.commaKeyX2, 0, 5);
                   }

               } else{
                   previous = true;
                   out.write(JsonWriter.keyX2, 0, 4);
               }
               out.writeEscapedChars(rChars);
           }
           char[] sChars= item.status;
           if (sChars != null  ) {
               if (previous ) {
                   if (name!=null || oChars!=null || aChars!=null || qChars!= null || rChars !=null) {
                       out.write(JsonWriter.quoteCommaKeySt, 0, 6);
                   }else {
                       out.write(JsonWriter.commaKeySt, 0, 5);
                   }

               } else{
                   previous = true;
                   out.write(JsonWriter.keySt, 0, 4);
               }
               out.writeEscapedChars(sChars);
           }
           // true while the last value written is a string whose closing quote is still pending
           boolean quoteOpen = name!=null || oChars!=null || aChars!=null || qChars!= null || rChars !=null || sChars !=null;
           // Here tags become their own string key o, and coordinates become bare integers: n for
           // longitude, then l for latitude. Each is scaled by 10,000 and rounded,
           // so 2.35229 becomes 23523. A coordinate that rounds to 0 is omitted.
           if (!saveLatLon) {
			char[] tags = item.owner;
			 if (tags !=null) {
				  if (previous ) {
	                  if (name!=null || oChars!=null || aChars!=null || qChars!= null || rChars !=null || sChars !=null) {
	                	
	                      out.write(JsonWriter.quoteCommaKeyO, 0, 5);
	                  }else {
	                      out.write(JsonWriter.commaKeyO, 0, 4);
	                  }

	              } else{
	                  previous = true;
	                  out.write(JsonWriter.keyO, 0, 3);
	              }
	              out.writeEscapedChars(tags);
			}
			 int lon=(int)Math.round(item.longitude*10000);
				 if (lon!=0) {
		        if (previous ) {
		            // A number closes the pending quote only when it is the first value after the
		            // strings.
		            if (name!=null || oChars!=null || aChars!=null || qChars!= null || rChars !=null || sChars !=null || tags!=null) {
		                out.write(JsonWriter.quoteCommaKeyN, 0, 4);
		            }else {
		                out.write(JsonWriter.commaKeyN, 0, 3);
		            }

		        } else{
		            previous = true;
		            out.write(JsonWriter.keyN, 0, 2);
		        }
				
				out.writeInt(lon); 
			}
			 int lat=(int)Math.round(item.latitude*10000);
				 if (lat!=0) {
		        if (previous ) {
		            // If n was written, it already closed the quote, so l takes a plain comma.
		            if ((name!=null || oChars!=null || aChars!=null || qChars!= null || rChars !=null || sChars !=null || tags!=null) && lon==0) {
		                out.write(JsonWriter.quoteCommaKeyL, 0, 4);
		            }else {
		                out.write(JsonWriter.commaKeyL, 0, 3);
		            }

		        } else{
		            previous = true;
		            out.write(JsonWriter.keyL, 0, 2);
		        }
				
				out.writeInt(lat); 
			}
			// A quote is still pending only if no number followed the strings.
			quoteOpen = (quoteOpen || tags!=null) && lon==0 && lat==0;
			 
		}
           // Must come before any ',' below, or the comma would land inside the string.
           if (quoteOpen) {
               out.writeChar('"');
           }
           
          

           
           // From here each key is complete on its own. It is a bare name whose value gets the key
           // separator through writeQuotedField, so previous alone decides the ','.
           String image = item.image;
           if (image != null ) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "img", 0, 3);
               out.writeQuotedField( image, this.keySeparator);
               previous = true;
           }
           String notes = item.note;
           if (notes != null  ) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "note", 0, 4);
               out.writeQuotedField( notes, this.keySeparator);
               previous = true;
           }
           String data = item.data;
           if (data != null ) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "data", 0, 4);
               out.writeQuotedField( data, this.keySeparator);
               previous = true;
           }
           Map<String, Object> meta = item.metas;
           if (meta!=null) {
        	   if (previous) {
                   out.write(this.valueSeparator);
               }
        	   out.write( "metas", 0, 5); separator = keySeparator;
        	   writeMap(meta);
               previous = true;
           }
           String server = item.server;
           if (server != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "sv", 0, 2);
               out.writeQuotedField( server, this.keySeparator);
               previous = true;
           }
           String datas = item.date;
           if (datas != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "d", 0, 1);
               out.writeQuotedField( datas, this.keySeparator);
               previous = true;
           }
           String summary = item.summary;
           if (summary != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "s", 0, 1);
               out.writeQuotedField( summary, this.keySeparator);
               previous = true;
           }
           String place = item.place;
           if (place != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "p", 0, 1);
               out.writeQuotedField( place, this.keySeparator);
               previous = true;
           }
           
           String placeLine = item.placeLine;
           if (placeLine != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "pl", 0, 2);
               out.writeQuotedField( placeLine, this.keySeparator);
               previous = true;
           }
           String desc = item.description;
           if (desc != null ) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "des", 0, 3);
               out.writeQuotedField( desc, this.keySeparator);
               previous = true;
           }
           
           
           String other = item.other;
           if (other != null ) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "oth", 0, 3);
               out.writeQuotedField( other, this.keySeparator);
               previous = true;
           }
           String link = item.link;
           if (link != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "lnk", 0, 3);
               out.writeQuotedField( link, this.keySeparator);
               previous = true;
           }
           
           String aut = item.author;
           if (aut != null) {
               if (previous ) {
                   out.write(this.valueSeparator);
               }

               out.write( "aut", 0, 3);
               out.writeQuotedField( aut, this.keySeparator);
               previous=true;
           }
           // Numeric fields are omitted when 0 and booleans when false, so pub and ack only ever
           // appear as true.
           long cre = item.creationDate;
           if ( cre != 0) {
           
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "cre", 0, 3);
               out.write(this.keySeparator);
               out.writeLong(cre);
               previous=true;
           }
           long mod = item.updateDate;
           if (mod != 0) {
           
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "mod", 0, 3);
               out.write(this.keySeparator);
               out.write(Long.toString(mod));
               previous=true;
           }
           long end = item.endTime;
           if (end != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "end", 0, 3);
               out.write(this.keySeparator);
        out.write(Long.toString(end));
               previous=true;
           }
           long start = item.eventTime;
           if (start != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "start", 0, 5);
               out.write(this.keySeparator);
        out.write(Long.toString(start));
               previous=true;
           }
           long state = item.state;
           if (state != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "state", 0, 5);
               out.write(this.keySeparator);
        out.write(Long.toString( state));
               previous=true;
           }
           int timeZone = item.tz;
           if (timeZone != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "tz", 0, 2);
               out.write(this.keySeparator);
        out.write(Integer.toString( timeZone));
               previous=true;
           }
           long neww = item.newTime;
           if (neww != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "neww", 0, 4);
               out.write(this.keySeparator);
        out.write(Long.toString(neww));
               previous=true;
           }
           long quality = item.qualityNumber;
           if (quality != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "qlt", 0, 3);
               out.write(this.keySeparator);
        out.write(Long.toString( quality));
               previous=true;
           }
           
           double alt = item.altitude;
           if (alt != 0) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "al", 0, 2);
               // Writes ':' and the number directly; the writer's separator field stays untouched
               // inside the loop.
               writeSeparated(Double.toString(alt), this.keySeparator);
              
               previous=true;
           }
           
           boolean pu = item.published;
           if (pu ) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "pub", 0, 3);
               writeSeparated(  pu ? "true" : "false", this.keySeparator);
              
               previous=true;
           }
           boolean ack = item.acknowledged;
           if (ack ) {
        	   
               if (previous ) {
                   out.write(this.valueSeparator);
               }
               out.write( "ack", 0, 3);
               writeSeparated(  ack ? "true" : "false", this.keySeparator);
              
               previous=true;
           }
                   
		}
		 // Closes the last object. The whole list then counts as one value, so the next token gets
		 // a ','.
		 if (n > 0) out.writeChar('}');
		 out.writeChar(']');
		 separator=valueSeparator;
	}
    /**
     * Writes entries in the map's own iteration order. Null values are skipped with their keys,
     * and so are values of types not listed, such as List or Character. Nested maps recurse and
     * String[] values become arrays.
     */
    public final void writeMap(Map<String,Object> map) throws IOException {
    	beginObject();
         for (String key : map.keySet()) {
        	Object val=map.get(key);
        	if (val!=null) {
        		if (val instanceof String) {
        			writeNamedString(key, (String)val);
				} else if (val instanceof Boolean) {
					writeName(key);
					writeBoolean((Boolean)val);
				} else if (val instanceof Integer) {
					writeName(key);
					writeNumber((Integer)val);
				}else if (val instanceof Long) {
					writeName(key);
					writeNumber((Long)val);
				}else if (val instanceof Double) {
					writeName(key);
					writeNumber((Double)val);
				}else if (val instanceof Float) {
					writeName(key);
					writeNumber((Float)val);
				} else if (val instanceof Map) {
					writeName(key);
					writeMap((Map)val);
				} else if (val instanceof String[]) {
					writeName(key);
					writeArray((String[])val);
				}
			}
       	
		}	
         endObject();          
	}

    /**
     * Null elements are left out rather than written as null, so the array can be shorter than the
     * input.
     */
    public final void writeArray(String[] array) throws IOException{
    	 beginArray();
         for (int i = 0; i < array.length; i++) {
			if (array[i]!=null) {
				this.writeString(array[i]);
			}
		}
         endArray();  
    }
     
    /**
     * Encodes the given string value to JSON
     */
    public JsonWriter writeLimitedString(String value,int limit) throws IOException {
        if(value==null) {
            writeNull();
            return this;
        }
        out.writeQuotedString(value,separator,limit);

        separator = valueSeparator;
        return this;
    }
    
    /**
     * Ends the current object.
     */
    public JsonWriter endObject() throws IOException {
    	separator = noSeparator;
    	closeScope(JsonScope.EMPTY_OBJECT, JsonScope.NONEMPTY_OBJECT, "}");
    	separator = valueSeparator;
        return this;
    }
    
    /**
     * Writes the JSON object's {@code name}, preceded by the pending separator
     * and quoted unless the writer is lenient. The value that follows is
     * separated from it by ":".
     *
     * @param name the name of the forthcoming value; may not be null.
     */
    public JsonWriter writeName(String name) throws IOException {
        // The name is written as given, with no escaping, so it must contain nothing that needs
        // escaping.
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        if (separator!=null) {
        	out.writeChar(separator[0]);
		}
        if (!lenient) {
    		out.writeChar('"');
		}
       
        out.write(name, 0, name.length());
        if (!lenient) {
    		out.writeChar('"');
		}
        separator = keySeparator;
        return this;
    }
    
    /**
     * Writes a JSON {@code null}. In a JSON object, the name is marked as a
     * value.
     */
    public JsonWriter writeNull() throws IOException {
        writeSeparated("null",separator);
        separator = valueSeparator;
        return this;
    }
     

    public JsonWriter( BufferedTargetWriter out, boolean lenient) {
        if (out == null) {
            throw new NullPointerException("out == null");
        }
        this.out = out;

        this.lenient = lenient;
    }
}
