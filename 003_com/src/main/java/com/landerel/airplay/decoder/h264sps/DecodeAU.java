package com.landerel.airplay.decoder.h264sps;

/**
 * Reads frame_num from the slice header of one H.264 access unit (start code, NAL header, slice
 * header). The field is log2_max_frame_num bits long, taken from the last parsed SPS through
 * setOffset.
 */
public class DecodeAU {
  private static int sFrameNumBits = 4;

  private final byte[] au;

  public DecodeAU(byte[] au) {
    this.au = au;
  }

  public static void setOffset(int log2MaxFrameNum) {
    sFrameNumBits = log2MaxFrameNum;
  }

  /** frame_num of a slice NAL unit (types 1 and 5), or -1 for any other unit. */
  public int getFrameNum() {
    if (au == null || au.length < 5) {
      return -1;
    }
    int start = 0;
    while (start + 3 < au.length && !(au[start] == 0 && au[start + 1] == 0
        && (au[start + 2] == 1 || (au[start + 2] == 0 && au[start + 3] == 1)))) {
      start++;
    }
    start += au[start + 2] == 1 ? 3 : 4;
    if (start >= au.length) {
      return -1;
    }
    int nalType = au[start] & 0x1F;
    if (nalType != 1 && nalType != 5) {
      return -1;
    }
    DecodeSPS.BitReader reader = new DecodeSPS.BitReader(au, start + 1);
    reader.readUE(); // first_mb_in_slice
    reader.readUE(); // slice_type
    reader.readUE(); // pic_parameter_set_id
    return reader.readBits(sFrameNumBits);
  }
}
