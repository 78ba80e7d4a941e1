/*
 * Holds a message that is exchanged as JSON inside a TcpDataPacket: a version, a video delay time,
 * an address with three ports in Transmission, five boolean flags in Feature, and a list of
 * CodecSpec entries. encode turns the whole object into JSON with Gson and wraps the bytes in a
 * TcpDataPacket whose type the caller chooses. decode does the reverse for a received packet. The
 * @SerializedName values fix the JSON keys, so renaming a Java field leaves the wire format
 * unchanged, but editing an annotation value changes it.
 */
package com.landerel.audiorecordtest;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;
import java.util.List;

public class HandShakePacket{
	@SerializedName("version")
	@Expose
	private int version; 				//协议版本

	@SerializedName("videodelaytime")
	@Expose
	private int videodelaytime; 		//视频流延迟时间

	@SerializedName("transmission")
	@Expose
	private Transmission transmission; //IP & Ports

	@SerializedName("feature")
	@Expose
	private Feature feature;

	/**
	 * Starts as null, and Gson's default settings leave null fields out of the output. A packet
	 * built without setCodecSpecs therefore sends no CodecSpecs key, and a decoded packet whose
	 * JSON lacks that key keeps this null.
	 */
	@SerializedName("CodecSpecs")
	@Expose
	private List<CodecSpec> codecSpecs = null;
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVideodelaytime() {
		return videodelaytime;
	}

	public void setVideodelaytime(int videodelaytime) {
		this.videodelaytime = videodelaytime;
	}
	
	public Transmission getTransmission() {
		return transmission;
	}

	public void setTransmission(Transmission transmission) {
		this.transmission = transmission;
	}

	public Feature getFeature() {
		return feature;
	}

	public void setFeature(Feature feature) {
		this.feature = feature;
	}

	public List<CodecSpec> getCodecSpecs() {
		return codecSpecs;
	}

	public void setCodecSpecs(List<CodecSpec> codecSpecs) {
		this.codecSpecs = codecSpecs;
	}
	
	
	public TcpDataPacket encode(int type) {
		TcpDataPacket tcpHandShakePacket;
		Gson gson = new Gson();
		String jsonObject = gson.toJson(this);
		
		tcpHandShakePacket = new TcpDataPacket(jsonObject.getBytes(), type);
		LogUtil.i("HandShakePacket", "json Str " + jsonObject);
		
		return tcpHandShakePacket;
	}
	
	/**
	 * Expects the payload to be UTF-8 JSON followed by the platform line separator. If nothing is
	 * left after stripping, Gson returns null rather than an object.
	 */
	public static HandShakePacket decode(TcpDataPacket data) {
		Gson gson = new Gson();
		String jsonStr = new String(data.getData(), Charset.forName("UTF-8"));
		// strip the trailing line separator
		jsonStr = jsonStr.substring(0, data.getData().length - System.getProperty("line.separator").length());
		LogUtil.i("HandShakePacket", "type = " + data.getPayloadType() + "data Len = " + data.getData().length);
		LogUtil.i("HandShakePacket", "response " + jsonStr);
		// JSON keys that are missing leave ints at 0, booleans false and objects null. Unknown
		// keys are ignored.
		return gson.fromJson(jsonStr, HandShakePacket.class);
	}
	
	static public class Transmission{
		public String getIpAddress() {
			return ipAddress;
		}

		public void setIpAddress(String ipAddress) {
			this.ipAddress = ipAddress;
		}

		public int getUdpStreamingPort() {
			return udpStreamingPort;
		}

		public void setUdpStreamingPort(int udpStreamingPort) {
			this.udpStreamingPort = udpStreamingPort;
		}

		public int getTcpStreamingPort() {
			return tcpStreamingPort;
		}

		public void setTcpStreamingPort(int tcpStreamingPort) {
			this.tcpStreamingPort = tcpStreamingPort;
		}

		public int getSynchronizePort() {
			return synchronizePort;
		}

		public void setSynchronizePort(int synchronizePort) {
			this.synchronizePort = synchronizePort;
		}

		@SerializedName("ipAddress")
		@Expose
		private String ipAddress; // IP address
		
		@SerializedName("udpStreamingPort")
		@Expose
		private int udpStreamingPort; //UDP streaming port
		
		@SerializedName("tcpStreamingPort")
		@Expose
		private int tcpStreamingPort; //TCP streaming port
		
		@SerializedName("synchronizePort")
		@Expose
		private int synchronizePort; //synchronization port
		
	}
	
	/**
	 * In a decoded packet, any of these keys that is absent reads as false.
	 */
	static public class Feature{
		public boolean getRtp() {
			return rtp;
		}

		public void setRtp(boolean rtp) {
			this.rtp = rtp;
		}

		public boolean getRedundancy() {
			return redundancy;
		}

		public void setRedundancy(boolean redundancy) {
			this.redundancy = redundancy;
		}

		public boolean getNACK() {
			return NACK;
		}

		public void setNACK(boolean nACK) {
			NACK = nACK;
		}

		public boolean getFEC() {
			return FEC;
		}

		public void setFEC(boolean fEC) {
			FEC = fEC;
		}

		public boolean getTimeStampSync() {
			return timeStampSync;
		}

		public void setTimeStampSync(boolean timeStampSync) {
			this.timeStampSync = timeStampSync;
		}

		@SerializedName("rtp")
		@Expose
		private boolean rtp;
		
		@SerializedName("redundancy")
		@Expose
		private boolean redundancy;
		
		@SerializedName("NACK")
		@Expose
		private boolean NACK;
		
		@SerializedName("FEC")
		@Expose
		private boolean FEC;
		
		@SerializedName("TimeStampSync")
		@Expose
		private boolean timeStampSync;
		
		/**
		 * Clears all five flags. A flag added to the class stays set across a reset unless it is
		 * also cleared here.
		 */
		public void resetFeature(){
			rtp = false;
			redundancy = false;
			NACK = false;
			FEC = false;
			timeStampSync = false;
		}
		
	}
	
	/**
	 * One element of the CodecSpecs array. Each number is stored and sent exactly as set, with no
	 * cross-check between fields.
	 */
	static public class CodecSpec{
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getProfile() {
			return profile;
		}

		public void setProfile(String profile) {
			this.profile = profile;
		}

		public int getSampleRate() {
			return sampleRate;
		}

		public void setSampleRate(int sampleRate) {
			this.sampleRate = sampleRate;
		}

		public int getChannels() {
			return channels;
		}

		public void setChannels(int channels) {
			this.channels = channels;
		}

		public int getFramesPerPacket() {
			return framesPerPacket;
		}

		public void setFramesPerPacket(int framesPerPacket) {
			this.framesPerPacket = framesPerPacket;
		}

		public int getBitDepth() {
			return bitDepth;
		}

		public void setBitDepth(int bitDepth) {
			this.bitDepth = bitDepth;
		}

		public int getFrameSize() {
			return frameSize;
		}

		public void setFrameSize(int frameSize) {
			this.frameSize = frameSize;
		}

		@SerializedName("id")
		@Expose
		private String id;
		
		@SerializedName("profile")
		@Expose
		private String profile;
		
		@SerializedName("sampleRate")
		@Expose
		private int sampleRate;
		
		@SerializedName("channels")
		@Expose
		private int channels;

		@SerializedName("framesPerPacket")
		@Expose
		private int framesPerPacket;
		
		@SerializedName("bitDepth")
		@Expose
		private int bitDepth;
		
		@SerializedName("frameSize")
		@Expose
		private int frameSize;
		
	}
}
