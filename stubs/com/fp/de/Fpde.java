/*
 * Stand-in for com.fp.de.Fpde, the device's FairPlay module (Java face of the native libfpde),
 * which is not served. It answers the pairing and FairPlay steps with messages of the right size
 * but holds no FairPlay keys, so it cannot give the AES key of a stream: fpDecrypt answers null.
 */
package com.fp.de;

import java.security.SecureRandom;
import java.util.Arrays;

public class Fpde {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static byte[] sPublicKey;

  /** Prepares the module with its work directory; true when it is ready. */
  public static synchronized boolean Init(String dir) {
    if (sPublicKey == null) {
      sPublicKey = new byte[32];
      RANDOM.nextBytes(sPublicKey);
    }
    return true;
  }

  /** The public key published as "pk" in the mDNS records, in hex. */
  public static synchronized String fpMdnsPk() {
    StringBuilder sb = new StringBuilder();
    for (byte b : sPublicKey) {
      sb.append(String.format("%02x", b & 0xFF));
    }
    return sb.toString();
  }

  /** Answer to /pair-setup: the 32-byte public key. */
  public static synchronized byte[] pairSetup(byte[] request) {
    return Arrays.copyOf(sPublicKey, 32);
  }

  /** Answer to /pair-verify: step 1 (first byte 1) gets a 32-byte key and a 64-byte signature, step 2 nothing. */
  public static byte[] pairVerify(byte[] request) {
    if (request != null && request.length > 0 && request[0] == 1) {
      byte[] answer = new byte[96];
      RANDOM.nextBytes(answer);
      return answer;
    }
    return new byte[0];
  }

  /** Answer to /fp-setup: 142 bytes to the 16-byte step 1, 32 bytes to the 164-byte step 3. */
  public static byte[] fpSetup(byte[] request) {
    if (request == null || request.length < 7) {
      return null;
    }
    if (request[6] == 1) {
      return new byte[142];
    } else if (request[6] == 3) {
      return new byte[32];
    }
    return null;
  }

  /** The AES key inside a FairPlay key blob; not to be had without the device module. */
  public static byte[] fpDecrypt(byte[] fpKey) {
    return null;
  }
}
