package com.telledex.simpleplayer.landerel.api;

/**
 * Hands a reply body over as the raw JSON string; the callers parse it themselves.
 */
class BangumiConvert extends com.landerel.htmlvideoapi.BangumiConvert {
}
