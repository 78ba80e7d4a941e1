/*
 * Defines protobuf nano messages nested in one interface: PushOneMessage is an envelope that holds
 * a version number and at most one of the six other classes as its payload, and each of those
 * classes is a flat record of strings and integers. Every class follows the same cycle: the
 * constructor calls clear to set defaults, writeTo and computeSerializedSize test the same
 * conditions so the byte count matches what is written, and mergeFrom reads tags until the input
 * ends. Fields that hold their default value are not written, so a zero or empty field reads back
 * the same as an absent one.
 */
package com.iqiyi.impushservice.proto.nano;

/**
 * Serves only as a namespace; it declares no methods of its own and just groups the message
 * classes.
 */
public interface PushPacket {

  /**
   * Envelope message: version is field 1 and the payload is a oneof over fields 2 to 7, stored as
   * one Object plus a case number, so setting one payload drops any other.
   */
  public static final class PushOneMessage extends
      com.google.protobuf.nano.MessageNano {

    public int version;

    /**
     * Case number of the payload now held: 0 means none, otherwise it equals the field number (2
     * to 7) of the class stored in element_, and every getter and the serializer cast element_
     * based on this value.
     */
    private int elementCase_ = 0;
    /**
     * Holds the single payload object; null exactly when elementCase_ is 0, since the setters
     * reject null and clearElement resets both fields together.
     */
    private java.lang.Object element_;

    public int getElementCase() {
        return this.elementCase_;
    }

    /**
     * Resets both fields together so a getter can never cast a stale object under a zero case.
     */
    public PushOneMessage clearElement() {
      this.elementCase_ = 0;
      this.element_ = null;
      return this;
    }

    /**
     * Field number 2 for the PushConnect branch; the wire tag matched in mergeFrom is 2 << 3 | 2 =
     * 18, the 2 being the length-delimited wire type used for nested messages.
     */
    public static final int PUSHCONNECT_FIELD_NUMBER = 2;
    public boolean hasPushConnect() {
      return elementCase_ == 2;
    }
    /**
     * Returns null rather than throwing when another branch, or none, is set, so callers should
     * check hasPushConnect or getElementCase first.
     */
    public PushConnect getPushConnect() {
      if (elementCase_ == 2) {
        return (PushConnect) element_;
      }
      return null;
    }
    /**
     * Switches the oneof to this branch and discards any previous payload; null is refused so
     * element_ stays non-null whenever the case is nonzero. The object is stored by reference, so
     * later edits to value change what this message writes.
     */
    public PushOneMessage setPushConnect(PushConnect value) {
      if (value == null) {
        throw new NullPointerException();
      }
      elementCase_ = 2;
      element_ = value;
      return this;
    }

    /**
     * Field 3; its wire tag is 3 << 3 | 2 = 26.
     */
    public static final int PUSHCONNECTRESP_FIELD_NUMBER = 3;
    public boolean hasPushConnectResp() {
      return elementCase_ == 3;
    }
    public PushConnectResp getPushConnectResp() {
      if (elementCase_ == 3) {
        return (PushConnectResp) element_;
      }
      return null;
    }
    public PushOneMessage setPushConnectResp(PushConnectResp value) {
      if (value == null) {
        throw new NullPointerException();
      }
      elementCase_ = 3;
      element_ = value;
      return this;
    }

    /**
     * Field 4; its wire tag is 4 << 3 | 2 = 34.
     */
    public static final int PUSHMESSAGE_FIELD_NUMBER = 4;
    public boolean hasPushMessage() {
      return elementCase_ == 4;
    }
    public PushMessage getPushMessage() {
      if (elementCase_ == 4) {
        return (PushMessage) element_;
      }
      return null;
    }
    public PushOneMessage setPushMessage(PushMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      elementCase_ = 4;
      element_ = value;
      return this;
    }

    public static final int PUSHACK_FIELD_NUMBER = 5;
    public boolean hasPushACK() {
      return elementCase_ == 5;
    }
    public PushACK getPushACK() {
      if (elementCase_ == 5) {
        return (PushACK) element_;
      }
      return null;
    }
    public PushOneMessage setPushACK(PushACK value) {
      if (value == null) {
        throw new NullPointerException();
      }
      elementCase_ = 5;
      element_ = value;
      return this;
    }

    /**
     * Field 6; its wire tag is 6 << 3 | 2 = 50.
     */
    public static final int PUSHPING_FIELD_NUMBER = 6;
    public boolean hasPushPing() {
      return elementCase_ == 6;
    }
    public PushPing getPushPing() {
      if (elementCase_ == 6) {
        return (PushPing) element_;
      }
      return null;
    }
    public PushOneMessage setPushPing(PushPing value) {
      if (value == null) {
        throw new NullPointerException();
      }
      elementCase_ = 6;
      element_ = value;
      return this;
    }

    /**
     * Field 7 is the last branch; its tag 7 << 3 | 2 = 58 is the last case in mergeFrom.
     */
    public static final int PUSHPONG_FIELD_NUMBER = 7;
    public boolean hasPushPong() {
      return elementCase_ == 7;
    }
    public PushPong getPushPong() {
      if (elementCase_ == 7) {
        return (PushPong) element_;
      }
      return null;
    }
    public PushOneMessage setPushPong(PushPong value) {
      if (value == null) {
        throw new NullPointerException();
      }
      elementCase_ = 7;
      element_ = value;
      return this;
    }

    /**
     * Starts from defaults via clear, so a new message has version 0, no payload and an uncomputed
     * size.
     */
    public PushOneMessage() {
      clear();
    }

    public PushOneMessage clear() {
      version = 0;
      clearElement();
      // -1 marks the size cached by the MessageNano base class as not computed, so the next size
      // request runs computeSerializedSize again.
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // A version of 0 is omitted, so a reader sees 0 whether 0 was sent or nothing was.
      if (this.version != 0) {
        output.writeInt32(1, this.version);
      }
      // The six checks can match at most once, so at most one payload is written; its length
      // prefix comes from the nested message's own size.
      if (elementCase_ == 2) {
        output.writeMessage(2, (PushConnect) element_);
      }
      if (elementCase_ == 3) {
        output.writeMessage(3, (PushConnectResp) element_);
      }
      if (elementCase_ == 4) {
        output.writeMessage(4, (PushMessage) element_);
      }
      if (elementCase_ == 5) {
        output.writeMessage(5, (PushACK) element_);
      }
      if (elementCase_ == 6) {
        output.writeMessage(6, (PushPing) element_);
      }
      if (elementCase_ == 7) {
        output.writeMessage(7, (PushPong) element_);
      }
      // The base class writes after this message's own fields; computeSerializedSize starts from
      // the base class size to match.
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // Must test exactly the same conditions as writeTo: the result sizes the buffer and the
      // length prefix when this message is nested, so any mismatch corrupts the bytes that follow.
      int size = super.computeSerializedSize();
      if (this.version != 0) {
        // Int32 values are varints, so a version of 1 costs 2 bytes (tag plus value), while a
        // negative version is sign-extended to 10 value bytes.
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(1, this.version);
      }
      if (elementCase_ == 2) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(2, (PushConnect) element_);
      }
      if (elementCase_ == 3) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(3, (PushConnectResp) element_);
      }
      if (elementCase_ == 4) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(4, (PushMessage) element_);
      }
      if (elementCase_ == 5) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(5, (PushACK) element_);
      }
      if (elementCase_ == 6) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(6, (PushPing) element_);
      }
      if (elementCase_ == 7) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeMessageSize(7, (PushPong) element_);
      }
      return size;
    }

    @Override
    public PushOneMessage mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      // Reads tag after tag until readTag returns 0 at the end of the input or of the enclosing
      // length limit, so fields may arrive in any order and a repeated scalar field overwrites the
      // earlier value.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            // Unknown field numbers, and known numbers with an unexpected wire type (for example
            // field 1 sent length-delimited, tag 10), land here and are skipped; a false result
            // stops parsing and returns what was read so far.
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            // Tag 8 is field 1 with wire type 0 (varint): 1 << 3 | 0 = 8.
            this.version = input.readInt32();
            break;
          }
          case 18: {
            // A fresh PushConnect is made only when a different branch, or none, is held; if this
            // branch is already set, readMessage merges the new bytes into the existing object
            // instead of replacing it.
            if (elementCase_ != 2) {
              element_ = new PushConnect();
            }
            input.readMessage((PushConnect) element_);
            // Set after reading, so a payload of another type that arrived earlier is dropped: for
            // input carrying a PushPing then a PushPong, the result holds only the PushPong, with
            // case 7.
            elementCase_ = 2;
            break;
          }
          case 26: {
            if (elementCase_ != 3) {
              element_ = new PushConnectResp();
            }
            input.readMessage((PushConnectResp) element_);
            elementCase_ = 3;
            break;
          }
          case 34: {
            if (elementCase_ != 4) {
              element_ = new PushMessage();
            }
            input.readMessage((PushMessage) element_);
            elementCase_ = 4;
            break;
          }
          case 42: {
            if (elementCase_ != 5) {
              element_ = new PushACK();
            }
            input.readMessage((PushACK) element_);
            elementCase_ = 5;
            break;
          }
          case 50: {
            if (elementCase_ != 6) {
              element_ = new PushPing();
            }
            input.readMessage((PushPing) element_);
            elementCase_ = 6;
            break;
          }
          case 58: {
            if (elementCase_ != 7) {
              element_ = new PushPong();
            }
            input.readMessage((PushPong) element_);
            elementCase_ = 7;
            break;
          }
        }
      }
    }

    /**
     * Parses a whole buffer into a new message through MessageNano.mergeFrom, which wraps the
     * bytes in a reader; truncated or malformed data is reported as
     * InvalidProtocolBufferNanoException.
     */
    public static PushOneMessage parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushOneMessage(), data);
    }

    /**
     * Reads from a stream the caller already holds, stopping when the stream reports tag 0, so the
     * caller decides where the message ends.
     */
    public static PushOneMessage parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushOneMessage().mergeFrom(input);
    }

    /**
     * volatile makes the array written under the lock visible to threads that take the unlocked
     * first check in emptyArray.
     */
    private static volatile PushOneMessage[] _emptyArray;
    public static PushOneMessage[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          // The second check under the lock stops two threads that both saw null from each
          // installing its own array; every caller then gets the same zero-length instance.
          if (_emptyArray == null) {
            _emptyArray = new PushOneMessage[0];
          }
        }
      }
      return _emptyArray;
    }
  }

  /**
   * Carries one string, mid, as field 1. This is the same layout as PushPing, so the bytes alone
   * do not tell the two apart; only the envelope's field number (6 or 7) does.
   */
  public static final class PushPong extends
      com.google.protobuf.nano.MessageNano {

    /**
     * Must stay non-null: writeTo and computeSerializedSize call equals on it, and clear and the
     * parser always leave a string here, empty by default.
     */
    public String mid;

    public PushPong() {
      clear();
    }

    public PushPong clear() {
      mid = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // An empty mid is not written, so a cleared PushPong serializes to zero bytes.
      if (!this.mid.equals("")) {
        output.writeString(1, this.mid);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.mid.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, this.mid);
      }
      return size;
    }

    @Override
    public PushPong mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (length-delimited): 1 << 3 | 2 = 10.
          case 10: {
            this.mid = input.readString();
            break;
          }
        }
      }
    }

    public static PushPong parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushPong(), data);
    }

    public static PushPong parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushPong().mergeFrom(input);
    }

    private static volatile PushPong[] _emptyArray;
    public static PushPong[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new PushPong[0];
          }
        }
      }
      return _emptyArray;
    }
  }

  /**
   * Same shape as PushPong; the envelope carries it as field 6.
   */
  public static final class PushPing extends
      com.google.protobuf.nano.MessageNano {

    public String mid;

    public PushPing() {
      clear();
    }

    public PushPing clear() {
      mid = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.mid.equals("")) {
        output.writeString(1, this.mid);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.mid.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, this.mid);
      }
      return size;
    }

    @Override
    public PushPing mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            // readString decodes the length-prefixed bytes as UTF-8 and replaces any earlier mid.
            this.mid = input.readString();
            break;
          }
        }
      }
    }

    public static PushPing parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushPing(), data);
    }

    public static PushPing parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushPing().mergeFrom(input);
    }

    private static volatile PushPing[] _emptyArray;
    public static PushPing[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new PushPing[0];
          }
        }
      }
      return _emptyArray;
    }
  }

  /**
   * Holds a token string, a 64-bit pushid and two further strings as fields 1 to 4; each is
   * written only when nonzero or non-empty.
   */
  public static final class PushACK extends
      com.google.protobuf.nano.MessageNano {

    public String iPushToken;

    public long pushid;

    public String uid;

    public String deviceid;

    public PushACK() {
      clear();
    }

    public PushACK clear() {
      iPushToken = "";
      pushid = 0L;
      uid = "";
      deviceid = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.iPushToken.equals("")) {
        output.writeString(1, this.iPushToken);
      }
      // Written as int64, so any negative pushid takes 10 varint bytes.
      if (this.pushid != 0L) {
        output.writeInt64(2, this.pushid);
      }
      if (!this.uid.equals("")) {
        output.writeString(3, this.uid);
      }
      if (!this.deviceid.equals("")) {
        output.writeString(4, this.deviceid);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.iPushToken.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, this.iPushToken);
      }
      if (this.pushid != 0L) {
        // For example, pushid 300 costs 1 tag byte plus 2 varint bytes, 3 in all.
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(2, this.pushid);
      }
      if (!this.uid.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(3, this.uid);
      }
      if (!this.deviceid.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(4, this.deviceid);
      }
      return size;
    }

    @Override
    public PushACK mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.iPushToken = input.readString();
            break;
          }
          // Tag 16 is field 2 as a varint (2 << 3 | 0); tags 26 and 34 below are fields 3 and 4 as
          // length-delimited strings.
          case 16: {
            this.pushid = input.readInt64();
            break;
          }
          case 26: {
            this.uid = input.readString();
            break;
          }
          case 34: {
            this.deviceid = input.readString();
            break;
          }
        }
      }
    }

    public static PushACK parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushACK(), data);
    }

    public static PushACK parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushACK().mergeFrom(input);
    }

    private static volatile PushACK[] _emptyArray;
    public static PushACK[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new PushACK[0];
          }
        }
      }
      return _emptyArray;
    }
  }

  /**
   * Carries pushid, qos, appid, ts and a string payload as fields 1 to 5; ts alone is read and
   * written as an unsigned 64-bit value.
   */
  public static final class PushMessage extends
      com.google.protobuf.nano.MessageNano {

    public long pushid;

    public int qos;

    public int appid;

    /**
     * Held in a signed Java long, so wire values above Long.MAX_VALUE come back negative; the bits
     * are kept unchanged.
     */
    public long ts;

    public String payload;

    public PushMessage() {
      clear();
    }

    public PushMessage clear() {
      pushid = 0L;
      qos = 0;
      appid = 0;
      ts = 0L;
      payload = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (this.pushid != 0L) {
        output.writeInt64(1, this.pushid);
      }
      if (this.qos != 0) {
        output.writeInt32(2, this.qos);
      }
      if (this.appid != 0) {
        output.writeInt32(3, this.appid);
      }
      if (this.ts != 0L) {
        // Only 0 is skipped, so a negative ts is still written, as a 10-byte unsigned varint.
        output.writeUInt64(4, this.ts);
      }
      if (!this.payload.equals("")) {
        output.writeString(5, this.payload);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (this.pushid != 0L) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt64Size(1, this.pushid);
      }
      if (this.qos != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(2, this.qos);
      }
      if (this.appid != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, this.appid);
      }
      if (this.ts != 0L) {
        // For example, ts = 1000 needs 10 bits, so it costs 1 tag byte plus 2 varint bytes.
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeUInt64Size(4, this.ts);
      }
      if (!this.payload.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(5, this.payload);
      }
      return size;
    }

    @Override
    public PushMessage mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 8: {
            this.pushid = input.readInt64();
            break;
          }
          case 16: {
            this.qos = input.readInt32();
            break;
          }
          case 24: {
            this.appid = input.readInt32();
            break;
          }
          // Tag 32 is field 4 with wire type 0; tag 42 below is field 5 length-delimited (5 << 3 |
          // 2).
          case 32: {
            this.ts = input.readUInt64();
            break;
          }
          case 42: {
            this.payload = input.readString();
            break;
          }
        }
      }
    }

    public static PushMessage parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushMessage(), data);
    }

    public static PushMessage parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushMessage().mergeFrom(input);
    }

    private static volatile PushMessage[] _emptyArray;
    public static PushMessage[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new PushMessage[0];
          }
        }
      }
      return _emptyArray;
    }
  }

  /**
   * Three string fields, iPushToken, code and msg, as fields 1 to 3. code is carried as text, so
   * an empty code and an absent one are the same after parsing.
   */
  public static final class PushConnectResp extends
      com.google.protobuf.nano.MessageNano {

    public String iPushToken;

    public String code;

    public String msg;

    public PushConnectResp() {
      clear();
    }

    public PushConnectResp clear() {
      iPushToken = "";
      code = "";
      msg = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      // The three strings are written in field order, each only when non-empty, mirrored one for
      // one in computeSerializedSize.
      if (!this.iPushToken.equals("")) {
        output.writeString(1, this.iPushToken);
      }
      if (!this.code.equals("")) {
        output.writeString(2, this.code);
      }
      if (!this.msg.equals("")) {
        output.writeString(3, this.msg);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();
      if (!this.iPushToken.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, this.iPushToken);
      }
      if (!this.code.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, this.code);
      }
      if (!this.msg.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(3, this.msg);
      }
      return size;
    }

    @Override
    public PushConnectResp mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.iPushToken = input.readString();
            break;
          }
          // Tag 18 is field 2 length-delimited (2 << 3 | 2); tag 26 below is field 3.
          case 18: {
            this.code = input.readString();
            break;
          }
          case 26: {
            this.msg = input.readString();
            break;
          }
        }
      }
    }

    public static PushConnectResp parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushConnectResp(), data);
    }

    public static PushConnectResp parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushConnectResp().mergeFrom(input);
    }

    private static volatile PushConnectResp[] _emptyArray;
    public static PushConnectResp[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new PushConnectResp[0];
          }
        }
      }
      return _emptyArray;
    }
  }

  /**
   * The largest payload: six strings and three int32 fields numbered 1 to 9, written in
   * field-number order.
   */
  public static final class PushConnect extends
      com.google.protobuf.nano.MessageNano {

    public String iPushToken;

    public String deviceid;

    public int appid;

    public String appVersion;

    public int platform;

    public int network;

    public String channel;

    public String uid;

    public String extra;

    public PushConnect() {
      clear();
    }

    public PushConnect clear() {
      iPushToken = "";
      deviceid = "";
      appid = 0;
      appVersion = "";
      platform = 0;
      network = 0;
      channel = "";
      uid = "";
      extra = "";
      cachedSize = -1;
      return this;
    }

    @Override
    public void writeTo(com.google.protobuf.nano.CodedOutputByteBufferNano output)
        throws java.io.IOException {
      if (!this.iPushToken.equals("")) {
        output.writeString(1, this.iPushToken);
      }
      if (!this.deviceid.equals("")) {
        output.writeString(2, this.deviceid);
      }
      if (this.appid != 0) {
        output.writeInt32(3, this.appid);
      }
      if (!this.appVersion.equals("")) {
        output.writeString(4, this.appVersion);
      }
      // platform and network are plain int32 values whose default 0 is never sent, so any meaning
      // given to 0 must match absence on the reading side.
      if (this.platform != 0) {
        output.writeInt32(5, this.platform);
      }
      if (this.network != 0) {
        output.writeInt32(6, this.network);
      }
      if (!this.channel.equals("")) {
        output.writeString(7, this.channel);
      }
      if (!this.uid.equals("")) {
        output.writeString(8, this.uid);
      }
      if (!this.extra.equals("")) {
        output.writeString(9, this.extra);
      }
      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      // For example, with only deviceid = "abc" and appid = 5 set, the size is (1 + 1 + 3) + (1 +
      // 1) = 7 bytes: tag, length and text for the string, then tag and varint for the int.
      int size = super.computeSerializedSize();
      if (!this.iPushToken.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(1, this.iPushToken);
      }
      if (!this.deviceid.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(2, this.deviceid);
      }
      if (this.appid != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(3, this.appid);
      }
      if (!this.appVersion.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(4, this.appVersion);
      }
      if (this.platform != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(5, this.platform);
      }
      if (this.network != 0) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeInt32Size(6, this.network);
      }
      if (!this.channel.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(7, this.channel);
      }
      if (!this.uid.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(8, this.uid);
      }
      if (!this.extra.equals("")) {
        size += com.google.protobuf.nano.CodedOutputByteBufferNano.computeStringSize(9, this.extra);
      }
      return size;
    }

    @Override
    public PushConnect mergeFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!com.google.protobuf.nano.WireFormatNano.parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            this.iPushToken = input.readString();
            break;
          }
          case 18: {
            this.deviceid = input.readString();
            break;
          }
          case 24: {
            this.appid = input.readInt32();
            break;
          }
          case 34: {
            this.appVersion = input.readString();
            break;
          }
          case 40: {
            this.platform = input.readInt32();
            break;
          }
          case 48: {
            this.network = input.readInt32();
            break;
          }
          case 58: {
            this.channel = input.readString();
            break;
          }
          // Tag 66 is field 8 (8 << 3 | 2) and tag 74 below is field 9; any field number above 9
          // falls to default and is skipped.
          case 66: {
            this.uid = input.readString();
            break;
          }
          case 74: {
            this.extra = input.readString();
            break;
          }
        }
      }
    }

    public static PushConnect parseFrom(byte[] data)
        throws com.google.protobuf.nano.InvalidProtocolBufferNanoException {
      return com.google.protobuf.nano.MessageNano.mergeFrom(new PushConnect(), data);
    }

    public static PushConnect parseFrom(
            com.google.protobuf.nano.CodedInputByteBufferNano input)
            throws java.io.IOException {
      return new PushConnect().mergeFrom(input);
    }

    /**
     * All of these classes use InternalNano.LAZY_INIT_LOCK, so the first emptyArray calls across
     * classes take turns on one lock.
     */
    private static volatile PushConnect[] _emptyArray;
    public static PushConnect[] emptyArray() {
      // Lazily initializes the empty array
      if (_emptyArray == null) {
        synchronized (
            com.google.protobuf.nano.InternalNano.LAZY_INIT_LOCK) {
          if (_emptyArray == null) {
            _emptyArray = new PushConnect[0];
          }
        }
      }
      return _emptyArray;
    }
  }
}
