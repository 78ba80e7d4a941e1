package com.landerel.airplay.decoder.h264sps;

/**
 * Parses an H.264 sequence parameter set NAL unit (from its NAL header byte on, without start
 * code) as laid down in ITU-T H.264 7.3.2.1.
 */
public class DecodeSPS {
  private final BitReader reader;

  public DecodeSPS(byte[] nal) {
    reader = new BitReader(nal, 1);
  }

  public SequenceParameterSet ff_h264_decode_seq_parameter_set() {
    SequenceParameterSet sps = new SequenceParameterSet();
    sps.profile_idc = reader.readBits(8);
    reader.readBits(8); // constraint flags
    sps.level_idc = reader.readBits(8);
    sps.sps_id = reader.readUE();
    int p = sps.profile_idc;
    if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86
        || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135) {
      sps.chroma_format_idc = reader.readUE();
      if (sps.chroma_format_idc == 3) {
        reader.readBits(1); // separate_colour_plane_flag
      }
      reader.readUE(); // bit_depth_luma_minus8
      reader.readUE(); // bit_depth_chroma_minus8
      reader.readBits(1); // qpprime_y_zero_transform_bypass_flag
      if (reader.readBits(1) == 1) { // seq_scaling_matrix_present_flag
        int lists = sps.chroma_format_idc != 3 ? 8 : 12;
        for (int i = 0; i < lists; i++) {
          if (reader.readBits(1) == 1) {
            skipScalingList(i < 6 ? 16 : 64);
          }
        }
      }
    }
    sps.log2_max_frame_num = reader.readUE() + 4;
    sps.poc_type = reader.readUE();
    if (sps.poc_type == 0) {
      reader.readUE(); // log2_max_pic_order_cnt_lsb_minus4
    } else if (sps.poc_type == 1) {
      reader.readBits(1); // delta_pic_order_always_zero_flag
      reader.readSE(); // offset_for_non_ref_pic
      reader.readSE(); // offset_for_top_to_bottom_field
      int cycle = reader.readUE();
      for (int i = 0; i < cycle; i++) {
        reader.readSE();
      }
    }
    sps.ref_frame_count = reader.readUE();
    reader.readBits(1); // gaps_in_frame_num_value_allowed_flag
    sps.mb_width = reader.readUE() + 1;
    int mapUnits = reader.readUE() + 1;
    sps.frame_mbs_only_flag = reader.readBits(1);
    sps.mb_height = mapUnits * (2 - sps.frame_mbs_only_flag);
    if (sps.frame_mbs_only_flag == 0) {
      reader.readBits(1); // mb_adaptive_frame_field_flag
    }
    reader.readBits(1); // direct_8x8_inference_flag
    if (reader.readBits(1) == 1) { // frame_cropping_flag
      sps.crop_left = reader.readUE();
      sps.crop_right = reader.readUE();
      sps.crop_top = reader.readUE();
      sps.crop_bottom = reader.readUE();
    }
    return sps;
  }

  private void skipScalingList(int size) {
    int last = 8;
    int next = 8;
    for (int j = 0; j < size; j++) {
      if (next != 0) {
        next = (last + reader.readSE() + 256) % 256;
      }
      last = next == 0 ? last : next;
    }
  }

  /**
   * Reads bits most significant first, skipping the emulation prevention byte of each
   * 00 00 03 sequence. Reads past the end give zero bits.
   */
  static class BitReader {
    private final byte[] data;
    private int pos;
    private int bit;
    private int zeros;

    BitReader(byte[] data, int start) {
      this.data = data;
      this.pos = start;
    }

    private int nextBit() {
      if (pos >= data.length) {
        return 0;
      }
      if (bit == 0) {
        if (zeros >= 2 && (data[pos] & 0xFF) == 3) {
          pos++;
          zeros = 0;
          if (pos >= data.length) {
            return 0;
          }
        }
        zeros = data[pos] == 0 ? zeros + 1 : 0;
      }
      int b = (data[pos] >> (7 - bit)) & 1;
      if (++bit == 8) {
        bit = 0;
        pos++;
      }
      return b;
    }

    int readBits(int n) {
      int v = 0;
      for (int i = 0; i < n; i++) {
        v = (v << 1) | nextBit();
      }
      return v;
    }

    int readUE() {
      int leading = 0;
      while (nextBit() == 0 && leading < 32) {
        leading++;
      }
      if (leading == 0) {
        return 0;
      }
      return (int) ((1L << leading) - 1 + readBits(leading));
    }

    int readSE() {
      int k = readUE();
      return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
    }
  }
}
