/*
 * Loads a text resource as UTF-8 and answers key lookups on it. Lines are separated by CRLF, and
 * each is read as key:value. Every lookup trims the whole text, splits it into lines again and
 * returns what follows the first line starting with the key plus a colon. String and int arrays
 * come from splitting that value on commas, and ints parse as decimal or 0x hex, falling back to
 * 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResource {
   private StringBuffer text;

   public TextResource(String path) {
      if (path != null) {
         String content = null;
         if (this.text != null) {
            this.text.delete(0, this.text.length());
            System.gc();
         }

         // If readText yields null, append adds the four characters null, which match no key, so
         // lookups find nothing.
         this.text = new StringBuffer();

         try {
            content = this.readText(path);
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.text.append(content);
      }
   }

   public final String getString(String key) {
      String value;
      // The value is returned untrimmed, so "Num: 5" yields " 5".
      if ((value = findValue(this.text.toString().trim(), key)) == null) {
         return null;
      } else {
         return value;
      }
   }

   /**
    * A missing key gives 0, as does a value parseIntSafe can't read.
    */
   public final int getInt(String key) {
      String value;
      if ((value = findValue(this.text.toString().trim(), key)) == null) {
         return 0;
      } else {
         return parseIntSafe(value);
      }
   }

   /**
    * Returns null when the key is missing or its value is empty; pieces parse as in getInt, so
    * "1,x,3" gives {1, 0, 3}.
    */
   public final int[] getIntArray(String key) {
      if (this.getString(key) == null || this.getString(key).equals("")) {
         return null;
      }

      String[] parts;
      int[] values = new int[(parts = this.getStringArray(key)).length];

      for(int i = 0; i < parts.length; ++i) {
         values[i] = parseIntSafe(parts[i]);
      }

      return values;
   }

   /**
    * Returns null for a missing key, and also when the value has no non-empty piece.
    */
   public final String[] getStringArray(String key) {
      String value;
      if ((value = findValue(this.text.toString().trim(), key)) == null) {
         return null;
      } else {
         return splitComma(value);
      }
   }

   /**
    * A decoding failure is printed and yields null.
    */
   private final String readText(String path) throws IOException {
      if (path != null && !path.equals("")) {
         String content = null;
         byte[] data;
         if ((data = this.readBytes(path)) == null) {
            return null;
         } else if (data.length > 3 && data[0] == -17 && data[1] == -69 && data[2] == -65) {
            try {
               // The byte order mark is skipped, or it would start the first line's key.
               content = new String(data, 3, data.length - 3, "UTF-8");
            } catch (Exception e) {
               e.printStackTrace();
            }

            return content;
         } else {
            try {
               content = new String(data, "UTF-8");
            } catch (Exception e) {
               e.printStackTrace();
            }

            return content;
         }
      } else {
         return null;
      }
   }

   private final byte[] readBytes(String path) throws IOException {
      if (path != null && !path.equals("")) {
         byte[] data = null;
         InputStream in = null;

         try {
            in = this.getClass().getResourceAsStream(path);
            int available = 0;
            if ((available = in.available()) <= 0) {
               // size unknown: read in chunks
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               byte[] chunk = new byte[4096];
               int read = 0;

               while((read = in.read(chunk)) != -1) {
                  buffer.write(chunk, 0, read);
               }

               data = buffer.toByteArray();
            } else {
               data = new byte[available];
               new DataInputStream(in).readFully(data);
            }
         } catch (IOException e) {
         } finally {
            // The stream is closed on every path, including after a read error.
            try {
               if (in != null) {
                  in.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

         }

         return data;
      } else {
         return null;
      }
   }

   private static String findValue(String content, String key) {
      if (content != null && key != null && !content.equals("") && !key.equals("")) {
         // Only CRLF separates lines, so a file using bare LF is one long line and only its first
         // key can be found.
         String[] lines = splitText(content, "\r\n");

         for(int i = 0; lines != null && i < lines.length; ++i) {
            // The colon is part of the match, so key 1 finds "1:..." but not "10:...", and the
            // first matching line wins.
            if (lines[i] != null && !lines[i].equals("") && lines[i].startsWith(new StringBuffer().append(key).append(":").toString())) {
               return lines[i].substring(new StringBuffer().append(key).append(":").toString().length());
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private static String[] splitComma(String value) {
      return value != null ? splitText(value, ",") : null;
   }

   /**
    * Returns null for null or empty input, or when every piece is empty.
    */
   public static int[] splitToInts(String value, String separator) {
      if (value != null && !value.equals("")) {
         String[] parts = null;
         int[] values = null;
         if ((parts = splitText(value, separator)) != null) {
            values = new int[parts.length];

            for(int i = 0; i < parts.length; ++i) {
               values[i] = parseIntSafe(parts[i]);
            }
         }

         return values;
      } else {
         return null;
      }
   }

   /**
    * e.g. "0x1F" gives 31; text that Integer.parseInt rejects prints a trace and gives 0, as do
    * null and empty.
    */
   private static final int parseIntSafe(String value) {
      if (value != null && !value.equals("")) {
         int result = 0;

         try {
            if (!value.startsWith("0x") && !value.startsWith("0X")) {
               result = Integer.parseInt(value);
            } else {
               result = Integer.parseInt(value.substring(2), 16);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return result;
      } else {
         return 0;
      }
   }

   /**
    * Empty pieces are dropped and the array grows by one per piece; e.g. "a,,b," gives {"a", "b"},
    * and input with no non-empty piece gives null, not an empty array.
    */
   public static final String[] splitText(String value, String separator) {
      if (value != null && separator != null) {
         int index;
         String[] parts = null;
         for(int start = 0; start < value.length(); start = index + separator.length()) {
            if ((index = value.indexOf(separator, start)) != -1) {
               if (!value.substring(start, index).equals("")) {
                  if (parts == null) {
                     parts = new String[1];
                  } else {
                     String[] grown;
                     System.arraycopy(parts, 0, grown = new String[parts.length + 1], 0, parts.length);
                     parts = grown;
                  }

                  parts[parts.length - 1] = value.substring(start, index);
               }
            } else {
               if (!value.substring(start).equals("")) {
                  if (parts == null) {
                     parts = new String[1];
                  } else {
                     String[] grown;
                     System.arraycopy(parts, 0, grown = new String[parts.length + 1], 0, parts.length);
                     parts = grown;
                  }

                  parts[parts.length - 1] = value.substring(start);
               }
               break;
            }
         }

         return parts;
      } else {
         return null;
      }
   }

   /**
    * Later lookups on the emptied buffer find nothing.
    */
   public final void clear() {
      this.text.delete(0, this.text.length());
   }
}
