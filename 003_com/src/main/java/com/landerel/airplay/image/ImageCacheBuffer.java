package com.landerel.airplay.image;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of one pushed image (or cover, or chunked plist body) together with the
 * asset key the sender gave it.
 */
public class ImageCacheBuffer extends ByteArrayOutputStream {
  public String mAssetKey;

  public ImageCacheBuffer(int size, String assetKey) {
    super(size > 0 ? size : 32);
    mAssetKey = assetKey;
  }

  public String getAssetKey() {
    return mAssetKey;
  }

  public void setAssetKey(String assetKey) {
    mAssetKey = assetKey;
  }
}
