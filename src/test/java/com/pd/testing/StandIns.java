/*
 * Starts an OutletSimulator and, through Main.start, a CloudServer holding a family of three users
 * plus any state a test adds. It then points the app at them and stores Dad's login in AppEngine's
 * settings. Tests use the static helpers to set the phone's network and to run the main looper
 * until something happens. The instance methods aim the app at the outlet relay, open the outlet's
 * control screen and count what the cloud stored. close must run after each test: it drops the
 * app's outlet connections, then stops both servers.
 */
package com.pd.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pd.communication.RestClient;
import com.pd.cow_outletplugin.activity.DeviceControlActivity;
import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.network.ProtocolTcpController;
import com.pd.cow_outletplugin.network.ProtocolUdpController;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.protocol.ProtocolUtils;
import com.pd.engine.AppEngine;
import com.pd.standin.CloudServer;
import com.pd.standin.Main;
import com.pd.standin.OutletSimulator;
import com.pd.util.BusProvider;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cloud and outlet stand-ins for a test, with a family of three whose admin (Dad, phone
 * +86-13800000001) is logged in on this phone.
 */
public class StandIns implements AutoCloseable {

    /**
     * Dad's phone, shared by the app's settings and the cloud's user 1.
     */
    public static final String PHONE = "+86-13800000001";
    /**
     * The lamp's MAC, used with its colons in intents and without them as the protocol source
     * address.
     */
    public static final String LAMP = "AC:CF:23:00:00:01";
    public static final String BSSID = "11:22:33:44:55:66";
    /** The family's outlet d1 in the cloud state. */
    public static final String LAMP_DEVICE = ",devices:[{device_id:'d1',family_id:'f1',mac:'" + LAMP
            + "',nickname:'Lamp',bssid:'" + BSSID + "',product_id:3}]";

    public final OutletSimulator outlets;
    public final CloudServer cloud;

    public StandIns(String extraState) throws Exception {
        outlets = new OutletSimulator();
        // Gson parses this leniently, so unquoted names and single quotes are accepted. Dad (type
        // 0) and Mum have author codes and phone models; Lily has neither.
        JsonObject state = JsonParser.parseString("{users:[{user_id:'1',phone:'" + PHONE
                + "',nickname:'Dad',user_head:'',family_id:'f1',type:0,author_code:'code1',phone_model:'Pixel'},"
                + "{user_id:'2',phone:'+86-13800000002',nickname:'Mum',user_head:'',family_id:'f1',type:1,"
                + "author_code:'code2',phone_model:'Moto'},{user_id:'3',phone:'+86-13800000003',nickname:'Lily',user_head:'',"
                + "family_id:'f1',type:1}],latency_ms:0" + extraState + "}").getAsJsonObject();
        cloud = Main.start(state, outlets);
        // what an earlier test's device page learnt from its plugin list
        RestClient.DJN_TCP_SERVER_IP = null;
        RestClient.DJN_TCP_SERVER_PORT = -1;
        // The app's server base goes to this CloudServer, and djn.esptouch.target to loopback.
        System.setProperty("djn.server", cloud.getBaseUrl());
        System.setProperty("djn.esptouch.target", "127.0.0.1");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Set before AppEngine.init, so anything it reads from the SIM at start already sees cn.
        shadowOf(tm).setSimCountryIso("cn");
        AppEngine.getInstance().init(RuntimeEnvironment.getApplication());
        // Dad's id, code and phone match user 1 in the cloud's state, so the app's requests go out
        // as his login. init must run first.
        AppEngine.getInstance().getSetting().setUserId("1");
        AppEngine.getInstance().getSetting().setAuthorCode("code1");
        AppEngine.getInstance().getSetting().setPhoneNum(PHONE);
    }

    /** The phone on a Wi-Fi (or, with a null SSID, on the mobile network only). */
    public static void wifi(String ssid, String bssid) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null SSID gives a connected mobile network; any other SSID gives a connected Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ssid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports "<unknown ssid>" when there is no SSID, and real SSIDs in double quotes,
        // as startedFromControl passes them.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        // The BSSID is set as given, even on the mobile network.
        shadowOf(info).setBSSID(bssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Where the device page's plugin cache puts the relay. */
    public void relayKnown() {
        // Points the app at the simulator's relay on loopback with server id 1, undoing the reset
        // the constructor makes.
        RestClient.DJN_TCP_SERVER_IP = "127.0.0.1";
        RestClient.DJN_TCP_SERVER_PORT = outlets.getRelayPort();
        RestClient.DJN_TCP_SERVER_ID = 1;
    }

    /**
     * The extras DeviceFragment.toPluginActivity gives DeviceControlActivity for the family's
     * outlet d1 ("Lamp", on the Wi-Fi BSSID given); deviceIp is null when it is reached through
     * the relay.
     */
    public Intent control(String bssid, String deviceIp) {
        DeviceScanResult device = new DeviceScanResult();
        device.setDeviceId("d1");
        device.setMac(LAMP);
        device.setNickName("Lamp");
        device.setBssid(bssid);
        device.setIp(deviceIp);
        device.setProductId(3);
        // The firmware TCP address is the relay too, whichever way deviceIp points.
        device.setFirmware_tcp_ip("127.0.0.1");
        device.setFirmware_tcp_port(outlets.getRelayPort());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        intent.putExtra("deviceId", "d1");
        intent.putExtra("device", device);
        intent.putExtra("deviceType", "3");
        intent.putExtra("deviceMac", LAMP);
        intent.putExtra("deviceNickname", "Lamp");
        intent.putExtra("bssid", bssid);
        intent.putExtra("deviceIp", deviceIp);
        intent.putExtra("deviceIsonline", true);
        intent.putExtra("deviceAC", 0);
        intent.putExtra("deviceUSB", 0);
        intent.putExtra("deviceClockCount", 0);
        return intent;
    }

    /**
     * Opens the control screen of the outlet d1 on the LAN, taps the view once the outlet has
     * answered, and gives back the intent of the screen it starts.
     */
    public Intent startedFromControl(int viewId) throws Exception {
        // Home Wi-Fi with the lamp's own BSSID, plus deviceIp on loopback, lets the control screen
        // reach the outlet on the same network.
        wifi("\"HomeWifi\"", BSSID);
        ActivityController<DeviceControlActivity> control = Robolectric
                .buildActivity(DeviceControlActivity.class, control(BSSID, "127.0.0.1")).setup();
        // version is a private field of DeviceControlActivity, read by reflection. It stays null
        // until the outlet's answer is handled, and await keeps the looper running meanwhile.
        await(() -> ReflectionHelpers.getField(control.get(), "version") != null);
        control.get().findViewById(viewId).performClick();
        // Gives null if the tap started no activity.
        Intent started = shadowOf(control.get()).getNextStartedActivity();
        // The control screen is torn down before its started intent is returned.
        control.pause().stop().destroy();
        return started;
    }

    /** The size of a list of the cloud's state, 0 while it has none. */
    public int count(String list) {
        JsonObject state = cloud.getState();
        return state.has(list) ? state.getAsJsonArray(list).size() : 0;
    }

    /** Stops the stand-ins, and drops the app's connections to the outlets. */
    @Override
    public void close() {
        // Connections are dropped first, while the servers they point at still run; only then do
        // both servers stop.
        ProtocolUdpController.removeAllController();
        ProtocolTcpController.removeAllController();
        cloud.stop();
        outlets.stop();
    }

    /**
     * What the bus carries while the lamp's screens wait: another outlet's request timing out, then
     * the lamp refusing cmd without the 4-byte error code.
     */
    public static void otherTimeoutThenRefusal(Cmd cmd) {
        ProtocolEntity other = new ProtocolEntity();
        // An entity for another outlet (MAC ending 09, not the lamp's 01), addressed with Dad's
        // number without the plus and dash, and marked as timed out.
        other.setBytes(ProtocolUtils.getEntityByCmdStatus("8613800000001", "ACCF23000009").getBytes(), 0);
        other.setOutTime(true);
        BusProvider.getInstance().post(other);
        ProtocolEntity refusal = new ProtocolEntity();
        // The refusal comes from the lamp (LAMP without colons) to Dad's number, with flag 2 and a
        // 2-byte body, shorter than the 4-byte error code.
        refusal.setCmd(cmd);
        refusal.setFlag((byte) 2);
        refusal.setSrcMac(LAMP.replace(":", ""));
        refusal.setDestMac("8613800000001");
        refusal.setBody(new byte[2]);
        BusProvider.getInstance().post(refusal);
        // Runs the work the bus posts queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds (at most 20 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 20 ms of real time, then advances the looper's clock by the same 20
        // ms. A condition already true returns at once, and after 20000 ms an AssertionError ends
        // the test. Exceptions from the condition pass through.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
