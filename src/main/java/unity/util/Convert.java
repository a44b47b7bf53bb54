/*
 * Converts between Java numbers or strings and byte arrays. Numbers use big-endian order, most
 * significant byte first, so toByte(int) and toInt reverse each other, as do the short and long
 * pairs; strings use the platform default charset.
 */
package unity.util;

import java.math.BigDecimal;

public class Convert {

  public static final byte[] toByte(short sh) {
    byte[] ba = new byte[2];
    for (byte b = 0; b <= 1; b++) {
      ba[b] = (byte) (sh >>> ((1 - b) * 8));
    }
    return (ba);
  }

  /**
   * Byte b takes the bits from (3-b)*8 upward, e.g. 300 gives {0, 0, 1, 44}.
   */
  public static final byte[] toByte(int i) {
    byte[] ba = new byte[4];
    for (byte b = 0; b <= 3; b++) {
      ba[b] = (byte) ((i) >>> ((3 - b) * 8));
    }
    return (ba);
  }

  public static final byte[] toByte(long l) {
    byte[] ba = new byte[8];
    ba[0] = (byte) (l >>> 56);
    ba[1] = (byte) (l >>> 48);
    ba[2] = (byte) (l >>> 40);
    ba[3] = (byte) (l >>> 32);

    ba[4] = (byte) (l >>> 24);
    ba[5] = (byte) (l >>> 16);
    ba[6] = (byte) (l >>> 8);
    ba[7] = (byte) (l >>> 0);
    return (ba);
  }

  public static final byte[] toByte(String s) {
    return (s.getBytes());
  }

  public static final long toLong(byte[] ba) {
    return ((ba[0] & 0xFFL)<<56) |
        ((ba[1] & 0xFFL)<<48) |
        ((ba[2] & 0xFFL)<<40) |
        ((ba[3] & 0xFFL)<<32) |
        ((ba[4] & 0xFFL)<<24) |
        ((ba[5] & 0xFFL)<<16) |
        ((ba[6] & 0xFFL)<<8 ) |
        ((ba[7] & 0xFFL)<<0 );
  }

  /**
   * Builds the value from four bytes, most significant first, e.g. {0, 0, 1, 44} gives 300. Each
   * negative byte is rewritten in the caller's array with its high bit cleared before 0x80 is put
   * back in the local value, so ba no longer holds the original bytes afterwards.
   */
  public static final int toInt(byte[] ba) {
    int value = 0;
    for (byte b = 0; b <= 3; b++) {
      int unsignedByte;
      if (ba[b] < 0) {
        ba[b] = (byte) (ba[b] & 0x7F);
        unsignedByte = ba[b] |  0x80;
      } else {
      unsignedByte=ba[b];
      }
      value|=unsignedByte;
      if (b<3) value <<= 8;
    }
    return (value);
  }

  public static final short toShort(byte[] ba) {
    short value = 0;
    for (byte b = 0; b <= 1; b++) {
      short unsignedByte;
      if (ba[b] < 0) {
        ba[b] = (byte) (ba[b] & 0x7F);
        unsignedByte = (short) (ba[b] |  0x80);
      } else {
        unsignedByte = ba[b];
      }
      value|=unsignedByte;
      if (b<1) value <<= 8;
    }
    return (value);
  }

  public static final String toString(byte[] ba, int len) {
    return(new String(ba, 0, len));
  }

  public static final BigDecimal toBigDecimal(byte[] ba, int len) {
    return(new BigDecimal(new String(ba, 0, len)));
  }

}
