/*
 * Wires the QimoHelper singleton to its callback listeners and starts or stops its service. The
 * constructor registers every listener through init once, so the start and stop calls only need to
 * toggle the service. startQimoService stamps the device name, device ID and the sys.device.pcba
 * property before starting. Both start and stop write the sys.dongle.service.state system
 * property, but only when the helper reports success.
 */
package com.telledex.multiscreen.qimo;

import android.content.Context;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.multiscreen.dlna.DLNAListenerHandler;
import com.telledex.multiscreen.dlna.mediarender.StandardDLNAListenerImpl;
import com.telledex.multiscreen.qplay.QPlayListenerImpl;
import com.telledex.qimo.QimoHelper;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.MLog;

import java.util.Vector;

public class QimoService
{

	private final String TAG = "Qimo";

	private Context mContext;

	private QimoHelper mQimoHelper;

	private LandeRelMSListener mQiyiMSListener;

	private DLNAListenerHandler mDLNAHandler;

	private QPlayListenerImpl mQPlayListener;

	private StandardDLNAListenerImpl mStandardDLNAListener;

	public QimoService(Context context)
	{
		mContext = context;
		init();
	}

	/**
	 * Stops the service when the object is collected, so that a lost reference does not leave the
	 * helper running.
	 */
	protected void finalize() throws Throwable
	{
		stopQimoService();
		mQimoHelper = null;
	};

	/**
	 * Init Qimo SDK
	 */
	private void init()
	{
		mQiyiMSListener = new LandeRelMSListener();
		mQimoHelper = QimoHelper.getInstance();
		// The same helper singleton receives every callback, so registering a listener here
		// replaces nothing local.
		mQimoHelper.registerQimoCallback(mQiyiMSListener);
		mDLNAHandler = new DLNAListenerHandler(mContext);
		mQPlayListener = new QPlayListenerImpl(mContext);
		mStandardDLNAListener = new StandardDLNAListenerImpl(mContext);
		// The DLNA handler is given both listeners before it is registered, so it has its targets
		// before the first callback can arrive.
		mDLNAHandler.setStandardDLNAListener(mStandardDLNAListener);
		mDLNAHandler.setQPlayDLNAListener(mQPlayListener);
		mQimoHelper.registerDLNACallback(mDLNAHandler);
		// The QPlay listener is registered twice: once as a QPlay callback, and once through the
		// DLNA handler that holds it.
		mQimoHelper.registerQPlayCallback(mQPlayListener);
		mQimoHelper.registerAVTransportCallback(mStandardDLNAListener);
	}

	public boolean startQimoService(String serviceInterface)
	{
		MLog.i(TAG, "start QiyiMultiScreen Service");

		mQimoHelper.setName(DeviceUtils.getDeviceName());
		mQimoHelper.setLanderelSN(CommonUtil.getDeviceId());
		// Falls back to an empty string when the property is unset.
		mQimoHelper.setLanderelPCBA(SystemProperties.get("sys.device.pcba", ""));

		boolean ret = mQimoHelper.start(serviceInterface);

		MLog.i(TAG, "Start Qimo Service...[" + (ret ? "Success" : "Fail") + "]");

		if (ret)
		{
			// The state property is left unchanged on failure, so it keeps its previous value.
			SystemProperties.set("sys.dongle.service.state", "start");
		}

		return ret;
	}

	public boolean stopQimoService()
	{
		boolean ret = mQimoHelper.stop();

		MLog.i(TAG, "Stop Qimo Service...[" + (ret ? "Success" : "Fail") + "]");

		if (ret)
		{
			SystemProperties.set("sys.dongle.service.state", "stop");
		}

		return ret;
	}

	public void setDeviceName(String devicename)
	{
		mQimoHelper.setName(devicename);
	}

	public Vector<String> getClientList()
	{
		return mQimoHelper.getClientList();
	}
}
