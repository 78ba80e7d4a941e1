package com.landerel.airplay.mirror;

import android.util.Log;

import com.fp.de.Fpde;
import com.landerel.airplay.utils.AirplayUtils;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * The pairing and FairPlay steps that give the keys of the mirror and audio streams. The
 * cryptography is the device's FairPlay module (Fpde); this class carries its messages over HTTP.
 */
public class MirrorKeyDecryptor {
  private static final String TAG = "MirrorKeyDecryptor";

  public static void pairSetupReceived(ChannelHandlerContext ctx, HttpRequest request) {
    Log.i(TAG, "==>pairSetupReceived");
    writeBytes(ctx, Fpde.pairSetup(content(request)));
  }

  public static void pairVerifyReceived(ChannelHandlerContext ctx, HttpRequest request) {
    Log.i(TAG, "==>pairVerifyReceived");
    writeBytes(ctx, Fpde.pairVerify(content(request)));
  }

  public static void fpSetupReceived(ChannelHandlerContext ctx, HttpRequest request) {
    Log.i(TAG, "==>fpSetupReceived");
    writeBytes(ctx, Fpde.fpSetup(content(request)));
  }

  /** The AES key hidden in a FairPlay key blob (72 bytes), or null when it cannot be had. */
  public static byte[] decryptKey(byte[] fpKey) {
    if (fpKey == null) {
      return null;
    }
    return Fpde.fpDecrypt(fpKey);
  }

  private static byte[] content(HttpRequest request) {
    byte[] bytes = new byte[request.getContent().readableBytes()];
    request.getContent().readBytes(bytes);
    return bytes;
  }

  private static void writeBytes(ChannelHandlerContext ctx, byte[] body) {
    HttpResponse response;
    if (body == null) {
      response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
      body = new byte[0];
    } else {
      response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
      response.headers().set("Content-Type", "application/octet-stream");
    }
    response.headers().set("Date", AirplayUtils.getDate());
    response.headers().set("Content-Length", String.valueOf(body.length));
    response.setContent(ChannelBuffers.wrappedBuffer(body));
    ctx.getChannel().write(response);
  }
}
