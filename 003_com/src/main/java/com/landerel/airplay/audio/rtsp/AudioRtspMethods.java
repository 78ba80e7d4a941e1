package com.landerel.airplay.audio.rtsp;

import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;

/**
 * The RTSP methods of an AirTunes session.
 */
public final class AudioRtspMethods {
  public static final HttpMethod OPTIONS = RtspMethods.OPTIONS;
  public static final HttpMethod ANNOUNCE = RtspMethods.ANNOUNCE;
  public static final HttpMethod SETUP = RtspMethods.SETUP;
  public static final HttpMethod RECORD = RtspMethods.RECORD;
  public static final HttpMethod FLUSH = new HttpMethod("FLUSH");
  public static final HttpMethod TEARDOWN = RtspMethods.TEARDOWN;
  public static final HttpMethod SET_PARAMETER = RtspMethods.SET_PARAMETER;
  public static final HttpMethod GET_PARAMETER = RtspMethods.GET_PARAMETER;
  public static final HttpMethod POST = HttpMethod.POST;
  public static final HttpMethod GET = HttpMethod.GET;

  private AudioRtspMethods() {
  }
}
