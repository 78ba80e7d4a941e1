/*
 * Collects optional feedback fields through chained setters and flattens the ones that were set
 * into key/value string pairs, which FeedbackControl sends as JSON. Each setter stores one value
 * and returns this, so calls chain. getFeedbackInfoPairList walks each field in a fixed order,
 * skipping null strings and int fields still at -1, and builds a fresh list on each call. The STR_
 * constants are the exact keys that end up in the JSON.
 */
package com.telledex.miscservice.dongle;

import android.util.Pair;

import java.util.ArrayList;

public class FeedbackInfo
{
	private static final String TAG = "Feedback";

	/**
	 * These keys are used verbatim in the pair list and therefore in the JSON body. Most are
	 * snake_case, but fbApplog and feedbackContent are camelCase, so renaming a constant changes
	 * the key that is sent.
	 */
	private static final String STR_TICKET 				= "ticket";
	private static final String STR_CONTENT 			= "content";
	private static final String STR_CATEGORY_ID 		= "category_id";
	private static final String STR_V_ID 				= "v_id";
	private static final String STR_V_TITLE 			= "v_title";
	private static final String STR_FLASH_SOUND 		= "flash_sound";
	private static final String STR_FLASH_VERSION		= "flash_version";
	private static final String STR_RECORD 				= "record";
	private static final String STR_SPEED_TEST 			= "speed_test";
	private static final String STR_IP 					= "ip";
	private static final String STR_PLAYER_VERSION 		= "player_version";
	private static final String STR_IE_VERSION 			= "ie_version";
	private static final String STR_UPLEVEL_URL 		= "uplevel_url";
	private static final String STR_QQ 					= "qq";
	private static final String STR_PHONE 				= "phone";
	private static final String STR_EMAIL 				= "email";
	private static final String STR_LOGIN_EMAIL 		= "login_email";
	private static final String STR_ISP 				= "isp";
	private static final String STR_CITY 				= "city";
	private static final String STR_PROVINCE 			= "province";
	private static final String STR_COUNTRY 			= "country";
	private static final String STR_INPUT_CITY 			= "input_city";
	private static final String STR_INPUT_PROVINCE 		= "input_province";
	private static final String STR_INPUT_COUNTRY 		= "input_country";
	private static final String STR_INPUT_ISP 			= "input_isp";
	private static final String STR_RT1 				= "rt1";
	private static final String STR_RT2 				= "rt2";
	private static final String STR_DOC_ID 				= "doc_id";
	private static final String STR_USER_ID 			= "user_id";
	private static final String STR_FB_SELFCLASS 		= "fb_selfclass";
	private static final String STR_FB_APPLOG 			= "fbApplog";
	private static final String STR_FB_CLASS 			= "fb_class";
	private static final String STR_ENTRY_CLASS 		= "entry_class";
	private static final String STR_FEEDBACKCONTENT 	= "feedbackContent";
	private static final String STR_FORMAT 				= "format";
	private static final String STR_DEVICE_NAME 		= "device_name";
	private static final String STR_POST_CODE 			= "post_code";
	private static final String STR_QYID 				= "qyid";
	private static final String STR_NET_STATE 			= "net_state";

	/**
	 * User-Agent is used here only as a key in the pair list, with its hyphen and capitals;
	 * nothing in this code turns it into an HTTP header.
	 */
	private static final String STR_USER_AGENT 			= "User-Agent";
	private static final String STR_QYPID 				= "qypid";
	/**
	 * The four int fields use -1 to mean "not set". getFeedbackInfoPairList leaves out any of them
	 * still at -1, so a real value of -1 can never be sent.
	 */
	private int _qq = -1;
	private int _category_id = -1;
	private int _rt1 = -1;
	private int _rt2 = -1;
	/**
	 * String fields stay null until set, and null means the key is omitted. An empty string is
	 * still sent, as a key with an empty value.
	 */
	private String _content;
	private String _v_id;
	private String _v_title;
	private String _flash_sound;
	private String _flash_version;
	private String _record;
	private String _speed_test;
	private String _IP;
	private String _player_version;
	private String _ie_version;
	private String _uplevel_url;
	private String _phone;
	private String _email;
	private String _login_email;
	private String _isp;
	private String _city;
	private String _province;
	private String _country;
	private String _input_city;
	private String _input_province;
	private String _input_country;
	private String _input_isp;
	private String _doc_id;
	private String _user_id;
	private String _fb_selfclass;
	private String _fb_applog;
	private String _fb_class;
	private String _entry_class;
	private String _feedbackContent;
	private String _format;
	private String _device_name;
	private String _post_code;
	private String _qyid;
	private String _User_Agent;
	private String _qypid;
	/**
	 * Only setTicket fills this field. FeedbackControl keeps its own static ticket and does not
	 * copy it here, so the "ticket" key is sent only when setTicket was called.
	 */
	private String _ticket;
	private String _net_state;

	/**
	 * Reassigns the -1 that _qq already has from its initializer. The other three ints get their
	 * -1 from their initializers alone.
	 */
	public FeedbackInfo()
	{
		this._qq = -1;
	}

	/**
	 * Setters store the argument as given, with no validation, and return this so calls chain,
	 * e.g. new FeedbackInfo().setCategoryID(7).setContent(text).
	 */
	public FeedbackInfo setTicket(String t)
	{
		_ticket = t;
		return this;
	}

	public FeedbackInfo setEntryClass(String entry_cls)
	{
		_entry_class = entry_cls;
		return this;
	}

	public FeedbackInfo setFbClass(String fb_cls)
	{
		_fb_class = fb_cls;
		return this;
	}
	
	/**
	 * Stored under the key qypid, which is separate from qyid set by setQYID.
	 */
	public FeedbackInfo setQypid(String pid)
	{
		_qypid = pid;
		return this;
	}

	public FeedbackInfo setIP(String ip)
	{
		_IP = ip;
		return this;
	}

	public FeedbackInfo setUserAgent(String useragent)
	{
		_User_Agent = useragent;
		return this;
	}

	public FeedbackInfo setIeversion(String ieversion)
	{
		_ie_version = ieversion;
		return this;
	}

	public FeedbackInfo setEmail(String mail)
	{
		_email = mail;
		return this;
	}

	public FeedbackInfo setContent(String content)
	{
		_content = content;
		return this;
	}

	public FeedbackInfo setPhone(String phone)
	{
		_phone = phone;
		return this;
	}

	public FeedbackInfo setUplevelURL(String uplevel_url)
	{
		_uplevel_url = uplevel_url;
		return this;
	}

	public FeedbackInfo setVid(String v_id)
	{
		_v_id = v_id;
		return this;
	}

	public FeedbackInfo setVtitle(String v_title)
	{
		_v_title = v_title;
		return this;
	}

	public FeedbackInfo setFlashSound(String flash_sound)
	{
		_flash_sound = flash_sound;
		return this;
	}

	public FeedbackInfo setFlashVersion(String flash_version)
	{
		_flash_version = flash_version;
		return this;
	}

	public FeedbackInfo setRecord(String record)
	{
		_record = record;
		return this;
	}

	public FeedbackInfo setSpeedTest(String speed_test)
	{
		_speed_test = speed_test;
		return this;
	}

	public FeedbackInfo setPlayerVersion(String player_version)
	{
		_player_version = player_version;
		return this;
	}

	/**
	 * Stored as an int and written as a decimal string by getFeedbackInfoPairList.
	 * FeedbackControl's JSON builder parses it back, so 7 becomes "7" and then the JSON number 7.
	 */
	public FeedbackInfo setCategoryID(int id)
	{
		_category_id = id;
		return this;
	}

	public FeedbackInfo setISP(String isp)
	{
		_isp = isp;
		return this;
	}

	public FeedbackInfo setLoginEmail(String email)
	{
		_login_email = email;
		return this;
	}

	public FeedbackInfo setCity(String city)
	{
		_city = city;
		return this;
	}

	public FeedbackInfo setProvince(String province)
	{
		_province = province;
		return this;
	}

	public FeedbackInfo setCountry(String country)
	{
		_country = country;
		return this;
	}

	/**
	 * The input_ setters fill keys separate from city, province, country and isp, so both sets can
	 * be sent together.
	 */
	public FeedbackInfo setInputCity(String city)
	{
		_input_city = city;
		return this;
	}

	public FeedbackInfo setInpuProvince(String province)
	{
		_input_province = province;
		return this;
	}

	public FeedbackInfo setInputCountry(String country)
	{
		_input_country = country;
		return this;
	}

	public FeedbackInfo setInputISP(String isp)
	{
		_input_isp = isp;
		return this;
	}

	/**
	 * Fills feedbackContent, a key separate from content set by setContent. Both are sent when
	 * both are set.
	 */
	public FeedbackInfo setFeedbackContent(String content)
	{
		_feedbackContent = content;
		return this;
	}

	/**
	 * rt1 and rt2, like qq, go out as JSON strings such as "12", because only category_id is
	 * turned back into a number when the JSON is built.
	 */
	public FeedbackInfo setRt1(int rt1)
	{
		_rt1 = rt1;
		return this;
	}

	public FeedbackInfo setRt2(int rt2)
	{
		_rt2 = rt2;
		return this;
	}

	public FeedbackInfo setDocID(String id)
	{
		_doc_id = id;
		return this;
	}

	public FeedbackInfo setUserID(String id)
	{
		_user_id = id;
		return this;
	}

	public FeedbackInfo setFbSelfClass(String self_class)
	{
		_fb_selfclass = self_class;
		return this;
	}

	public FeedbackInfo setFbApplog(String fb_applog)
	{
		_fb_applog = fb_applog;
		return this;
	}

	public FeedbackInfo setFormat(String format)
	{
		_format = format;
		return this;
	}

	public FeedbackInfo setDeviceName(String deviceName)
	{
		_device_name = deviceName;
		return this;
	}

	/**
	 * Passing -1 here clears the value, since -1 is the sentinel for an unset qq.
	 */
	public FeedbackInfo setQQ(int qq)
	{
		_qq = qq;
		return this;
	}

	public FeedbackInfo setPostCode(String postCode)
	{
		_post_code = postCode;
		return this;
	}

	public FeedbackInfo setQYID(String qyid) {
		_qyid = qyid;
		return this;
	}

	public FeedbackInfo setNetState(String netState)
	{
		_net_state = netState;
		return this;
	}

	/**
	 * Builds a new list from the current field values on each call, so setters called afterwards
	 * do not change a list already returned. Pairs come out in a fixed order: ticket, then
	 * category_id, then the rest roughly alphabetical by field name. Each key appears at most
	 * once.
	 */
	public ArrayList<Pair<String, String>> getFeedbackInfoPairList()
	{
		ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
		// Each block below adds one pair only when its field was set, meaning non-null for strings
		// and not -1 for ints.
		if (_ticket != null) {
			Pair<String, String> ticktPair = new Pair<String, String>(STR_TICKET, _ticket);
			list.add(ticktPair);
		}

		// Written as a decimal string, e.g. 7 gives "7". A negative id other than -1, such as -5,
		// is kept as "-5".
		if (_category_id != -1) {
			list.add(new Pair<String, String>(STR_CATEGORY_ID,
					Integer.toString(_category_id)));
		}

		if (_city != null) {
			Pair<String, String> cityPair = new Pair<String, String>(STR_CITY, _city);
			list.add(cityPair);
		}

		if (_content != null) {
			Pair<String, String> contentPair = new Pair<String, String>(STR_CONTENT, _content);
			list.add(contentPair);
		}

		if (_country != null) {
			Pair<String, String> countryPair = new Pair<String, String>(STR_COUNTRY, _country);
			list.add(countryPair);
		}

		if (_device_name != null) {
			Pair<String, String> devicenamePair = new Pair<String, String>(STR_DEVICE_NAME, _device_name);
			list.add(devicenamePair);
		}

		if (_doc_id != null) {
			Pair<String, String> docIDPair = new Pair<String, String>(STR_DOC_ID, _doc_id);
			list.add(docIDPair);
		}

		if (_email != null) {
			Pair<String, String> emailPair = new Pair<String, String>(STR_EMAIL, _email);
			list.add(emailPair);
		}

		if (_entry_class != null) {
			Pair<String, String> entryclsPair = new Pair<String, String>(STR_ENTRY_CLASS, _entry_class);
			list.add(entryclsPair);
		}

		if (_fb_applog != null) {
			Pair<String, String> fbapplogPair = new Pair<String, String>(STR_FB_APPLOG, _fb_applog);
			list.add(fbapplogPair);
		}

		if (_fb_class != null) {
			Pair<String, String> fbclassPair = new Pair<String, String>(STR_FB_CLASS, _fb_class);
			list.add(fbclassPair);
		}

		if (_fb_selfclass != null) {
			Pair<String, String> fbselfclassPair = new Pair<String, String>(STR_FB_SELFCLASS, _fb_selfclass);
			list.add(fbselfclassPair);
		}

		if (_feedbackContent != null) {
			Pair<String, String> fbcontentPair = new Pair<String, String>(STR_FEEDBACKCONTENT, _feedbackContent);
			list.add(fbcontentPair);
		}

		if (_flash_sound != null) {
			Pair<String, String> flssoundPair = new Pair<String, String>(STR_FLASH_SOUND, _flash_sound);
			list.add(flssoundPair);
		}

		if (_flash_version != null) {
			Pair<String, String> flsversionPair = new Pair<String, String>(STR_FLASH_VERSION, _flash_version);
			list.add(flsversionPair);
		}

		if (_format != null) {
			Pair<String, String> formatPair = new Pair<String, String>(STR_FORMAT, _format);
			list.add(formatPair);
		}

		if (_ie_version != null) {
			Pair<String, String> ieverPair = new Pair<String, String>(STR_IE_VERSION, _ie_version);
			list.add(ieverPair);
		}

		if (_input_city != null) {
			Pair<String, String> icityPair = new Pair<String, String>(STR_INPUT_CITY, _input_city);
			list.add(icityPair);
		}

		if (_input_country != null) {
			Pair<String, String> icountryPair = new Pair<String, String>(STR_INPUT_COUNTRY, _input_country);
			list.add(icountryPair);
		}

		if (_input_isp != null) {
			Pair<String, String> iispPair = new Pair<String, String>(STR_INPUT_ISP, _input_isp);
			list.add(iispPair);
		}

		if (_input_province != null) {
			Pair<String, String> iprovincePair = new Pair<String, String>(STR_INPUT_PROVINCE, _input_province);
			list.add(iprovincePair);
		}

		if (_IP != null) {
			Pair<String, String> ipPair = new Pair<String, String>(STR_IP, _IP);
			list.add(ipPair);
		}

		if (_isp != null) {
			Pair<String, String> ispPair = new Pair<String, String>(STR_ISP, _isp);
			list.add(ispPair);
		}

		if (_login_email != null) {
			Pair<String, String> loginEmailPair = new Pair<String, String>(STR_LOGIN_EMAIL, _login_email);
			list.add(loginEmailPair);
		}

		if (_net_state != null) {
			Pair<String, String> netstatePair = new Pair<String, String>(STR_NET_STATE, _net_state);
			list.add(netstatePair);
		}

		if (_phone != null) {
			Pair<String, String> phonePair = new Pair<String, String>(STR_PHONE, _phone);
			list.add(phonePair);
		}

		if (_player_version != null) {
			Pair<String, String> playerverPair = new Pair<String, String>(STR_PLAYER_VERSION, _player_version);
			list.add(playerverPair);
		}

		if (_post_code != null) {
			Pair<String, String> postcodePair = new Pair<String, String>(STR_POST_CODE, _post_code);
			list.add(postcodePair);
		}

		if (_province != null) {
			Pair<String, String> proPair = new Pair<String, String>(STR_PROVINCE, _province);
			list.add(proPair);
		}

		// qq is the only contact field held as an int and follows the same -1 rule as category_id.
		if (_qq != -1) {
			Pair<String, String> qqPair = new Pair<String, String>(STR_QQ, Integer.toString(_qq));
			list.add(qqPair);
		}

		if (_qyid != null) {
			Pair<String, String> qyidPair = new Pair<String, String>(STR_QYID, _qyid);
			list.add(qyidPair);
		}
		
		if (_qypid != null) {
			Pair<String, String> qypidPair = new Pair<String, String>(STR_QYPID, _qypid);
			list.add(qypidPair);
		}

		if (_record != null) {
			Pair<String, String> recPair = new Pair<String, String>(STR_RECORD, _record);
			list.add(recPair);
		}

		// rt1 and rt2 are checked separately, so either one can be sent without the other.
		if (_rt1 != -1) {
			Pair<String, String> rt1Pair = new Pair<String, String>(STR_RT1, Integer.toString(_rt1));
			list.add(rt1Pair);
		}

		if (_rt2 != -1) {
			Pair<String, String> rt2Pair = new Pair<String, String>(STR_RT2, Integer.toString(_rt2));
			list.add(rt2Pair);
		}

		if (_speed_test != null) {
			Pair<String, String> speedTPair = new Pair<String, String>(STR_SPEED_TEST, _speed_test);
			list.add(speedTPair);
		}

		if (_uplevel_url != null) {
			Pair<String, String> uplevelurlPair = new Pair<String, String>(STR_UPLEVEL_URL, _uplevel_url);
			list.add(uplevelurlPair);
		}

		if (_User_Agent != null) {
			Pair<String, String> userAgentPair = new Pair<String, String>(STR_USER_AGENT, _User_Agent);
			list.add(userAgentPair);
		}

		if (_user_id != null) {
			Pair<String, String> useridPair = new Pair<String, String>(STR_USER_ID, _user_id);
			list.add(useridPair);
		}

		if (_v_id != null) {
			Pair<String, String> vidPair = new Pair<String, String>(STR_V_ID, _v_id);
			list.add(vidPair);
		}

		if (_v_title != null) {
			Pair<String, String> vtitlePair = new Pair<String, String>(STR_V_TITLE, _v_title);
			list.add(vtitlePair);
		}

		// An object with nothing set returns an empty list, which FeedbackControl's JSON builder
		// turns into {}.
		return list;
	}
}
