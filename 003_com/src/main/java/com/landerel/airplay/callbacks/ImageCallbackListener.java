package com.landerel.airplay.callbacks;

import com.landerel.airplay.image.ImageCacheBuffer;

public interface ImageCallbackListener {

  void imageLoading();

  void imageStore(ImageCacheBuffer imagecache);

  void imageShow(String key);

  void imageStop();

  void slideshowStart(int duration, String theme);

  void slideStore(ImageCacheBuffer imagecache);

  void slideShow(String key);

  void slideStop();
}
