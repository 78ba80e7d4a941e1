package com.landerel.htmlvideoapi;

/**
 * Hands an XML reply body over as the raw string; the callers parse it themselves.
 */
class LandeRelXMLConvert extends BangumiConvert {
}
