/*
 * Saves and restores int arrays, int matrices and goods records as length-prefixed blocks on a
 * data stream. Each write method encodes the value into a byte array, then writes its byte length
 * and the bytes, or a single 0 for null. Each read method reads that length; for 0 it returns null
 * or adds nothing, and otherwise it decodes the block. Reads must follow the same order as the
 * writes. Errors are printed and swallowed, leaving null or a partly built result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StreamUtil {
   /**
    * The layout is the row count, then each row's length followed by its ints; e.g. {{1,2},{3}}
    * becomes 2, 2, 1, 2, 1, 3 as 4-byte ints, 24 bytes.
    */
   private static final byte[] matrixToBytes(int[][] matrix) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (matrix != null) {
         // An empty matrix still encodes as 4 bytes, so it round-trips as empty rather than as
         // null.
         int length = matrix.length;

         try {
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
               out.writeInt(matrix[i].length);

               for(int j = 0; j < matrix[i].length; ++j) {
                  out.writeInt(matrix[i][j]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytes.toByteArray();
      } else {
         return null;
      }
   }

   /**
    * Mirrors matrixToBytes field for field.
    */
   private static final int[][] bytesToMatrix(byte[] data) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      int[][] matrix = null;

      try {
         int length;
         // On truncated data, the catch leaves unread rows null and returns what was built.
         matrix = new int[length = in.readInt()][];

         for(int i = 0; i < length; ++i) {
            int[] row = new int[in.readInt()];

            for(int j = 0; j < row.length; ++j) {
               row[j] = in.readInt();
            }

            matrix[i] = row;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return matrix;
   }

   /**
    * The layout is the element count, then each int: 4 + 4n bytes.
    */
   private static final byte[] intsToBytes(int[] values) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (values != null) {
         int length = values.length;

         try {
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
               out.writeInt(values[i]);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytes.toByteArray();
      } else {
         return null;
      }
   }

   private static final int[] bytesToInts(byte[] data) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      int[] values = null;

      try {
         values = new int[in.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return values;
   }

   /**
    * Each record is one byte of id, then a 4-byte owned count. writeByte keeps only the low 8 bits
    * of id, and readByte reads them back signed.
    */
   private static final byte[] recordsToBytes(Config[] records) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (records != null) {
         int length = records.length;

         try {
            out.writeInt(length);

            for(int i = 0; i < length; ++i) {
               out.writeByte(records[i].id);
               out.writeInt(records[i].owned);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return bytes.toByteArray();
      } else {
         return null;
      }
   }

   /**
    * Adds each (id, owned) pair straight to stock, in the order recordsToBytes wrote them.
    */
   private static final void loadRecords(byte[] data, int category, GoodsManager goods) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try {
         int remaining;
         // The count prefix, not the block length, bounds the loop.
         for(remaining = in.readInt(); remaining > 0; --remaining) {
            goods.addToStock(goods.getEntity(category, in.readByte()), in.readInt(), 0, 0, 0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final int[][] readMatrix(DataInputStream in) {
      try {
         int length;
         // 0 is what writeMatrix emits for null, so it maps back to null; a non-null encoding is
         // never 0 bytes long.
         if ((length = in.readInt()) != 0) {
            byte[] data = new byte[length];
            in.read(data);
            return bytesToMatrix(data);
         } else {
            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final int[] readInts(DataInputStream in) {
      try {
         int length;
         if ((length = in.readInt()) != 0) {
            byte[] data = new byte[length];
            in.read(data);
            return bytesToInts(data);
         } else {
            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Returns nothing, and a 0 prefix leaves goods unchanged.
    */
   public static final void readRecords(DataInputStream in, int category, GoodsManager goods) {
      try {
         int length;
         if ((length = in.readInt()) != 0) {
            byte[] data = new byte[length];
            in.read(data);
            loadRecords(data, category, goods);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The prefix lets readMatrix size its buffer before decoding.
    */
   public static final void writeMatrix(DataOutputStream out, int[][] matrix) {
      try {
         byte[] data;
         if ((data = matrixToBytes(matrix)) == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void writeInts(DataOutputStream out, int[] values) {
      try {
         byte[] data;
         if ((data = intsToBytes(values)) == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void writeRecords(DataOutputStream out, Config[] records) {
      try {
         byte[] data;
         if ((data = recordsToBytes(records)) == null) {
            out.writeInt(0);
         } else {
            out.writeInt(data.length);
            out.write(data);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
