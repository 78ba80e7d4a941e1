package com.telledex.simpleplayer.landerel.api;

/**
 * Outer wrapper: data, then videoinfo, lead to the stream URLs.
 */
class XingxiuInfo {
  XingxiuData data;
}
