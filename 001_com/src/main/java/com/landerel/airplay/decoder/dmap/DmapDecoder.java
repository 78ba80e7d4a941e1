/*
 * Parses a flat stream of DMAP items into track metadata, which the getters then return. The
 * constructor decodes the whole input at once. Each item is a 4-byte big-endian content code, a
 * 4-byte big-endian length and then a payload. Five codes fill title, artist, album, composer and
 * genre. Other known codes are read and their values dropped, and unknown codes are skipped by
 * their length. Decoding stops at the end of the input or at the first read that runs past it.
 */
package com.landerel.airplay.decoder.dmap;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public class DmapDecoder {

  private static final String TAG = "DmapDecoder";
  /**
   * Each stays null until its item appears; a zero-length item also leaves it null.
   */
  String title;
  String artist;
  String album;
  String composer;
  String genre;

  /**
   * Every reader helper consumes this one stream, so decoding order follows the byte order
   * exactly.
   */
  ByteArrayInputStream source;

  public String getTitle() {
    return title;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getComposer() {
    return composer;
  }

  public String getGenre() {
    return genre;
  }

  public DmapDecoder(ByteArrayInputStream input) {
    this.source = input;
    // Decoding runs here, so the getters give final values as soon as construction returns.
    decode(input);
  }

  // Content codes are four ASCII characters packed into a big-endian int.
  private void decode(ByteArrayInputStream input) {
    Log.i(TAG, "Decode Dmap Info");
    int contentCode = 0;
    int contentLength = 0;
    try {
      while (input.available() > 0) {
        contentCode = readInt();
        contentLength = readInt();
        // The container's length is not skipped, so the items nested inside it are read next as if
        // they were top-level items.
        if (contentCode == 0x6d6c6974) {
          continue;
        } else if (contentCode == 0x6d696e6d) {
          this.title = readString(contentLength);
        } else if (contentCode == 0x61736172) {
          this.artist = readString(contentLength);
        } else if (contentCode == 0x6173616c) {
          this.album = readString(contentLength);
        } else if (contentCode == 0x61736370) {
          this.composer = readString(contentLength);
        } else if (contentCode == 0x6173676e) {
          this.genre = readString(contentLength);
        } else if (contentCode == 0x6173746d) {
          // The value is discarded; the read only moves the stream past the payload.
          this.readInt(contentLength);
        } else if (contentCode == 0x63617073) {
          this.readByte(contentLength);
        } else if (contentCode == 0x6173646b) {
          this.readByte(contentLength);
        } else if (contentCode == 0x61736463) {
          this.readString(contentLength);
        } else if (contentCode == 0x6173646e) {
          this.readShort(contentLength);
        } else if (contentCode == 0x61737463) {
          this.readShort(contentLength);
        } else if (contentCode == 0x6173746e) {
          this.readShort(contentLength);
        } else {
          Log.e(TAG, "Unknown contentCode: " + contentCode + "  Length: " + contentLength);
          // Skipping exactly contentLength bytes keeps the next read aligned on an item header.
          this.source.skip(contentLength);
        }
      }
    } catch (IOException e) {
      // An item cut short ends decoding here, and fields set before it keep their values.
      Log.e(TAG, "IOException  " + e.toString());
    }
  }

  public int read() throws IOException {
    // ByteArrayInputStream returns -1 at the end, which becomes EOFException so that a truncated
    // item aborts the loop.
    int c = source.read();
    if (c < 0)
      throw new EOFException();
    return c;
  }

  private int readInt() throws IOException {
    // Big-endian: bytes 00 00 01 02 give (1 << 8) | 2 = 258.
    return read() << 24 | read() << 16 | read() << 8 | read();
  }

  private String readString(int length) throws IOException {
    if (length == 0) {
      return null;
    }
    byte[] data = new byte[length];
    this.source.read(data, 0, data.length);
    return new String(data, "UTF-8");
  }

  private int readByte(int length) throws IOException {
    // Skips the leading bytes and returns only the last one; a length of 1 skips nothing.
    this.source.skip(length - 1);
    return read();
  }

  private int readShort(int length) throws IOException {
    // Skips all but the final two bytes and returns them big-endian.
    this.source.skip(length - 2);
    return read() << 8 | read();
  }

  private int readInt(int length) throws IOException {
    this.source.skip(length - 4);
    return read() << 24 | read() << 16 | read() << 8 | read();
  }
}
