package com.telledex.simpleplayer.landerel.api;

/**
 * Wraps a TaijuVideoTv in its single tv field.
 */
class TaijuVideoData {
  TaijuVideoTv tv;
}
