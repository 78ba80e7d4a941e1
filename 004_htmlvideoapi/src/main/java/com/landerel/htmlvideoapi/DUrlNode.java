package com.landerel.htmlvideoapi;

/**
 * One durl entry of a video XML: a segment url and its 0-based order (Integer.MIN_VALUE for a
 * video that comes as one piece).
 */
class DUrlNode {
    String url;
    int order;
}
