package com.landerel.airplay.decoder.h264sps;

/**
 * The fields of an H.264 sequence parameter set that the mirror code reads. mb_width and
 * mb_height count 16x16 macroblocks of the frame; the crop values are as coded (in 2-pixel units
 * for 4:2:0 frames).
 */
public class SequenceParameterSet {
  public int profile_idc;
  public int level_idc;
  public int sps_id;
  public int chroma_format_idc = 1;
  public int log2_max_frame_num;
  public int poc_type;
  public int ref_frame_count;
  public int mb_width;
  public int mb_height;
  public int frame_mbs_only_flag;
  public long crop_left;
  public long crop_right;
  public long crop_top;
  public long crop_bottom;
}
