package com.telledex.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.landerel.airplay.IAirplayReceiver;
import com.landerel.app.content.LanderelStateReceiver;
import com.landerel.qimo.IQimoReceiver;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.pushscreen.airplay.AirplayHandler;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Network up and down, as MultiScreenService's StatusReceiver hears them, start and stop the
 * protocol servers through MediaCenterServiceStateMachine. The plugin's receivers are replaced by
 * ones that record the commands instead of binding the network.
 */
@RunWith(RobolectricTestRunner.class)
// The state machines and the handlers are process singletons: a sandbox of its own
// (instrumentedPackages is part of the sandbox key) gives this test fresh ones.
@Config(application = Application.class, instrumentedPackages = "com.telledex.mediacenter")
public class ServiceStateMachineTest {
    private final List<String> calls = new ArrayList<String>();
    private int airplayStarts;

    @Test
    public void networkUpStartsTheServersByMaskRenameReachesThemNetworkDownStopsThem() throws Exception {
        Application app = prepare();
        QimoHandler.getInstance().setQimoReceiver(new IQimoReceiver() {
            @Override
            public Object controlCommand(String cmd, Object... params) {
                return record("qimo." + cmd);
            }
        });
        AirplayHandler.getInstance().setAirplayReceiver(new IAirplayReceiver() {
            @Override
            public Object controlCommand(String cmd, Object... args) {
                // The first start fails, as when the port is still held.
                if (cmd.equals("startService") && airplayStarts++ == 0) {
                    record("airplay." + cmd);
                    return Boolean.FALSE;
                }
                return record("airplay." + cmd);
            }
        });
        MultiScreenService service = Robolectric.buildService(MultiScreenService.class).create().get();

        app.sendBroadcast(network(NetworkInfo.State.CONNECTED));
        settle();
        // Qimo and the push service are the mandatory set; AirPlay alone is started again.
        assertEquals("[qimo.startQimoService, airplay.startService, qimo.startPushService, airplay.startService]",
                started().toString());

        calls.clear();
        service.deviceRename("Living room");
        settle();
        assertEquals("[qimo.setDeviceName, airplay.changeHostName]", calls.toString());

        calls.clear();
        app.sendBroadcast(network(NetworkInfo.State.DISCONNECTED));
        settle();
        assertEquals("[qimo.stopQimoService, qimo.stopPushService, airplay.stopService]", started().toString());
    }

    @Test
    public void stopWhileQimoKeepsFailingToStartStopsTheServers() throws Exception {
        Application app = prepare();
        QimoHandler.getInstance().setQimoReceiver(new IQimoReceiver() {
            @Override
            public Object controlCommand(String cmd, Object... params) {
                return cmd.equals("startQimoService") ? Boolean.FALSE : record("qimo." + cmd);
            }
        });
        AirplayHandler.getInstance().setAirplayReceiver(new IAirplayReceiver() {
            @Override
            public Object controlCommand(String cmd, Object... args) {
                return record("airplay." + cmd);
            }
        });
        Robolectric.buildService(MultiScreenService.class).create();

        app.sendBroadcast(network(NetworkInfo.State.CONNECTED));
        settle();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        // each failed start waits 2s before the next one
        for (int i = 0; i < 8 && !started().contains("qimo.stopQimoService"); i++) {
            settle();
        }
        assertEquals("[airplay.startService, qimo.startPushService, qimo.stopQimoService, qimo.stopPushService,"
                + " airplay.stopService]", started().toString());
    }

    private static Application prepare() {
        String iface = "lo"; // the servers come up on this machine alone
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        // The misc service app is not installed here.
        shadowOf(app).declareActionUnbindable("com.telledex.miscservice.MiscService");
        // the TV app's state receiver needs the TV app's start, which this test does not run
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof LanderelStateReceiver) {
                app.unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);

        // As the media-center start does before it starts MultiScreenService.
        SimplePlayer.initialize();
        PSPPluginManager.getInstance().initProtocolPlugin();
        return app;
    }

    private synchronized Object record(String call) {
        calls.add(call);
        return Boolean.TRUE;
    }

    private synchronized List<String> started() {
        List<String> res = new ArrayList<String>();
        for (String c : calls) {
            if (c.contains(".start") || c.contains(".stop")) res.add(c);
        }
        return res;
    }

    private static Intent network(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
                true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

}
