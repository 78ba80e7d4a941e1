/*
 * Holds one operation record as a flat set of string fields. Each field has a getter and a fluent
 * setter that returns this, so callers can build a record in one chained expression. The
 * constructor presets t, pf, p, p1 and p2 through the superclass, then copies the retailer and the
 * 69 code from PingbackUtil. Every setter that writes a field of this class stores its argument
 * unchanged, except setDeviceRegistered, which maps a boolean to "1" or "0". Fields start as "",
 * "0" or null, so a getter's result depends on which setters have run on this instance, and
 * passing null stores null even over a non-null default.
 */
package com.telledex.pingback.info;

import com.telledex.pingback.util.PingbackUtil;

/**
 * Extends BasePingbackInfo. The overrides of its setters for t, pf, p, p1, p2, pu and deviceid
 * below change only the return type, so that chains keep this class's type.
 */
public class OperationPingbackInfo extends BasePingbackInfo {

	/**
	 * Fields from here down default to "", so until set their getters return an empty string
	 * rather than null. The exceptions are hdv and hdmi_in, which start as "0", and most fields
	 * from modem onward, which start as null.
	 */
	private String ct = "";
	private String ybid = "";
	private String v = "";
	/**
	 * Starts as "0" rather than "", so a record that never calls setHdv still carries "0".
	 */
	private String hdv = "0";
	/**
	 * The five hwid_ fields have no individual setters. Only setHWID writes them, and it writes
	 * all five in one call.
	 */
	private String hwid_product = "";
	private String hwid_platform = "";
	private String hwid_function = "";
	private String hwid_board = "";
	private String hwid_channel = "";
	private String issuc = "";
	private String ec = "";
	private String tm = "";
	private String cnt = "";
	private String s2 = "";
	private String pshtp = "";
	private String conttp = "";
	private String csize = "";
	private String crashtp = "";
	private String eclog = "";
	private String netsgl = "";
	private String dt = "";
	/**
	 * Separate from hdmi_in and hdmi_fps. setHdmi writes only this field, and setting it leaves
	 * the other two as they were.
	 */
	private String hdmi = "";
	private String edid = "";
	private String dolby = "";
	private String se = "";
	private String ra = "";
	private String r = "";
	private String from = "";
	private String to = "";
	private String ssid = "";
	private String wifipw = "";
	private String nwspeed = "";
	private String hu = "";
	private String husy = "";
	private String issuc2 = "";
	private String mcv = "";
	private String cn = "";
	private String p2pswift = "";
	private String cache = "";
	private String p2preduce = "";
	private String timestamp = "";
	private String event_flag = "";
	private String tm1 = "";
	private String lagflag = "";
	private String tm2 = "";
	private String osver = "";
	private String networktype = "";
	private String memory = "";
	/**
	 * Read and written through getWifiMode and setWifiMode, whose names do not match this field's
	 * name.
	 */
	private String setwifi_mode = "";
	private String wifi_type = "";
	private String appremote = "";
	private String wifi_location = "";
	private String nu = "";
	private String install = "";
	private String mv = "";
	private String playertype = "";
	/**
	 * Written by setvideores and read by getvideores. No accessor carries the hdmi_fps name, so
	 * search for videores when tracing where this value comes from.
	 */
	private String hdmi_fps = "";
	private String flashwritten = "";
	private String plugintype = "";
	private String hcdn = "";
	private String otastatus = "";
	private String manual = "";
	private String autoswitch = "";
	private String rate = "";
	private String upload = "";
	private String scenetype = "";
	private String uploadvolume = "";
	/**
	 * Distinct from hwid_channel. setChannel writes this field, while setHWID writes the other,
	 * and neither call touches the other field.
	 */
	private String channel = "";
	private String s3 = "";
	private String bootway = "";
	private String flash_internal = "";
	private String flash_intremain = "";
	private String flash_external = "";
	private String flash_extremain = "";
	private String mkt = "";//商城
	private String hcdnvolume = "";
	private String quitstill = "";
	private String qrcodeShow = "";//扫提示是否成功显示
	/**
	 * Separate from plugintype. setPlugIn writes this field, and setPluginType writes the other.
	 */
	private String plugin = "";
	private String color = "";
	private String mac = "";
	private String status = "";
	private String url = "";
	private String speedup = "";//加速
	private String resume_bp = "";
	private String tm3 = "";
	private String tm4 = "";
	private String retailer = "";
	private String open = "";
	private String code69 = "";
	private String errormsg = "";
	private String title = "";
	private String live = "";
	private String resolu = "";
	private String othmsg = "";
	private String switchmode = "";
	private String networkclass = "";
	private String dalvik_heap = "";
	private String dalvik_memory = "";
	private String native_heap = "";
	private String native_memory = "";
	/**
	 * Written by setPlayerCache, not by setCache, which writes the separate cache field.
	 */
	private String player_cache = "";
	private String tm5 = "";
	private String tm6 = "";
	private String tm7 = "";
	private String tm8 = "";
	private String tm9 = "";
	private String vol_total = "";
	private String vol_hotspot = "";
	private String hotspot_connections = "";
	private String hotspot_devices = "";
	/**
	 * Exposed as setCarrierId and getCarrierId, whose names do not match this field's name.
	 */
	private String mnc = "";
	/**
	 * Starts as null and is written through setBaseBandVersion. Reading getBaseBandVersion before
	 * that call yields null, not an empty string.
	 */
	private String modem = null;
	private String taskname = "";
	/**
	 * From here to short_video every field except hdmi_in starts as null. Their getters return
	 * null until the matching setter runs, so code that formats, compares or calls methods on
	 * these values must allow for null.
	 */
	private String remain_flash = null;
	private String dlcache_num = null;
	private String cache_speed = null;
	private String qimotype = null;
	private String bind_client = null;
	private String starttype = null;
	/**
	 * Exposed as setStopType and getStopType. The start and stop values live in separate fields,
	 * so setting one never clears the other.
	 */
	private String endtype = null;
	private String landerel_hu = null;
	private String landerel_husy = null;
	private String vrsapi = null;
	/**
	 * The only field in this null-defaulted block with a non-null default. getHDMIIn returns "0"
	 * until setHDMIIn is called.
	 */
	private String hdmi_in = "0";
	private String ai_voice = null;
	/**
	 * Only setDeviceRegistered writes this field. Once set it holds exactly "1" or "0", and before
	 * that it is null.
	 */
	private String registered = null;
	private String short_video = null;
	
	/**
	 * Builds a record with the preset superclass codes and the current retailer and 69 code. Those
	 * two values are read from PingbackUtil once, here, so a later change there does not reach
	 * this instance unless setRetailer or set69Code is called again.
	 */
	public OperationPingbackInfo() {
		// The chain compiles only because each overridden setter returns OperationPingbackInfo. If
		// setP2 returned the base type, the calls to setRetailer and set69Code, which exist only
		// in this class, could not follow it.
		this.setT("11").setPf("3")
				.setP("39")
				.setP1("390")
				.setP2("3900")
				.setRetailer(PingbackUtil.getRetailer()).set69Code(PingbackUtil.get69Code());
	}
	
	/**
	 * Each of these overrides calls the superclass setter and then returns this with the narrower,
	 * covariant type. A chain that starts with a base setter can therefore continue with setters
	 * declared only here.
	 */
	@Override
	public OperationPingbackInfo setT(String t) {
		super.setT(t);
		return this;
	}
	
	@Override
	public OperationPingbackInfo setPf(String pf) {
		super.setPf(pf);
		return this;
	}
	
	@Override
	public OperationPingbackInfo setP(String p) {
		super.setP(p);
		return this;
	}
	
	@Override
	public OperationPingbackInfo setP1(String p1) {
		super.setP1(p1);
		return this;
	}
	
	@Override
	public OperationPingbackInfo setP2(String p2) {
		super.setP2(p2);
		return this;
	}
	
	/**
	 * The constructor calls neither setPu nor setDeviceid, so these keep whatever value the
	 * superclass gives them until a caller sets them.
	 */
	@Override
	public OperationPingbackInfo setPu(String pu) {
		super.setPu(pu);
		return this;
	}
	
	@Override
	public OperationPingbackInfo setDeviceid(String deviceid) {
		super.setDeviceid(deviceid);
		return this;
	}
	
	public String getCt() {
		return ct;
	}
	
	public OperationPingbackInfo setCt(String ct) {
		this.ct = ct;
		return this;
	}
	
	public String getYbid() {
		return ybid;
	}
	
	public OperationPingbackInfo setYbid(String ybid) {
		this.ybid = ybid;
		return this;
	}
	
	public String getV() {
		return v;
	}
	
	public OperationPingbackInfo setV(String v) {
		this.v = v;
		return this;
	}
	
	public String getHdv() {
		return hdv;
	}
	
	public OperationPingbackInfo setHdv(String hdv) {
		this.hdv = hdv;
		return this;
	}
	
	/**
	 * The hwid_ getters return "" until setHWID has run, since the fields start empty and have no
	 * other writer.
	 */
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
	
	/**
	 * Writes all five hwid_ fields together, in the order product, platform, function, board,
	 * channel. Because every parameter is a String, swapping two arguments still compiles but
	 * stores values in the wrong fields. To change one field, pass the others back through their
	 * getters, e.g. setHWID(getHWIDProduct(), newPlatform, getHWIDFunction(), getHWIDBoard(),
	 * getHWIDChannel()).
	 */
	public OperationPingbackInfo setHWID(String product, String platform, String function, String board, String channel) {
		this.hwid_product = product;
		this.hwid_platform = platform;
		this.hwid_function = function;
		this.hwid_board = board;
		this.hwid_channel = channel;
		return this;
	}
	
	public String getIssuc() {
		return issuc;
	}
	
	public OperationPingbackInfo setIssuc(String issuc) {
		this.issuc = issuc;
		return this;
	}
	
	public String getEc() {
		return ec;
	}
	
	public OperationPingbackInfo setEc(String ec) {
		this.ec = ec;
		return this;
	}
	
	public String getTm() {
		return tm;
	}
	
	public OperationPingbackInfo setTm(String tm) {
		this.tm = tm;
		return this;
	}
	
	public String getCnt() {
		return cnt;
	}
	
	public OperationPingbackInfo setCnt(String cnt) {
		this.cnt = cnt;
		return this;
	}
	
	public String getS2() {
		return s2;
	}
	
	public OperationPingbackInfo setS2(String s2) {
		this.s2 = s2;
		return this;
	}
	
	public String getPshtp() {
		return pshtp;
	}
	
	public OperationPingbackInfo setPshtp(String pshtp) {
		this.pshtp = pshtp;
		return this;
	}
	
	public String getConttp() {
		return conttp;
	}
	
	public OperationPingbackInfo setConttp(String conttp) {
		this.conttp = conttp;
		return this;
	}
	
	public String getCsize() {
		return csize;
	}
	
	public OperationPingbackInfo setCsize(String csize) {
		this.csize = csize;
		return this;
	}
	
	/**
	 * Reads hdmi_fps, not a field named videores. setvideores is the only writer of hdmi_fps.
	 */
	public String getvideores(){
		return hdmi_fps;
	}
	
	public OperationPingbackInfo setvideores(String videores){
		this.hdmi_fps = videores;
		return this;
	}
	
	public String getFlashwritten(){
		return flashwritten;
	}
	
	public OperationPingbackInfo setFlashwritten(String flashwritten){
		this.flashwritten = flashwritten;
		return this;
	}
	
	
	public String getCrashtp() {
		return crashtp;
	}

	public OperationPingbackInfo setCrashtp(String crashtp) {
		this.crashtp = crashtp;
		return this;
	}

	public String getEclog() {
		return eclog;
	}

	public OperationPingbackInfo setEclog(String eclog) {
		this.eclog = eclog;
		return this;
	}

	public String getNetsgl() {
		return netsgl;
	}

	public OperationPingbackInfo setNetsgl(String netsgl) {
		this.netsgl = netsgl;
		return this;
	}

	public String getDt() {
		return dt;
	}

	public OperationPingbackInfo setDt(String dt) {
		this.dt = dt;
		return this;
	}

	public String getHdmi() {
		return hdmi;
	}

	public OperationPingbackInfo setHdmi(String hdmi) {
		this.hdmi = hdmi;
		return this;
	}

	public String getEDID() {
		return edid;
	}

	/**
	 * Stores into edid. The accessors use the upper-case EDID spelling while the field is
	 * lower-case.
	 */
	public OperationPingbackInfo setEDID(String edid) {
		this.edid = edid;
		return this;
	}

	public String getDolby() {
		return dolby;
	}

	public OperationPingbackInfo setDolby(String dolby) {
		this.dolby = dolby;
		return this;
	}

	public String getSe() {
		return se;
	}

	public OperationPingbackInfo setSe(String se) {
		this.se = se;
		return this;
	}
	public String getRa() {
		return ra;
	}
	public String getR() {
		return r;
	}

	public OperationPingbackInfo setRa(String ra) {
		this.ra = ra;
		return this;
	}
	public OperationPingbackInfo setR(String r) {
		this.r = r;
		return this;
	}
	public OperationPingbackInfo setFrom(String from){
		this.from = from;
		return this;
	}
	
	public String getFrom(){
		return from;
	}
	
	public OperationPingbackInfo setTo(String to){
		this.to = to;
		return this;
	}
	
	public String getTo(){
		return to;
	}
	
	public OperationPingbackInfo setSsid(String ssid){
		this.ssid = ssid;
		return this;
	}
	public String getSsid(){
		return ssid;
	}
	
	public OperationPingbackInfo setWifipw(String wifipw){
		this.wifipw = wifipw;
		return this;
	}
	public String getWifipw(){
		return wifipw;
	}
	
	public OperationPingbackInfo setNwspeed(String nwspeed){
		this.nwspeed = nwspeed;
		return this;
	}
	public String getNwspeed(){
		return nwspeed;
	}
	
	public OperationPingbackInfo setHu(String hu){
		this.hu = hu;
		return this;
	}
	public String getHu(){
		return hu;
	}
	
	public OperationPingbackInfo setHusy(String husy){
		this.husy = husy;
		return this;
	}
	public String getHusy(){
		return husy;
	}
	
	/**
	 * Writes issuc2, which is independent of issuc. Setting one leaves the other at its prior
	 * value.
	 */
	public OperationPingbackInfo setIssuc2(String issuc2){
		this.issuc2 = issuc2;
		return this;
	}
	public String getIssuc2(){
		return issuc2;
	}
	
	public OperationPingbackInfo setMCV(String mcv){
		this.mcv = mcv;
		return this;
	}
	public String getMCV(){
		return mcv;
	}
	
	public OperationPingbackInfo setCn(String cn){
		this.cn = cn;
		return this;
	}
	public String getCn(){
		return cn;
	}
	
	/**
	 * Stores into p2pswift. The accessor pair uses the P2PSwift capitalisation, unlike
	 * setP2pReduce below, so match each name exactly when calling it.
	 */
	public OperationPingbackInfo setP2PSwift(String p2pSwift){
		this.p2pswift = p2pSwift;
		
		return this;
	}
	
	
	public String getP2PSwift(){
		return p2pswift;
	}
	
	public OperationPingbackInfo setCache(String cache){
		this.cache = cache;
		return this;
	}
	
	
	public String getCache(){
		return cache;
	}
	
	public OperationPingbackInfo setP2pReduce(String p2pReduce){
		this.p2preduce = p2pReduce;
		return this;
	}
	
	
	public String getP2pReduce(){
		return p2preduce;
	}
	
	public OperationPingbackInfo setTimestamp(String timestamp){
		this.timestamp = timestamp;
		return this;
	}
	
	
	public String getTimestamp(){
		return timestamp;
	}
	
	/**
	 * Writes event_flag. The accessor names drop the underscore.
	 */
	public OperationPingbackInfo setEventflag(String eventflag){
		this.event_flag = eventflag;
		return this;
	}
	
	
	public String getEventflag(){
		return event_flag;
	}
	
	
	/**
	 * tm and tm1 through tm9 are ten independent fields, and setting one never changes another.
	 */
	public OperationPingbackInfo setTm1(String tm1){
		this.tm1 = tm1;
		return this;
	}
	
	
	public String getTm1(){
		return tm1;
	}
	
	public OperationPingbackInfo setLagFlag(String lagFlag){
		this.lagflag = lagFlag;
		return this;
	}
	
	public String getLagFlag(){
		return lagflag;
	}
	
	public OperationPingbackInfo setTm2(String tm2){
		this.tm2 = tm2;
		return this;
	}
	
	public String getTm2(){
		return tm2;
	}
	
	/**
	 * Writes osver. The camel-cased accessor name differs from the field name.
	 */
	public OperationPingbackInfo setOsVer(String osver){
		this.osver = osver;
		return this;
	}
	
	public String getOsVer(){
		return osver;
	}
	
	/**
	 * Writes networktype, which is a different field from networkclass, set by setNetworkClass.
	 */
	public OperationPingbackInfo setNetworkType(String networkType){
		this.networktype = networkType;
		return this;
	}
	
	public String getNetworkType(){
		return networktype;
	}
	
	public OperationPingbackInfo setMemory(String memory){
		this.memory = memory;
		return this;
	}
	
	public String getMemory(){
		return memory;
	}
	
	public OperationPingbackInfo setWifiMode(String wifiMode){
		this.setwifi_mode = wifiMode;
		return this;
	}
	
	public String getWifiMode(){
		return setwifi_mode;
	}
	
	public OperationPingbackInfo setWifiType(String wifiType){
		this.wifi_type = wifiType;
		return this;
	}
	
	public String getWifiType(){
		return wifi_type;
	}
	
	public OperationPingbackInfo setAppremote(String appremote){
		this.appremote = appremote;
		return this;
	}
	
	
	public String getAppremote(){
		return appremote;
	}
	
	public OperationPingbackInfo setWifiLocation(String wifiLocation){
		this.wifi_location = wifiLocation;
		return this;
	}
	
	
	public String getWifiLocation(){
		return wifi_location;
	}
	
	public OperationPingbackInfo setNu(String nu){
		this.nu = nu;
		return this;
	}
	
	
	public String getNu(){
		return nu;
	}
	
	public OperationPingbackInfo setInstall(String install){
		this.install = install;
		return this;
	}
	
	public String getInstall(){
		return install;
	}
	
	public OperationPingbackInfo setMv(String mv){
		this.mv = mv;
		return this;
	}
	
	public String getMv(){
		return mv;
	}
	
	public OperationPingbackInfo setPlayerType(String playerType){
		this.playertype = playerType;
		return this;
	}
	
	public String getPlayerType(){
		return playertype;
	}
	
	public OperationPingbackInfo setPluginType(String pluginType){
		this.plugintype = pluginType;
		return this;
	}
	
	public String getPluginType(){
		return plugintype;
	}
	
	public OperationPingbackInfo setHCDN(String hcdn){
		this.hcdn = hcdn;
		return this;
	}
	
	public String getHCDN(){
		return hcdn;
	}
	
	public OperationPingbackInfo setOtaStatus(String otaStatus){
		this.otastatus = otaStatus;
		return this;
	}
	
	public String getOtaStatus(){
		return otastatus;
	}
	
	public OperationPingbackInfo setManual(String manual){
		this.manual = manual;
		return this;
	}
	
	public String getManual(){
		return manual;
	}
	
	public OperationPingbackInfo setAutoSwitch(String autoSwitch){
		this.autoswitch = autoSwitch;
		return this;
	}
	
	public String getAutoSwitch(){
		return autoswitch;
	}
	
	public OperationPingbackInfo setRate(String rate){
		this.rate = rate;
		return this;
	}
	
	public String getRate(){
		return rate;
	}
	
	public OperationPingbackInfo setUpload(String upload){
		this.upload = upload;
		return this;
	}
	
	public String getUpload(){
		return upload;
	}
	
	public OperationPingbackInfo setSceneType(String sceneType){
		this.scenetype = sceneType;
		return this;
	}
	
	public String getSceneType(){
		return scenetype;
	}
	
	public OperationPingbackInfo setUploadVolume(String uploadVolume){
		this.uploadvolume = uploadVolume;
		return this;
	}
	
	public String getUploadVolume(){
		return uploadvolume;
	}
	
	public OperationPingbackInfo setChannel(String channel){
		this.channel = channel;
		return this;
	}
	
	public String getChannel(){
		return channel;
	}
	
	public OperationPingbackInfo setS3(String s3){
		this.s3 = s3;
		return this;
	}
	
	public String getS3(){
		return s3;
	}
	
	public OperationPingbackInfo setBootWay(String bootWay){
		this.bootway = bootWay;
		return this;
	}
	
	public String getBootWay(){
		return bootway;
	}
	
	/**
	 * The four flash setters map, in order, to flash_internal, flash_intremain, flash_external and
	 * flash_extremain. remain_flash is a fifth, separate field that only setRemainFlash writes.
	 */
	public OperationPingbackInfo setInternalAll(String internalAll){
		this.flash_internal = internalAll;
		return this;
	}
	
	public String getInternalAll(){
		return flash_internal;
	}
	
	public OperationPingbackInfo setInternalRemain(String internalRemain){
		this.flash_intremain = internalRemain;
		return this;
	}
	
	public String getInternalRemain(){
		return flash_intremain;
	}
	
	public OperationPingbackInfo setExternalAll(String externalAll){
		this.flash_external = externalAll;
		return this;
	}
	
	public String getExternalAll(){
		return flash_external;
	}
	
	public OperationPingbackInfo setExternalRemain(String externalRemain){
		this.flash_extremain = externalRemain;
		return this;
	}
	
	public String getExternalRemain(){
		return flash_extremain;
	}
	
	public OperationPingbackInfo setMkt(String mkt){
		this.mkt = mkt;
		return this;
	}
	
	public String getMkt(){
		return mkt;
	}
	
	public OperationPingbackInfo setHcdnVolume(String hcdnVolume){
		this.hcdnvolume = hcdnVolume;
		return this;
	}
	
	public String getHcdnVolume(){
		return hcdnvolume;
	}
	
	public OperationPingbackInfo setQuitStill(String quitStill){
		this.quitstill = quitStill;
		return this;
	}
	
	public String getQuitStill(){
		return quitstill;
	}
	
	public OperationPingbackInfo setQrcodeShow(String qrcodeShow){
		this.qrcodeShow = qrcodeShow;
		return this;
	}
	
	public String getQrcodeShow(){
		return qrcodeShow;
	}
	
	public OperationPingbackInfo setPlugIn(String plugIn){
		this.plugin = plugIn;
		return this;
	}
	
	public String getPlugIn(){
		return plugin;
	}
	
	public OperationPingbackInfo setColor(String color){
		this.color = color;
		return this;
	}
	
	public String getColor(){
		return color;
	}
	
	public OperationPingbackInfo setMac(String mac){
		this.mac = mac;
		return this;
	}
	
	public String getMac(){
		return mac;
	}
	
	public OperationPingbackInfo setStatus(String status){
		this.status = status;
		return this;
	}
	
	public String getStatus(){
		return status;
	}
	
	public OperationPingbackInfo setUrl(String url){
		this.url = url;
		return this;
	}
	
	public String getUrl(){
		return url;
	}
	
	public OperationPingbackInfo setSpeedUp(String speedUp){
		this.speedup = speedUp;
		return this;
	}
	
	public String getSpeedUp(){
		return speedup;
	}
	
	public OperationPingbackInfo setResumeBp(String resumeBp){
		this.resume_bp = resumeBp;
		return this;
	}
	
	public String getResumeBp(){
		return resume_bp;
	}
	
	public OperationPingbackInfo setTm3(String tm3){
		this.tm3 = tm3;
		return this;
	}
	
	public String getTm3(){
		return tm3;
	}
	
	public OperationPingbackInfo setTm4(String tm4){
		this.tm4 = tm4;
		return this;
	}
	
	public String getTm4(){
		return tm4;
	}
	
	/**
	 * The constructor also calls this with PingbackUtil.getRetailer(), and calling it again
	 * replaces that value for this instance only.
	 */
	public OperationPingbackInfo setRetailer(String retailer){
		this.retailer = retailer;
		return this;
	}
	
	public String getRetailer(){
		return retailer;
	}
	
	public OperationPingbackInfo setOpen(String open){
		this.open = open;
		return this;
	}
	
	public String getOpen(){
		return open;
	}
	
	/**
	 * The constructor also calls this with PingbackUtil.get69Code(). The field is named code69
	 * because a Java identifier cannot start with a digit.
	 */
	public OperationPingbackInfo set69Code(String code69){
		this.code69 = code69;
		return this;
	}
	
	public String get69Code(){
		return code69;
	}
	
	public OperationPingbackInfo setErrorMsg(String errorMsg){
		this.errormsg = errorMsg;
		return this;
	}
	
	public String getErrorMsg(){
		return errormsg;
	}
	
	public OperationPingbackInfo setTitle(String title){
		this.title = title;
		return this;
	}
	
	public String getTitle(){
		return title;
	}
	
	public OperationPingbackInfo setLive(String live){
		this.live = live;
		return this;
	}
	
	public String getLive(){
		return live;
	}
	
	/**
	 * Writes the field resolu. Only these accessors use the full word.
	 */
	public OperationPingbackInfo setResolution(String resolution){
		this.resolu = resolution;
		return this;
	}
	
	public String getResolution(){
		return resolu;
	}
	
	/**
	 * Writes othmsg, which is separate from errormsg, set by setErrorMsg.
	 */
	public OperationPingbackInfo setOthMessage(String othMsg){
		this.othmsg = othMsg;
		return this;
	}
	
	public String getOthMessage(){
		return othmsg;
	}
	
	public OperationPingbackInfo setSwitchMode(String switchMode){
		this.switchmode = switchMode;
		return this;
	}
	
	public String getSwitchMode(){
		return switchmode;
	}
	
	public OperationPingbackInfo setNetworkClass(String networkClass){
		this.networkclass = networkClass;
		return this;
	}
	
	public String getNetworkClass(){
		return networkclass;
	}
	
	public OperationPingbackInfo setDalvikHeap(String dalvikHeap){
		this.dalvik_heap = dalvikHeap;
		return this;
	}
	
	public String getDalvikHeap(){
		return dalvik_heap;
	}
	
	public OperationPingbackInfo setDalvikMemory(String dalvikMemory){
		this.dalvik_memory = dalvikMemory;
		return this;
	}
	
	public String getDalvikMemory(){
		return dalvik_memory;
	}
	
	public OperationPingbackInfo setNativeHeap(String nativeHeap){
		this.native_heap = nativeHeap;
		return this;
	}
	
	public String getNativeHeap(){
		return native_heap;
	}
	
	public OperationPingbackInfo setNativeMemory(String nativeMemory){
		this.native_memory = nativeMemory;
		return this;
	}
	
	public String getNativeMemory(){
		return native_memory;
	}
	
	/**
	 * Assigns player_cache without this. because the parameter, named cache, does not shadow that
	 * field. The separate cache field, set by setCache, is left untouched.
	 */
	public OperationPingbackInfo setPlayerCache(String cache){
		player_cache = cache;
		return this;
	}
	
	public String getPlayerCache(){
		return player_cache;
	}
	
	public OperationPingbackInfo setTm5(String tm5){
		this.tm5 = tm5;
		return this;
	}
	
	public String getTm5(){
		return tm5;
	}
	
	public OperationPingbackInfo setTm6(String tm6){
		this.tm6 = tm6;
		return this;
	}
	
	public String getTm6(){
		return tm6;
	}
	
	public OperationPingbackInfo setTm7(String tm7){
		this.tm7 = tm7;
		return this;
	}
	
	public String getTm7(){
		return tm7;
	}
	
	public OperationPingbackInfo setTm8(String tm8){
		this.tm8 = tm8;
		return this;
	}
	
	public String getTm8(){
		return tm8;
	}
	
	public OperationPingbackInfo setTm9(String tm9){
		this.tm9 = tm9;
		return this;
	}
	
	public String getTm9(){
		return tm9;
	}

	/**
	 * Writes vol_total. setHotspotVolume writes the separate vol_hotspot field, so the two volumes
	 * are stored independently.
	 */
	public OperationPingbackInfo setTotalVolume(String volume){
		this.vol_total = volume;
		return this;
	}

	public String getTotalVolume(){
		return vol_total;
	}

	public OperationPingbackInfo setHotspotVolume(String volume){
		this.vol_hotspot = volume;
		return this;
	}

	public String getHotspotVolume(){
		return vol_hotspot;
	}
	
	public OperationPingbackInfo setHotspotConnections(String connections){
		this.hotspot_connections = connections;
		return this;
	}

	public String getHotspotConnections(){
		return hotspot_connections;
	}
	
	public OperationPingbackInfo setHotspotDevices(String devices){
		this.hotspot_devices = devices;
		return this;
	}

	public String getHotspotDevices(){
		return hotspot_devices;
	}

	/**
	 * Stores the carrier id in the field mnc, which starts as "" rather than null.
	 */
	public OperationPingbackInfo setCarrierId(String carrierId){
		this.mnc = carrierId;
		return this;
	}

	public String getCarrierId(){
		return mnc;
	}

	/**
	 * Stores into modem, which starts as null. Passing null here restores the same state as never
	 * calling it.
	 */
	public OperationPingbackInfo setBaseBandVersion(String baseBandVersion){
		this.modem = baseBandVersion;
		return this;
	}

	public String getBaseBandVersion(){
		return modem;
	}

	public OperationPingbackInfo setTaskName(String taskName){
		this.taskname = taskName;
		return this;
	}

	public String getTaskName(){
		return taskname;
	}

	/**
	 * Writes remain_flash, which starts as null, unlike the four flash_ fields, which start as "".
	 */
	public OperationPingbackInfo setRemainFlash(String remainFlash){
		this.remain_flash = remainFlash;
		return this;
	}

	public String getRemainFlash(){
		return remain_flash;
	}

	public OperationPingbackInfo setDlcacheNum(String dlcacheNum){
		this.dlcache_num = dlcacheNum;
		return this;
	}

	public String getDlcacheNum(){
		return dlcache_num;
	}

	public OperationPingbackInfo setCacheSpeed(String cacheSpeed){
		this.cache_speed = cacheSpeed;
		return this;
	}

	public String getCacheSpeed(){
		return cache_speed;
	}

	/**
	 * Writes qimotype, which starts as null, so getQimoType returns null until this runs.
	 */
	public OperationPingbackInfo setQimoType(String qimoType){
		this.qimotype = qimoType;
		return this;
	}

	public String getQimoType(){
		return qimotype;
	}
	/**
	 * The parameter name is plural, but the value is stored as a single string in bind_client,
	 * whose default is null.
	 */
	public OperationPingbackInfo setBindClient(String bindClients){
		this.bind_client = bindClients;
		return this;
	}

	public String getBindClient(){
		return bind_client;
	}
	
	public OperationPingbackInfo setStartType(String startType){
		this.starttype = startType;
		return this;
	}
	
	/**
	 * Writes endtype, not a field named stop. setStartType writes starttype, and the two values
	 * are kept independently.
	 */
	public OperationPingbackInfo setStopType(String stopType){
		this.endtype = stopType;
		return this;
	}


	public String getStartType(){
		return starttype;
	}
	
	public String getStopType(){
		return endtype;
	}

	/**
	 * Writes landerel_hu, which starts as null. It is separate from hu, which setHu writes and which
	 * starts as "".
	 */
	public OperationPingbackInfo setLanderelHu(String landerel_hu){
		this.landerel_hu = landerel_hu;
		return this;
	}

	/**
	 * Returns null until setLanderelHu runs, even when hu has been set.
	 */
	public String getLanderelHu(){
		return landerel_hu;
	}

	/**
	 * Writes landerel_husy, which starts as null. It is separate from husy, which setHusy writes.
	 */
	public OperationPingbackInfo setLanderelHusy(String landerel_husy){
		this.landerel_husy = landerel_husy;
		return this;
	}

	public String getLanderelHusy(){
		return landerel_husy;
	}


	/**
	 * Writes vrsapi, which starts as null.
	 */
	public OperationPingbackInfo setVrsApi(String vrsapi){
		this.vrsapi = vrsapi;
		return this;
	}

	public String getVrsApi() {
		return vrsapi;
	}
	
	/**
	 * Replaces the "0" default. Passing null here makes getHDMIIn return null.
	 */
	public OperationPingbackInfo setHDMIIn(String hdmiIn){
		this.hdmi_in = hdmiIn;
		return this;
	}

	public String getHDMIIn() {
		return hdmi_in;
	}

	/**
	 * Takes a boolean rather than a String, so registered can only become "1" or "0". For example,
	 * setDeviceRegistered(true) makes getDeviceRegistered() return "1", and false makes it return
	 * "0".
	 */
	public OperationPingbackInfo setDeviceRegistered(boolean registered){
		this.registered = registered ? "1" : "0";
		return this;
	}

	/**
	 * A null result means setDeviceRegistered was never called, which differs from "0", the value
	 * stored for false.
	 */
	public String getDeviceRegistered() {
		return registered;
	}

	/**
	 * Writes ai_voice, which starts as null.
	 */
	public OperationPingbackInfo setAiVoice(String ai_voice) {
		this.ai_voice = ai_voice;
		return this;
	}

	public String getAiVoice() {
		return ai_voice;
	}
	
	/**
	 * Writes short_video, the last null-defaulted field. getShortVideo returns null until this
	 * runs.
	 */
	public OperationPingbackInfo setShortVideo(String shortVideo) {
		this.short_video = shortVideo;
		return this;
	}

	public String getShortVideo() {
		return short_video;
	}
}
