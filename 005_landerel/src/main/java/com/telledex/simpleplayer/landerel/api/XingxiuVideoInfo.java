package com.telledex.simpleplayer.landerel.api;

import java.util.List;

/**
 * Holds one stream URL plus a list of StreamInfo entries.
 */
class XingxiuVideoInfo {
  String streamurl;
  List<StreamInfo> zl;
}
