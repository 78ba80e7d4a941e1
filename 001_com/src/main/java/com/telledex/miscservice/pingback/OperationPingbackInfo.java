/*
 * Holds one operation report as text fields, layered on the base record's fields. Setters return
 * the same instance, so a caller can fill a record in one chained expression and then read it back
 * through the getters. The constructor sets the base fields t, pf, p, p1 and p2 to fixed codes and
 * fills retailer and code69 from CommonUtils, so every new record starts with those values before
 * any caller setter runs. The base setters are overridden only to narrow their return type. No
 * setter here checks, trims or converts its argument, so durations and byte counts are stored as
 * text and null is stored as given.
 */
package com.telledex.miscservice.pingback;

import com.telledex.miscservice.utils.CommonUtils;

/**
 * Carries the base fields, reached through setT, setPf, setP, setP1, setP2, setPu and setDeviceid,
 * plus its own fields. A field that is never set keeps its start value: "" for most, "0" for hdv
 * and null for modem. Code that reads the getters sees that value, not an absent entry.
 */
public class OperationPingbackInfo extends BasePingbackInfo {
    
    private String ct      = "";              //根据技术给出的英文缩写给出的平台 
    private String ybid    = "";              //应用市场分发渠道代码 
    private String v       = "";              //app版本号 
    /**
     * Besides modem, this is the only field that does not start as "". getHdv returns "0" until
     * setHdv replaces it.
     */
    private String hdv     = "0";             //硬件版本 
    /**
     * These five fields are written only together, by setHWID, which replaces all of them in one
     * call. No other method in this class reads or writes them.
     */
    private String hwid_product     = "";
    private String hwid_platform    = "";     
    private String hwid_function    = "";     
    private String hwid_board       = "";     
    private String hwid_channel     = "";     
    /**
     * setIssuc and setEc write separate fields, and neither copies its value to the other. The
     * equality named in the note holds only if the caller sets both with the same value, e.g.
     * setEc("0").setIssuc("0").
     */
    private String issuc   = "";              //equal to ec 
    private String ec      = "";              //错误代码 0表示成功（必传） 
    private String tm      = "";              //消耗时间（必传） 
    private String cnt     = "";              //消耗的流量 单位byte（必传） 
    private String s2      = "";              //会话id/token id 
    private String pshtp   = "";              //推流服务器的url（必传） 
    private String conttp  = "";              //推流/搜流的文件名（必传） 
    private String csize   = "";              //推流/搜流的文件大小 
    /**
     * Read and written through getvideores and setvideores. No accessor has hdmi_fps in its name.
     */
    private String hdmi_fps     = "";         //添加vid格式参数 
    private String flashwritten = "";         //添加已使用flash大小参数 
    private String crashtp = "";              //添加崩溃或者anr类型参数 
    private String eclog   = "";              //添加崩溃或者anr上传文件编码参数 
    private String netsgl  = "";              //代表网络情况 
    private String dt      = "";              //代表网络类型 
    private String hdmi    = "";              //代表Hdmi硬件信号触发 
    private String edid    = "";              //代表Hdmi模式 
    private String dolby    = "";             //Hdmi模式 音轨格式 
    private String se      = "";              //代表开始或结束停留秒数，此类型判跳至路由类型re，取值e或s 
    private String ra      = "";              //代表长按键盘时路由类型，取值1和2，表示上下快速跳转，fw中路由编号从0开始，因此pb上传的键值需要加-1上传 
    private String r       = "";              //代表遥控器键值和方式，自定义形式，具体根据需求返回。路由信息re=k，key=(dpad,back,menu,voice)(0,1,2,3)，长按/短按=（long，shortclick）（1,0） 
    private String from    = "";              //fromPackage from 
    private String to      = "";              //toPackage to 
    private String ssid    = "";              //wifi ssid 
    private String wifipw  = "";              //wifi password 
    private String nwspeed = "";              //network speed 
    private String hu      = "";              //hu 将秒转换成时h,分s,秒m 
    private String husy    = "";              //husy 发布时间 
    private String issuc2  = "";              //issuc2 为广告页给出的成功状态码 
    private String mcv     = "";              //mcv 为云控服务返回的版本号 
    private String cn      = "";              //cn为产品编号 
    private String p2pswift = "";             //P2P慢加速flag 
    private String cache    = "";             //是否http预缓存成功（0-失败 1-成功） 
    private String p2preduce = "";            //是否P2P自消耗（0-否 1-是） 
    private String timestamp = "";            //timestamp 当前精确时间戳-SystemClock.uptimeReal 
    private String event_flag = "";           //event type 唯一标示字段 
    private String tm1      = "";             //time 播放延迟时间 
    private String lagflag  = "";             //播放是否卡顿 
    private String tm2      = "";             //tm2 总播放时间 
    private String osver    = "";             //android os version 
    private String networktype = "";          //wifi/ethernet/2g/3g/4g indentify the network type 
    private String memory   = "";             //the memory of the system 
    /**
     * The set prefix is part of the field name. setWifiMode and getWifiMode are the accessors that
     * reach it.
     */
    private String setwifi_mode = "";         //wifi ap mode/station mode 
    private String wifi_type    = "";         //single band/dual band 支持双频与否 
    private String appremote    = "";         //band remote with application 
    private String wifi_location = "";        //wifi phone location 
    private String nu       = "";             //nu 分享设备UCode字段 
    private String install  = "";             //应用分享时设备的安装类型 0-当前版本非已安装版本，1-当前版本是已安装版本 
    private String mv       = "";             //分享设备系统版本号 
    private String playertype = "";           //platform.player 播放器类型 
    private String plugintype = "";           //plugin type 插件类型 
    private String hcdn     = "";             //java hcdn/dts hcdn 返回的地址 
    private String otastatus= "";             //ota status 0-refuse,1-update 是否更新，0-取消更新，1-立即更新 
    private String manual   = "";             //manual update 手动更新 
    private String autoswitch = "";           //auto switch 配置自动切换 
    private String rate     = "";             //rate 码率 
    private String upload   = "";             //update mode 自动或手动 上传方式 
    private String scenetype= "";             //scene type 场景类型 应用暂停开启 或 完全关闭 
    private String uploadvolume= "";          //upload volume 上传文件大小 
    /**
     * This field is separate from hwid_channel. setChannel writes this one, and the channel
     * argument of setHWID writes the other.
     */
    private String channel  = "";             //channel 渠道 上传时候的渠道 
    private String s3       = "";             //s3 屏幕方向 
    private String bootway  = "";             //bootway 
    /**
     * The four flash fields are reached through setInternalAll, setInternalRemain, setExternalAll
     * and setExternalRemain. Each stores its own text, and no remaining value is computed from a
     * total.
     */
    private String flash_internal = "";       //internal flash capacity 内置flash总容量 单位：M为单位 
    private String flash_intremain = "";      //internal flash remaining capacity 内置flash剩余容量 
    private String flash_external = "";       //external flash capacity 外置flash总容量 
    private String flash_extremain = "";      //external flash remaining capacity 外置flash剩余容量 
    private String mkt      = "";             //云控返回的市场标记。 
    private String hcdnvolume= "";            //获取道的HCDN流量 
    private String quitstill = "";            //大APK 退出收尾动画 
    private String qrcodeShow = "";           //电视端展示的APP二维码
    private String plugin   = "";             //插件开放 
    private String color    = "";             //颜色 
    private String mac      = "";             //手机机身Mac地址 
    private String status   = "";             //交互状态流转 
    private String url      = "";             //apk下载地址URL 
    private String speedup  = "";             //加速标志位： 0-无加速 1-http慢加速 2-P2P慢加速 3-http秒下 4-P2P秒下 
    private String resume_bp= "";             //是否支持断点续传：0-不支持 1-支持 
    private String tm3      = "";             //下载总时长 
    private String tm4      = "";             //下载耗时 
    private String retailer = "";             //每个渠道自己的渠道号 
    private String open     = "";             //open boot source info 
    private String code69   = "";             //69 parameter 
    private String errormsg = "";             //showed in osd when error occurs 
    private String title    = "";             //智能资源事件-translate to contentType type标题 
    private String live     = "";             //智能资源事件-live 直播类型 
    private String resolu   = "";             //智能资源事件-resolution 分辨率: 尽量用应用的固定值(TV端的现有的标准) 
    private String othmsg   = "";             //智能资源事件-其它信息 
    private String switchmode= "";            //场景切换-switch mode 模式切换 
    private String networkclass = "";        //场景切换-network class 手机的网络级别: 2g/3g/4g/wifi 
    private String dalvik_heap = "";          //dalvik heap 
    private String dalvik_memory = "";        //dalvik memory 
    private String native_heap = "";          //native heap 
    private String native_memory = "";        //native memory 
    private String player_cache = "";         //player cache 
    private String tm5      = "";             //tm5 源站下载总时长 
    private String tm6      = "";             //tm6 源站下载耗时 
    private String tm7      = "";             //tm7 p2p外网下载耗时 
    private String tm8      = "";             //tm8 p2p外网总耗时 
    private String tm9      = "";             //tm9 P2P命中率 
    private String vol_total = "";            //total traffic volume 所有流量 
    private String vol_hotspot = "";          //hotspot traffic volume 热点流量 
    private String hotspot_connections = "";  //hotspot connections 热点连接数 
    private String hotspot_devices = "";      //hotspot devices 热点设备数 
    private String wifidisplay = "";          //提供无线投屏的相关信息 
    /**
     * Reached through setCarrierId and getCarrierId.
     */
    private String mnc      = "";             //modem mnc 
    /**
     * Unlike the fields around it, this one starts as null. getBaseBandVersion returns null, not
     * "", until setBaseBandVersion runs, so callers that use the result must allow for null.
     */
    private String modem    = null;            //modem version 
    private String taskname = "";             //task name 
    private String ota_rbstep = "";           //OTA升级,回滚步骤 

    /**
     * Instance field initializers run before this body. The values written here for retailer and
     * code69 therefore replace their "" defaults and are not overwritten by them. A later call to
     * setRetailer or set69Code replaces them again.
     */
    public OperationPingbackInfo() {
        // The five base codes are literal strings. p1 and p2 repeat p with one and two trailing
        // zeros ("39", "390", "3900"), but nothing derives one from another, so editing p alone
        // leaves p1 and p2 unchanged.
        setT("11");
        setPf("3");
        setP("39");
        setP1("390");
        setP2("3900");
        // CommonUtils is called once per construction. Each record keeps the values returned when
        // it was built, whatever CommonUtils returns for records built later.
        setRetailer(CommonUtils.getRetailer());
        set69Code(CommonUtils.get69Code());
    }

    /**
     * Each base-setter override lets the base setter store the value, then returns this typed as
     * OperationPingbackInfo. A chain such as new OperationPingbackInfo().setPu(pu).setEc("0")
     * therefore keeps the subclass type and can go on to setters declared in this class.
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
     * The constructor sets neither pu nor deviceid. Both keep whatever the base class starts them
     * with until these setters run.
     */
    @Override
    public OperationPingbackInfo setPu(String pu) {
        super.setPu(pu);
        return this;
    }

    /**
     * The returned reference is this same object, not a copy. Setters called on it later change
     * this record.
     */
    @Override
    public OperationPingbackInfo setDeviceid(String deviceid) {
        super.setDeviceid(deviceid);
        return this;
    }

    public String getCt() {
        return ct;
    }

    /**
     * Setters store the argument reference as is, with no null check or format check. setCt(null)
     * replaces the "" default with null, and getCt then returns null.
     */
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
     * Arguments map one to one, in order, onto hwid_product, hwid_platform, hwid_function,
     * hwid_board and hwid_channel. All five are String, so two swapped arguments still compile.
     * Every part is overwritten, so changing one part means passing the other four again.
     */
    public OperationPingbackInfo setHWID(String product,String platform,
                                         String function,String board,
                                         String channel) {
        this.hwid_product  = product;
        this.hwid_platform = platform;
        this.hwid_function = function;
        this.hwid_board    = board;
        this.hwid_channel  = channel;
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

    /**
     * The error code is stored as text, so a numeric code 0 must be passed as "0". Nothing here
     * converts or range-checks it.
     */
    public OperationPingbackInfo setEc(String ec) {
        this.ec = ec;
        return this;
    }

    public String getTm() {
        return tm;
    }

    /**
     * tm and tm1 to tm9 are ten independent fields, each with its own setter. Setting tm leaves
     * tm1 to tm9 unchanged.
     */
    public OperationPingbackInfo setTm(String tm) {
        this.tm = tm;
        return this;
    }

    public String getCnt() {
        return cnt;
    }

    /**
     * The byte count arrives already as text. For example, String.valueOf(2048L) stores "2048".
     * Nothing here parses it or rejects a negative or non-numeric value.
     */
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
     * These accessors use lower-case names and read and write hdmi_fps.
     */
    public String getvideores()
    {
        return hdmi_fps;
    }
    
    public OperationPingbackInfo setvideores(String videores) {
        this.hdmi_fps = videores;
        return this;
    }
    
    public String getFlashwritten()
    {
        return flashwritten;
    }
    
    public OperationPingbackInfo setFlashwritten(String flashwritten) {
        this.flashwritten = flashwritten;
        return this;
    }
    
    public String getCrashtp()
    {
        return crashtp;
    }
    
    public OperationPingbackInfo setCrashtp(String crashtp) {
        this.crashtp = crashtp;
        return this;
    }
    
    public String getEclog()
    {
        return eclog;
    }
    
    public OperationPingbackInfo setEclog(String eclog) {
        this.eclog = eclog;
        return this;
    }    
    
    public String getNetsgl()
    {
        return netsgl;
    }
    
    public OperationPingbackInfo setNetsgl(String netsgl) {
        this.netsgl = netsgl;
        return this;
    }
    
    public String getDt()
    {
        return dt;
    }
    
    public OperationPingbackInfo setDt(String dt) {
        this.dt = dt;
        return this;
    }
    
    public String getHdmi()
    {
        return hdmi;
    }
    
    public OperationPingbackInfo setHdmi(String hdmi) {
        this.hdmi = hdmi;
        return this;
    }
    
    /**
     * Upper-case accessors for the edid field.
     */
    public String getEDID()
    {
        return edid;
    }
    
    public OperationPingbackInfo setEDID(String edid) {
        this.edid = edid;
        return this;
    }
    
    public String getDolby()
    {
        return dolby;
    }
    
    public OperationPingbackInfo setDolby(String dolby) {
        this.dolby = dolby;
        return this;
    }
    
    public String getSe()
    {
        return se;
    }
    
    /**
     * Any string is stored. The e or s values named in the field note are not enforced by this
     * setter.
     */
    public OperationPingbackInfo setSe(String se) {
        this.se = se;
        return this;
    }
    
    public String getRa()
    {
        return ra;
    }
    
    public String getR()
    {
        return r;
    }
    
    /**
     * The -1 adjustment described in the field note is not applied here. This setter stores
     * exactly the text the caller passes.
     */
    public OperationPingbackInfo setRa(String ra) {
        this.ra = ra;
        return this;
    }
    
    /**
     * The key and press-type text is free-form. The caller builds the whole string, and this
     * setter stores it unchanged.
     */
    public OperationPingbackInfo setR(String r) {
        this.r = r;
        return this;
    }
    
    public OperationPingbackInfo setFrom(String from) {
		this.from = from;
		return this;
	}
    
    public String getFrom() {
        return from;
    }
    
    public OperationPingbackInfo setTo(String to) {
		this.to = to;
		return this;
	}
    
    public String getTo() {
        return to;
    }
    
    public OperationPingbackInfo setSsid(String ssid) {
		this.ssid = ssid;
		return this;
	}
    
    public String getSsid() {
        return ssid;
    }

    public OperationPingbackInfo setWifipw(String wifipw) {
		this.wifipw = wifipw;
		return this;
	}
    
    public String getWifipw() {
        return wifipw;
    }

    public OperationPingbackInfo setNwspeed(String nwspeed) {
		this.nwspeed = nwspeed;
		return this;
	}
    
    public String getNwspeed() {
        return nwspeed;
    }
    
    /**
     * The time conversion named in the field note is not done here. The caller passes text that is
     * already converted.
     */
    public OperationPingbackInfo setHu(String hu) {
		this.hu = hu;
		return this;
	}
    
    public String getHu() {
        return hu;
    }
    
    public OperationPingbackInfo setHusy(String husy) {
		this.husy = husy;
		return this;
	}
    
    public String getHusy() {
        return husy;
    }
    
    public OperationPingbackInfo setIssuc2(String issuc2) {
		this.issuc2 = issuc2;
		return this;
	}
    
    public String getIssuc2() {
        return issuc2;
    }
    
    /**
     * Upper-case accessor names for the mcv field.
     */
    public OperationPingbackInfo setMCV(String mcv) {
		this.mcv = mcv;
		return this;
	}
    
    public String getMCV() {
        return mcv;
    }
    
    public OperationPingbackInfo setCn(String cn) {
		this.cn = cn;
		return this;
	}
    
    public String getCn() {
        return cn;
    }

    /**
     * Writes p2pswift. The accessor name and parameter use different capitals from the field.
     */
    public OperationPingbackInfo setP2PSwift(String p2pSwift) {
        this.p2pswift = p2pSwift;
        return this;
    }

    public String getP2PSwift() {
        return p2pswift;
    }

    /**
     * Writes the cache field only. setPlayerCache has a parameter also named cache but writes
     * player_cache, so the two values never overwrite each other.
     */
    public OperationPingbackInfo setCache(String cache) {
        this.cache = cache;
        return this;
    }

    public String getCache() {
        return cache;
    }

    public OperationPingbackInfo setP2pReduce(String p2preduce) {
        this.p2preduce = p2preduce;
        return this;
    }

    public String getP2pReduce() {
        return p2preduce;
    }
    
    public OperationPingbackInfo setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getTimestamp() {
        return timestamp;
    }
    
    /**
     * Writes event_flag, the field with an underscore that this accessor name leaves out.
     */
    public OperationPingbackInfo setEventflag(String eventflag) {
        this.event_flag = eventflag;
        return this;
    }

    public String getEventflag() {
        return event_flag;
    }
    
    public OperationPingbackInfo setTm1(String tm1) {
        this.tm1 = tm1;
        return this;
    }

    public String getTm1() {
        return tm1;
    }

    /**
     * The parameter is named flag, and the value goes to lagflag.
     */
    public OperationPingbackInfo setLagFlag(String flag) {
        this.lagflag = flag;
        return this;
    }

    public String getLagFlag() {
        return lagflag;
    }
    
    public OperationPingbackInfo setTm2(String tm2) {
        this.tm2 = tm2;
        return this;
    }

    public String getTm2() {
        return tm2;
    }
    
    public OperationPingbackInfo setOsVer(String osver) {
        this.osver = osver;
        return this;
    }

    public String getOsVer() {
        return osver;
    }
    
    public OperationPingbackInfo setNetworkType(String networktype) {
        this.networktype = networktype;
        return this;
    }

    public String getNetworkType() {
        return networktype;
    }
    
    public OperationPingbackInfo setMemory(String memory) {
        this.memory = memory;
        return this;
    }

    public String getMemory() {
        return memory;
    }
    
    /**
     * Writes setwifi_mode. The parameter name wifimode does not match the field name.
     */
    public OperationPingbackInfo setWifiMode(String wifimode) {
        this.setwifi_mode = wifimode;
        return this;
    }

    public String getWifiMode() {
        return setwifi_mode;
    }
    
    public OperationPingbackInfo setWifiType(String wifitype) {
        this.wifi_type = wifitype;
        return this;
    }

    public String getWifiType() {
        return wifi_type;
    }
    
    public OperationPingbackInfo setAppremote(String appremote) {
        this.appremote = appremote;
        return this;
    }

    public String getAppremote() {
        return appremote;
    }
    
    /**
     * Writes wifi_location. Like the other wifi setters, it stores the text without checking it.
     */
    public OperationPingbackInfo setWifiLocation(String wifi_location) {
        this.wifi_location = wifi_location;
        return this;
    }

    public String getWifiLocation() {
        return wifi_location;
    }
    
    public OperationPingbackInfo setNu(String nu) {
        this.nu = nu;
        return this;
    }

    public String getNu() {
        return nu;
    }
    
    public OperationPingbackInfo setInstall(String install) {
        this.install = install;
        return this;
    }

    public String getInstall() {
        return install;
    }

    public OperationPingbackInfo setMv(String mv) {
        this.mv = mv;
        return this;
    }

    public String getMv() {
        return mv;
    }
    
    public OperationPingbackInfo setPlayerType(String playerType) {
        this.playertype = playerType;
        return this;
    }

    public String getPlayerType() {
        return playertype;
    }

    public OperationPingbackInfo setPluginType(String plugintype) {
        this.plugintype = plugintype;
        return this;
    }

    public String getPluginType() {
        return plugintype;
    }

    /**
     * Upper-case accessors for hcdn. The stored value is whatever text the caller passes.
     */
    public OperationPingbackInfo setHCDN(String hcdn) {
        this.hcdn = hcdn;
        return this;
    }

    public String getHCDN() {
        return hcdn;
    }

    public OperationPingbackInfo setOtaStatus(String otastatus) {
        this.otastatus = otastatus;
        return this;
    }

    public String getOtaStatus() {
        return otastatus;
    }
    
    public OperationPingbackInfo setManual(String manual) {
        this.manual = manual;
        return this;
    }

    public String getManual() {
        return manual;
    }

    public OperationPingbackInfo setAutoSwitch(String autoswitch) {
        this.autoswitch = autoswitch;
        return this;
    }

    public String getAutoSwitch() {
        return autoswitch;
    }
    
    public OperationPingbackInfo setRate(String rate) {
        this.rate = rate;
        return this;
    }

    public String getRate() {
        return rate;
    }
    
    public OperationPingbackInfo setUpload(String upload) {
        this.upload = upload;
        return this;
    }

    public String getUpload() {
        return upload;
    }
    
    /**
     * Writes scenetype. This field is separate from switchmode, which setSwitchMode writes.
     */
    public OperationPingbackInfo setSceneType(String scenetype) {
        this.scenetype = scenetype;
        return this;
    }

    public String getSceneType() {
        return scenetype;
    }
    
    /**
     * The parameter named volume goes to uploadvolume. This field is separate from hcdnvolume,
     * vol_total and vol_hotspot.
     */
    public OperationPingbackInfo setUploadVolume(String volume) {
        this.uploadvolume = volume;
        return this;
    }

    public String getUploadVolume() {
        return uploadvolume;
    }

    /**
     * Writes only the channel field. hwid_channel keeps whatever setHWID last stored.
     */
    public OperationPingbackInfo setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public String getChannel() {
        return channel;
    }
    
    public OperationPingbackInfo setS3(String s3) {
        this.s3 = s3;
        return this;
    }

    public String getS3() {
        return s3;
    }
        
    public OperationPingbackInfo setBootWay(String bootway) {
        this.bootway = bootway;
        return this;
    }

    public String getBootWay() {
        return bootway;
    }
    
    public OperationPingbackInfo setInternalAll(String internalAll) {
        this.flash_internal = internalAll;
        return this;
    }

    public String getInternalAll() {
        return flash_internal;
    }
    
    public OperationPingbackInfo setInternalRemain(String internalRemain) {
        this.flash_intremain = internalRemain;
        return this;
    }

    public String getInternalRemain() {
        return flash_intremain;
    }
    
    public OperationPingbackInfo setExternalAll(String externalAll) {
        this.flash_external = externalAll;
        return this;
    }

    public String getExternalAll() {
        return flash_external;
    }
    
    /**
     * Total and remaining flash are independent. The class does not check that remaining is at
     * most the total, e.g. setExternalAll("100") with setExternalRemain("200") is kept as given.
     */
    public OperationPingbackInfo setExternalRemain(String externalRemain) {
        this.flash_extremain = externalRemain;
        return this;
    }

    public String getExternalRemain() {
        return flash_extremain;
    }
        
    public OperationPingbackInfo setMkt(String mkt) {
        this.mkt = mkt;
        return this;
    }

    public String getMkt() {
        return mkt;
    }
    
    public OperationPingbackInfo setHcdnVolume(String hcdnvolume) {
        this.hcdnvolume = hcdnvolume;
        return this;
    }

    public String getHcdnVolume() {
        return hcdnvolume;
    }
    
    public OperationPingbackInfo setQuitStill(String quitstill) {
        this.quitstill = quitstill;
        return this;
    }

    public String getQuitStill() {
        return quitstill;
    }
    
    public OperationPingbackInfo setQrcodeShow(String qrcodeShow) {
        this.qrcodeShow = qrcodeShow;
        return this;
    }

    public String getQrcodeShow() {
        return qrcodeShow;
    }

    public OperationPingbackInfo setPlugIn(String plugin) {
        this.plugin = plugin;
        return this;
    }

    public String getPlugIn() {
        return plugin;
    }
    
    public OperationPingbackInfo setColor(String color) {
        this.color = color;
        return this;
    }

    public String getColor() {
        return color;
    }

    public OperationPingbackInfo setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public OperationPingbackInfo setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }
    
    public OperationPingbackInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }
    
    /**
     * The accelerator codes in the field note are not checked. setSpeedUp("5") is stored like any
     * listed code.
     */
    public OperationPingbackInfo setSpeedUp(String speedUp) {
    	this.speedup =  speedUp;
    	return this;
    }
    
    public String getSpeedUp() {
       return speedup;
    }
    
    /**
     * Writes resume_bp. As with the other flags, a value outside 0 or 1 is stored unchanged.
     */
    public OperationPingbackInfo setResumeBp(String resumeBp) {
    	this.resume_bp = resumeBp;
    	return this;
    }
    
    public String getResumeBp() {
        return resume_bp;
    }    
    
    public OperationPingbackInfo setTm3(String tm3) {
        this.tm3 = tm3;
        return this;
    }

    public String getTm3() {
        return tm3;
    }
    
    public OperationPingbackInfo setTm4(String tm4) {
        this.tm4 = tm4;
        return this;
    }

    public String getTm4() {
        return tm4;
    }    
    
    /**
     * Overwrites the retailer value the constructor read from CommonUtils. Call it after
     * construction to report a different retailer for this record only.
     */
    public OperationPingbackInfo setRetailer(String retailer) {
        this.retailer = retailer;
        return this;
    }

    public String getRetailer() {
        return retailer;
    }
    
    public OperationPingbackInfo setOpen(String open) {
        this.open = open;
        return this;
    }

    public String getOpen() {
        return open;
    }
    
    /**
     * Like setRetailer, this replaces the constructor's CommonUtils value for this record alone.
     * Other records keep their own values.
     */
    public OperationPingbackInfo set69Code(String code69) {
        this.code69 = code69;
        return this;
    }

    public String get69Code() {
        return code69;
    }
    
    public OperationPingbackInfo setErrorMsg(String errorMsg) {
        this.errormsg = errorMsg;
        return this;
    }

    public String getErrorMsg() {
        return errormsg;
    }
    
    public OperationPingbackInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
    
    public OperationPingbackInfo setLive(String live) {
        this.live = live;
        return this;
    }

    public String getLive() {
        return live;
    }
    
    /**
     * Writes resolu, the short field behind the longer accessor name.
     */
    public OperationPingbackInfo setResolution(String resolu) {
        this.resolu = resolu;
        return this;
    }

    public String getResolution() {
        return resolu;
    }
    
    /**
     * Writes othmsg. The accessor spells the field name out in full.
     */
    public OperationPingbackInfo setOthMessage(String othMsg) {
        this.othmsg = othMsg;
        return this;
    }

    public String getOthMessage() {
        return othmsg;
    }
    
    /**
     * Writes switchmode. The value is free text and is not checked against any list of modes.
     */
    public OperationPingbackInfo setSwitchMode(String switchMode) {
        this.switchmode = switchMode;
        return this;
    }

    public String getSwitchMode() {
        return switchmode;
    }
    
    public OperationPingbackInfo setNetworkClass(String networkclass) {
        this.networkclass = networkclass;
        return this;
    }

    public String getNetworkClass() {
        return networkclass;
    }

    /**
     * The four heap and memory values are set separately, and none is derived from another. The
     * record does not check that a heap value fits within its memory value.
     */
    public OperationPingbackInfo setDalvikHeap(String dalvik_heap) {
        this.dalvik_heap = dalvik_heap;
        return this;
    }

    public String getDalvikHeap() {
        return dalvik_heap;
    }
    
    public OperationPingbackInfo setDalvikMemory(String dalvik_memory) {
        this.dalvik_memory = dalvik_memory;
        return this;
    }

    public String getDalvikMemory() {
        return dalvik_memory;
    }
    
    public OperationPingbackInfo setNativeHeap(String native_heap) {
        this.native_heap = native_heap;
        return this;
    }

    public String getNativeHeap() {
        return native_heap;
    }    
    
    public OperationPingbackInfo setNativeMemory(String native_memory) {
        this.native_memory = native_memory;
        return this;
    }

    public String getNativeMemory() {
        return native_memory;
    }

    /**
     * The parameter is named cache but writes player_cache. It never touches the cache field
     * written by setCache.
     */
    public OperationPingbackInfo setPlayerCache(String cache) {
        this.player_cache = cache;
        return this;
    }
    
    public String getPlayerCache() {
        return player_cache;
    }
    
    public OperationPingbackInfo setTm5(String tm5) {
        this.tm5 = tm5;
        return this;
    }
    
    public String getTm5() {
        return tm5;
    }
    
    public OperationPingbackInfo setTm6(String tm6) {
        this.tm6 = tm6;
        return this;
    }
    
    public String getTm6() {
        return tm6;
    }
    
    public OperationPingbackInfo setTm7(String tm7) {
        this.tm7 = tm7;
        return this;
    }
    
    public String getTm7() {
        return tm7;
    }
    
    public OperationPingbackInfo setTm8(String tm8) {
        this.tm8 = tm8;
        return this;
    }
    
    public String getTm8() {
        return tm8;
    }
    
    /**
     * tm9 holds a ratio, per its note, but is stored as text like the timings tm5 to tm8. The
     * caller formats it before passing it.
     */
    public OperationPingbackInfo setTm9(String tm9) {
        this.tm9 = tm9;
        return this;
    }

    public String getTm9() {
        return tm9;
    }
    
    /**
     * Writes vol_total. The hotspot volume set next is independent, and nothing checks that it
     * stays within the total.
     */
    public OperationPingbackInfo setTotalVolume(String vol_total) {
        this.vol_total = vol_total;
        return this;
    }
    
    public String getTotalVolume() {
        return vol_total;
    }
    
    public OperationPingbackInfo setHotspotVolume(String vol_hotspot) {
        this.vol_hotspot = vol_hotspot;
        return this;
    }
    
    public String getHotspotVolume() {
        return vol_hotspot;
    }
    
    /**
     * Connection and device counts are stored as text in separate fields. Neither is computed from
     * the other.
     */
    public OperationPingbackInfo setHotspotConnections(String hotspot_connections) {
        this.hotspot_connections = hotspot_connections;
        return this;
    }
    
    public String getHotspotConnections() {
        return hotspot_connections;
    }
    
    public OperationPingbackInfo setHotspotDevices(String hotspot_devices) {
        this.hotspot_devices = hotspot_devices;
        return this;
    }
    
    public String getHotspotDevices() {
        return hotspot_devices;
    }

    public OperationPingbackInfo setWifiDisplay(String wifidisplay) {
        this.wifidisplay = wifidisplay;
        return this;
    }

    public String getWifiDisplay() {
        return wifidisplay;
    }

    /**
     * The carrier id goes to the mnc field.
     */
    public OperationPingbackInfo setCarrierId(String carrierId) {
        this.mnc = carrierId;
        return this;
    }

    public String getCarrierId() {
        return mnc;
    }

    /**
     * Passing "" here makes getBaseBandVersion return "" instead of its starting null. Passing
     * null returns the field to its start state.
     */
    public OperationPingbackInfo setBaseBandVersion(String baseBandVersion) {
        this.modem = baseBandVersion;
        return this;
    }

    public String getBaseBandVersion() {
        return modem;
    }
    
    /**
     * Writes taskname. Any string is stored, including null.
     */
    public OperationPingbackInfo setTaskName(String taskName) {
        this.taskname = taskName;
        return this;
    }

    public String getTaskName() {
        return taskname;
    }
    
    /**
     * Writes ota_rbstep. Like every other setter, it returns this so the chain can go on.
     */
    public OperationPingbackInfo setOtaRbStep(String step) {
        this.ota_rbstep = step;
        return this;
    }
    
    public String getOtaRbStep() {
        return ota_rbstep;
    }    
}
