package com.telledex.simpleplayer.landerel.api;

/**
 * Wraps a XingxiuVideoInfo in its single videoinfo field.
 */
class XingxiuData {
  XingxiuVideoInfo videoinfo;
}
