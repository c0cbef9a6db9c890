package com.pd.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pd.communication.RestClient;
import com.pd.engine.AppEngine;
import com.pd.standin.CloudServer;
import com.pd.standin.Main;
import com.pd.standin.OutletSimulator;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The cloud and outlet stand-ins for a test, with a family of two whose admin (Dad, phone
 * +86-13800000001) is logged in on this phone.
 */
public class StandIns implements AutoCloseable {

    public static final String PHONE = "+86-13800000001";

    public final OutletSimulator outlets;
    public final CloudServer cloud;

    public StandIns(String extraState) throws Exception {
        outlets = new OutletSimulator();
        JsonObject state = JsonParser.parseString("{users:[{user_id:'1',phone:'" + PHONE
                + "',nickname:'Dad',user_head:'',family_id:'f1',type:0,author_code:'code1',phone_model:'Pixel'},"
                + "{user_id:'2',phone:'+86-13800000002',nickname:'Mum',user_head:'',family_id:'f1',type:1,"
                + "author_code:'code2',phone_model:'Moto'}]" + extraState + "}").getAsJsonObject();
        cloud = Main.start(state, outlets);
        System.setProperty("djn.server", cloud.getBaseUrl());
        System.setProperty("djn.esptouch.target", "127.0.0.1");
        AppEngine.getInstance().init(RuntimeEnvironment.getApplication());
        AppEngine.getInstance().getSetting().setUserId("1");
        AppEngine.getInstance().getSetting().setAuthorCode("code1");
        AppEngine.getInstance().getSetting().setPhoneNum(PHONE);
    }

    /** The phone on a Wi-Fi (or, with a null SSID, on the mobile network only). */
    public static void wifi(String ssid, String bssid) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ssid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(info).setBSSID(bssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Where the device page's plugin cache puts the relay. */
    public void relayKnown() {
        RestClient.DJN_TCP_SERVER_IP = "127.0.0.1";
        RestClient.DJN_TCP_SERVER_PORT = outlets.getRelayPort();
        RestClient.DJN_TCP_SERVER_ID = 1;
    }

    @Override
    public void close() {
        cloud.stop();
        outlets.stop();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
