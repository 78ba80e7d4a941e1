package com.landerel.airplay.decoder.bplist;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Apple's binary property list format ("bplist00"): a header, the objects, a table of
 * object offsets and a 32-byte trailer that tells the sizes, the object count and the top
 * object.
 */
public class BinaryPlist {
  private static final int TRAILER_LENGTH = 32;

  private final byte[] bytes;
  private int offsetSize;
  private int refSize;
  private int offsetTable;
  private int objectCount;

  private BinaryPlist(byte[] bytes) {
    this.bytes = bytes;
  }

  /** Decodes the list and gives its top object. */
  public static BPItem decode(byte[] bytes) throws IOException {
    if (bytes == null || bytes.length < 8 + TRAILER_LENGTH
        || !"bplist00".equals(new String(bytes, 0, 8, Charset.forName("US-ASCII")))) {
      throw new IOException("not a binary plist");
    }
    BinaryPlist plist = new BinaryPlist(bytes);
    int trailer = bytes.length - TRAILER_LENGTH;
    plist.offsetSize = bytes[trailer + 6] & 0xFF;
    plist.refSize = bytes[trailer + 7] & 0xFF;
    plist.objectCount = (int) plist.readUnsigned(trailer + 8, 8);
    int top = (int) plist.readUnsigned(trailer + 16, 8);
    plist.offsetTable = (int) plist.readUnsigned(trailer + 24, 8);
    return plist.readObject(top, 0);
  }

  private BPItem readObject(int ref, int depth) throws IOException {
    if (ref < 0 || ref >= objectCount || depth > 64) {
      throw new IOException("bad object reference " + ref);
    }
    int pos = (int) readUnsigned(offsetTable + ref * offsetSize, offsetSize);
    int marker = byteAt(pos) & 0xFF;
    int kind = marker >> 4;
    int info = marker & 0x0F;
    switch (kind) {
      case 0x0:
        if (info == 0x8) {
          return new BPItem(Boolean.FALSE);
        } else if (info == 0x9) {
          return new BPItem(Boolean.TRUE);
        }
        return new BPItem(null);
      case 0x1: {
        int n = 1 << info;
        long v = readUnsigned(pos + 1, n);
        // 1, 2 and 4 byte integers are unsigned, 8 byte ones are signed
        return new BPItem(Long.valueOf(v));
      }
      case 0x2: {
        int n = 1 << info;
        long raw = readUnsigned(pos + 1, n);
        double d = n == 4 ? Float.intBitsToFloat((int) raw) : Double.longBitsToDouble(raw);
        return new BPItem(Double.valueOf(d));
      }
      case 0x3:
        return new BPItem(Double.valueOf(Double.longBitsToDouble(readUnsigned(pos + 1, 8))));
      case 0x4: {
        int[] len = readLength(pos, info);
        byte[] data = new byte[len[0]];
        copy(len[1], data);
        return new BPData(data);
      }
      case 0x5: {
        int[] len = readLength(pos, info);
        byte[] data = new byte[len[0]];
        copy(len[1], data);
        return new BPItem(new String(data, Charset.forName("US-ASCII")));
      }
      case 0x6: {
        int[] len = readLength(pos, info);
        byte[] data = new byte[len[0] * 2];
        copy(len[1], data);
        return new BPItem(new String(data, Charset.forName("UTF-16BE")));
      }
      case 0x8:
        return new BPItem(Long.valueOf(readUnsigned(pos + 1, info + 1)));
      case 0xA: {
        int[] len = readLength(pos, info);
        List<BPItem> items = new ArrayList<BPItem>(len[0]);
        for (int i = 0; i < len[0]; i++) {
          items.add(readObject((int) readUnsigned(len[1] + i * refSize, refSize), depth + 1));
        }
        return new BPItem(items);
      }
      case 0xD: {
        int[] len = readLength(pos, info);
        BPDict dict = new BPDict();
        int values = len[1] + len[0] * refSize;
        for (int i = 0; i < len[0]; i++) {
          BPItem key = readObject((int) readUnsigned(len[1] + i * refSize, refSize), depth + 1);
          BPItem value = readObject((int) readUnsigned(values + i * refSize, refSize), depth + 1);
          dict.put(String.valueOf(key.getValue()), value);
        }
        return dict;
      }
      default:
        throw new IOException("unknown object marker 0x" + Integer.toHexString(marker));
    }
  }

  /** The count of an object and where its content starts: {count, start}. */
  private int[] readLength(int pos, int info) throws IOException {
    if (info != 0x0F) {
      return new int[] {info, pos + 1};
    }
    int intMarker = byteAt(pos + 1) & 0xFF;
    if ((intMarker >> 4) != 0x1) {
      throw new IOException("bad length marker");
    }
    int n = 1 << (intMarker & 0x0F);
    long count = readUnsigned(pos + 2, n);
    if (count < 0 || count > bytes.length) {
      throw new IOException("bad object length " + count);
    }
    return new int[] {(int) count, pos + 2 + n};
  }

  private byte byteAt(int pos) throws IOException {
    if (pos < 0 || pos >= bytes.length) {
      throw new IOException("offset out of range " + pos);
    }
    return bytes[pos];
  }

  private void copy(int pos, byte[] out) throws IOException {
    if (pos < 0 || pos + out.length > bytes.length) {
      throw new IOException("object runs past the end");
    }
    System.arraycopy(bytes, pos, out, 0, out.length);
  }

  private long readUnsigned(int pos, int n) throws IOException {
    long v = 0;
    for (int i = 0; i < n; i++) {
      v = (v << 8) | (byteAt(pos + i) & 0xFF);
    }
    return v;
  }
}
