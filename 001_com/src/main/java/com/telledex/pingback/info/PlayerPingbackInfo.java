/*
 * Player-side pingback record: a large set of private string fields, each reported under its own
 * field name through the base class's reflective members map, with fluent getters and setters
 * around them. The constructor fills the fixed product identifiers, a random rn, and the retailer
 * and 69 code from PingbackUtil. Callers then chain setters for the rest before the map is built.
 */
package com.telledex.pingback.info;

import com.telledex.pingback.util.PingbackUtil;

import java.util.Random;

public class PlayerPingbackInfo extends BasePingbackInfo {
	/**
	 * Field names, not accessor names, become the reported keys, so renaming a field changes the
	 * output even when its setter and getter stay the same.
	 */
	private String c1 = "";
	private String ybid = "";
	private String v = "";
	/**
	 * Starts at '0' rather than empty, like playmode and soundeffect below, so these keys carry a
	 * value even when never set.
	 */
	private String hdv = "0";
	private String hwid_product = "";
	private String hwid_platform = "";
	private String hwid_function = "";
	private String hwid_board = "";
	private String hwid_channel = "";
	private String tm = "";
	private String s2 = "";
	private String pshtp = "";
	private String ve = "";
	private String rn = "";
	private String r = "";
	//used for video list
	private String isfinish = "";
	private String ispurch = "";
	
	//optional
	private String mv = "";
	private String hu = "";
	private String conttp = "";
	private String mcv = ""; //mcv是电视猫的版本号
	private String ra = "";
	private String mode = "";
	private String p2pswift = "";
	private String cn = "";
	private String cputem = "";
	private String netsgl = "";
	private String nwspeed = "";
	private String networktype = "";
	private String fc = "";
	private String appremote = "";
	private String nu = "";
	private String danmu = "";
	private String title = "";
	private String playertype = "";
	private String hdmi = "";
	private String hcdn = "";
	private String s3 = "";
	private String length = "";
	private String mkt = "";
	private String dt = "";
	private String plugin = "";
	private String videoformat = "";
	private String audioformat = "";
	private String speedup = "";
	private String retailer = "";
	private String code69 = "";
	private String speed = "";
	private String alldownload = "";
	private String live = "";
	private String resolu = "";
	private String networkclass = "";
	private String player_cache = "";
	private String audiotracks = "";
	private String videostretch = "";
	private String starselected = "";
	private String mnc = "";
	private String bind_client = "";	//当前已绑定的移动端
	/**
	 * Starts as null rather than "", like landerel_husy and registered, so until set these appear in
	 * the members map as null values instead of empty strings.
	 */
	private String landerel_hu = null;		//历史播放记录
	private String landerel_husy = null;   //已绑定移动端的设备id
	private String subtitles_num = ""; //字幕数量
	private String playmode = "0"; //播放模式
	private String registered = null; //是否已注册账号
	private String soundeffect = "-1"; //音效模式
	
	/**
	 * Every record gets the same product identifiers: pf 3, p 39, p1 390 and p2 3900. t, pu and
	 * deviceid stay empty until the caller sets them.
	 */
	public PlayerPingbackInfo() {
		super();
		setPf("3");
		setP("39");
		setP1("390");
		setP2("3900");
		// Seeded with the current millisecond, so records created within the same millisecond
		// share one rn value.
		Random random = new Random(System.currentTimeMillis());
		setRn(Integer.toString(random.nextInt()));
		// Retailer and 69 code are read once, here. Later changes in PingbackUtil reach this
		// record only through setRetailer or set69Code.
		setRetailer(PingbackUtil.getRetailer());
		set69Code(PingbackUtil.get69Code());
	}
	
	/**
	 * These overrides only narrow the return type, so a chain such as setT(...).setC1(...) stays
	 * typed as PlayerPingbackInfo. Without them, setT would return the base type and the chain
	 * could not reach subclass setters.
	 */
	@Override
	public PlayerPingbackInfo setT(String t) {
		super.setT(t);
		return this;
	}

	@Override
	public PlayerPingbackInfo setPf(String pf) {
		super.setPf(pf);
		return this;
	}
	
	@Override
	public PlayerPingbackInfo setP(String p) {
		super.setP(p);
		return this;
	} 
	
	@Override
	public PlayerPingbackInfo setP1(String p1) {
		super.setP1(p1);
		return this;
	}
	
	@Override
	public PlayerPingbackInfo setP2(String p2) {
		super.setP2(p2);
		return this;
	}
	
	@Override
	public PlayerPingbackInfo setPu(String pu) {
		super.setPu(pu);
		return this;
	}
	
	/**
	 * deviceid is kept in the base class, so it reaches the members map through the superclass
	 * walk rather than as a field of this class.
	 */
	@Override
	public PlayerPingbackInfo setDeviceid(String deviceid) {
		super.setDeviceid(deviceid);
		return this;
	}
	
	public String getC1() {
		return c1;
	}
	
	public PlayerPingbackInfo setC1(String c1) {
		// Passing null here stores null, which the members map then reports as a null value; the
		// same holds for every setter in this class.
		this.c1 = c1;
		return this;
	}
	
	public String getYbid() {
		return ybid;
	}
	
	public PlayerPingbackInfo setYbid(String ybid) {
		this.ybid = ybid;
		return this;
	}
	
	public String getV() {
		return v;
	}
	
	public PlayerPingbackInfo setV(String v) {
		this.v = v;
		return this;
	}
	
	public String getTm() {
		return tm;
	}
	
	public PlayerPingbackInfo setTm(String tm) {
		this.tm = tm;
		return this;
	}
	
	public String getS2() {
		return s2;
	}
	
	public PlayerPingbackInfo setS2(String s2) {
		this.s2 = s2;
		return this;
	}
	
	public String getPshtp() {
		return pshtp;
	}
	
	public PlayerPingbackInfo setPshtp(String pshtp) {
		this.pshtp = pshtp;
		return this;
	}
	
	public String getVe() {
		return ve;
	}
	
	public PlayerPingbackInfo setVe(String ve) {
		this.ve = ve;
		return this;
	}
	
	public String getRn() {
		return rn;
	}
	
	public PlayerPingbackInfo setRn(String rn) {
		// The constructor calls this with a random int as text; calling it again replaces that
		// value.
		this.rn = rn;
		return this;
	}
	
	public PlayerPingbackInfo setR(String r) {
		// r is not touched by the constructor, so it stays empty unless this is called.
		this.r = r;
		return this;
	}
	
	public String getR() {
		return r;
	}
	
	/**
	 * This is only used for video list situation
	 */
	public PlayerPingbackInfo setIsFinish(String isFinish) {
		this.isfinish = isFinish;
		return this;
	}
	
	/**
	 * This is only for video list situation
	 */
	public String getIsFinish() {
		return isfinish;
	}
	
	/**
	 * This is only used for video list situation
	 */
	public PlayerPingbackInfo setIsPurch(String isPurch) {
		this.ispurch = isPurch;
		return this;
	}
	
	/**
	 * This is only for video list situation
	 */
	public String getIsPurch() {
		return ispurch;
	}
	
	public PlayerPingbackInfo setHdv(String hdv) {
		// Replaces the '0' default.
		this.hdv = hdv;
		return this;
	}
	
	public String getHWIDProduct() {
		return hwid_product;
	}
	
	public String getHWIDPlatform() {
		return hwid_platform;
	}
	
	public String getHWIDFunction() {
		return hwid_function;
	}
	
	public String getHWIDBoard() {
		return hwid_board;
	}
	
	public String getHWIDChannel() {
		return hwid_channel;
	}
	
	public PlayerPingbackInfo setHWID(String hwid_product, String hwid_platform, 
					String hwid_function, String hwid_board, String hwid_channel) {
		// All five hardware id parts are set together, since this is the only setter for them.
		// Pass the current value to keep a part unchanged.
		this.hwid_product = hwid_product;
		this.hwid_platform = hwid_platform;
		this.hwid_function = hwid_function;
		this.hwid_board = hwid_board;
		this.hwid_channel = hwid_channel;
		return this;
	}
	
	public String getHdv() {
		return hdv;
	}
	
	public PlayerPingbackInfo setMv(String mv) {
		this.mv = mv;
		return this;
	}
	
	public String getMv() {
		return mv;
	}
	
	public PlayerPingbackInfo setHu(String hu) {
		this.hu = hu;
		return this;
	}
	
	public String getHu() {
		return hu;
	}
	
	public PlayerPingbackInfo setConttp(String type) {
		// Stored under the key conttp; the parameter name type plays no part in the key.
		this.conttp = type;
		return this;
	}
	
	public String getConttp() {
		return conttp;
	}
	
	public PlayerPingbackInfo setMCV(String mcv) {
		// Stored under the key mcv; the accessor names use upper case but the reported key does
		// not.
		this.mcv = mcv;
		return this;
	}
	
	public String getMCV() {
		return mcv;
	}
	
	public String getRa() {
		return ra;
	}
	
	public PlayerPingbackInfo setRa(String ra) {
		this.ra = ra;
		return this;
	}
	
	public PlayerPingbackInfo setMode(String mode) {
		this.mode = mode;
		return this;
	}
	
	public String getMode() {
		return mode;
	}
	
	public PlayerPingbackInfo setp2p(String p2p) {
		// Reported under the key p2pswift, not p2p.
		this.p2pswift = p2p;
		return this;
	}
	
	public String getp2p() {
		return p2pswift;
	}
	
	public PlayerPingbackInfo setCn(String cn) {
		this.cn = cn;
		return this;
	}
	
	public String getCn() {
		return cn;
	}
	
	public PlayerPingbackInfo setTemp(String temp) {
		// Reported under the key cputem, although the accessors say temp.
		this.cputem = temp;
		return this;
	}
	
	public String getTemp() {
		return cputem;
	}
	
	public PlayerPingbackInfo setNetsgl(String netsgl) {
		this.netsgl = netsgl;
		return this;
	}
	
	public String getNetsgl() {
		return netsgl;
	}
	
	public PlayerPingbackInfo setNwspeed(String nwspeed) {
		this.nwspeed = nwspeed;
		return this;
	}
	
	public String getNwspeed() {
		return nwspeed;
	}
	
	public PlayerPingbackInfo setNetworkType(String networktype) {
		this.networktype = networktype;
		return this;
	}
	
	public String getNetworkType() {
		return networktype;
	}
	
	public PlayerPingbackInfo setFc(String fc) {
		this.fc = fc;
		return this;
	}
	
	public String getFc() {
		return fc;
	}
	
	public String getAppremote() {
		return appremote;
	}
	
	public PlayerPingbackInfo setAppremote(String appremote) {
		this.appremote = appremote;
		return this;
	}

	public PlayerPingbackInfo setNu(String nu) {
		this.nu = nu;
		return this;
	}
	
	public String getNu() {
		return nu;
	}
	
	public PlayerPingbackInfo setDanmu(String danmu) {
		this.danmu = danmu;
		return this;
	}
	
	public String getDanmu() {
		return danmu;
	}
	
	public PlayerPingbackInfo setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public String getTitle() {
		return title;
	}
	
	public PlayerPingbackInfo setPlayerType(String playerType) {
		this.playertype = playerType;
		return this;
	}
	
	public String getPlayerType() {
		return playertype;
	}
	
	public PlayerPingbackInfo setHDMI(String hdmi) {
		// Upper-case accessors, but the reported key is lower-case hdmi; HCDN below is the same.
		this.hdmi = hdmi;
		return this;
	}
	
	public String getHDMI() {
		return hdmi;
	}
	
	public PlayerPingbackInfo setHCDN(String hcdn) {
		this.hcdn = hcdn;
		return this;
	}
	
	public String getHCDN() {
		return hcdn;
	}
	
	public PlayerPingbackInfo setS3(String s3) {
		this.s3 = s3;
		return this;
	}
	
	public String getS3() {
		return s3;
	}
	
	public PlayerPingbackInfo setLength(String length) {
		this.length = length;
		return this;
	}
	
	public String getLength() {
		return length;
	}

	public PlayerPingbackInfo setMkt(String mkt) {
		this.mkt = mkt;
		return this;
	}
	
	public String getMkt() {
		return mkt;
	}

	public PlayerPingbackInfo setDT(String dt) {
		this.dt = dt;
		return this;
	}
	
	public String getDT() {
		return dt;
	}
	
	public PlayerPingbackInfo setPlugIn(String plugin) {
		this.plugin = plugin;
		return this;
	}
	
	public String getPlugIn() {
		return plugin;
	}
	
	public PlayerPingbackInfo setVideoFormat(String videoformat) {
		this.videoformat = videoformat;
		return this;
	}
	
	public String getVideoFormat() {
		return videoformat;
	}
	
	public PlayerPingbackInfo setAudioFormat(String audioformat) {
		this.audioformat = audioformat;
		return this;
	}
	
	public String getAudioFormat() {
		return audioformat;
	}
	
	public PlayerPingbackInfo setSpeedUp(String speedUp) {
		// Reported under the key speedup.
		this.speedup = speedUp;
		return this;
	}
	
	public String getSpeedUp() {
		return speedup;
	}
	
	public PlayerPingbackInfo setRetailer(String retailer) {
		// The constructor also calls this, so a later call overwrites the PingbackUtil value.
		this.retailer = retailer;
		return this;
	}
	
	public String getRetailer() {
		return retailer;
	}
	
	public PlayerPingbackInfo set69Code(String _69code) {
		// Reported under the key code69, since a Java field name cannot start with a digit.
		this.code69 = _69code;
		return this;
	}
	
	public String get69Code() {
		return code69;
	}
	
	public PlayerPingbackInfo setSpeed(String speed) {
		this.speed = speed;
		return this;
	}
	
	public String getSpeed() {
		return speed;
	}
	
	public PlayerPingbackInfo setFullDownload(String fullDownload) {
		// Reported under the key alldownload.
		this.alldownload = fullDownload;
		return this;
	}
	
	public String getFullDownload() {
		return alldownload;
	}
	
	public PlayerPingbackInfo setLive(String live) {
		this.live = live;
		return this;
	}
	
	public String getLive() {
		return live;
	}
	
	public PlayerPingbackInfo setResolution(String resolution) {
		// Reported under the key resolu.
		this.resolu = resolution;
		return this;
	}
	
	public String getResolution() {
		return resolu;
	}
	
	public PlayerPingbackInfo setNetworkClass(String networkClass) {
		// Separate from networktype above; the two are reported under different keys.
		this.networkclass = networkClass;
		return this;
	}
	
	public String getNetworkClass() {
		return networkclass;
	}
	
	public PlayerPingbackInfo setPlayerCache(String playerCache) {
		// Reported under the key player_cache.
		this.player_cache = playerCache;
		return this;
	}
	
	public String getPlayerCache() {
		return player_cache;
	}
	
	public PlayerPingbackInfo setAudioTracks(String audioTracks) {
		this.audiotracks = audioTracks;
		return this;
	}
	
	public String getAudioTracks() {
		return audiotracks;
	}
	
	public PlayerPingbackInfo setVideoStretch(String videoStretch) {
		this.videostretch = videoStretch;
		return this;
	}
	
	public String getVideoStretch() {
		return videostretch;
	}
	
	public PlayerPingbackInfo setStartSelected(String startSelected) {
		// Stored in starselected. The setter spells start, while the field and the getter spell
		// star.
		this.starselected = startSelected;
		return this;
	}
	
	public String getStarSelected() {
		return starselected;
	}

	public PlayerPingbackInfo setCarrierId(String carrierId) {
		// The carrier id is reported under the key mnc.
		mnc = carrierId;
		return this;
	}
	
	public String getCarrierId() {
		return mnc;
	}
	
	/**
	* 设置当前已绑定的移动端信息
	*/
	public PlayerPingbackInfo setBindClient(String bindClients) {
		// Unlike landerel_hu and landerel_husy, bind_client starts as an empty string, so it is
		// null only if null is passed here.
		bind_client = bindClients;
		return this;
	}
	
	/**
	* 获取当前已绑定的移动端信息
	*/
	public String getBindClient() {
		return bind_client;
	}
	
	/**
	* 设置历史播放记录
	*/
	public PlayerPingbackInfo setLanderelHu(String landerel_hu) {
		this.landerel_hu = landerel_hu;
		return this;
	}
	
	/**
	* 获取历史播放记录
	*/
	public String getLanderelHu() {
		// Returns null until setLanderelHu is called, since the field starts null.
		return landerel_hu;
	}
	
	/**
	* 设置已绑定移动端的设备id
	*/
	public PlayerPingbackInfo setLanderelHusy(String landerel_husy) {
		this.landerel_husy = landerel_husy;
		return this;
	}
	
	/**
	* 获取已绑定移动端的设备id
	*/
	public String getLanderelHusy() {
		// Likewise null until setLanderelHusy is called.
		return landerel_husy;
	}
	
	/**
	* 设置字幕数量
	*/
	public PlayerPingbackInfo setSubtitles(String subtitles) {
		// Reported under the key subtitles_num, while the getter is named getSubtitleNum.
		this.subtitles_num = subtitles;
		return this;
	}
	
	/**
	* 获取字幕数量
	*/
	public String getSubtitleNum() {
		return subtitles_num;
	}
	
	/*
	 * 设置播放器播放模式
	 */
	public PlayerPingbackInfo setPlayMode(String playMode) {
		// Replaces the default '0'.
		this.playmode = playMode;
		return this;
	}
	
	/**
	* 获取播放器播放模式
	*/
	public String getPlayMode() {
		return this.playmode;
	}
	
	/*
	 * 音效模式
	 */
	public PlayerPingbackInfo setSoundEffect(String soundEffect) {
		this.soundeffect = soundEffect;
		return this;
	}
	
	public String getSoundEffect() {
		// Returns '-1' until setSoundEffect is called.
		return soundeffect;
	}
	
	/**
	 * is device registered, true if successful logged in account
	 * @param registered true means already logged in else not
	 * @return instance object
	 */
	public PlayerPingbackInfo setDeviceRegistered(boolean registered) {
		// Converts the flag to '1' or '0'. Before any call the field is null, so
		// getDeviceRegistered can return null as well as those two strings.
		this.registered = registered ? "1" : "0";
		return this;
	}
	
	public String getDeviceRegistered() {
		return this.registered;
	}
}
