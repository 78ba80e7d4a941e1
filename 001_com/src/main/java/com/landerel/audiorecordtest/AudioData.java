package com.landerel.audiorecordtest;

/**
 * One unit for AudioDataSender: an encoded audio frame (type 96) or a one-byte control command
 * (type 80), with its time stamp. Flag 1 marks the codec config (csd0) frame.
 */
public class AudioData {
	private byte[] data;
	private int type;
	private long timestamp;
	private int flag = 0;

	public void setAudioData(byte[] data, int type, long timestamp) {
		this.data = data;
		this.type = type;
		this.timestamp = timestamp;
	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
