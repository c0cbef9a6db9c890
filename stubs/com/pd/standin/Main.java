package com.pd.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * STAND-IN runner: starts the cloud server and the outlet stand-ins from a state file (see
 * stubs/state.json) and keeps them up until the process ends. The state's "outlets" are simulated
 * ({mac, on_wifi, ac, usb}); the relay address is filled in.
 */
public class Main {

    /** Starts both stand-ins from the state and returns the cloud server; the outlets are in outletsOf. */
    public static CloudServer start(JsonObject state, OutletSimulator outlets) throws Exception {
        if (state.has("outlets")) {
            for (JsonElement e : state.getAsJsonArray("outlets")) {
                JsonObject o = e.getAsJsonObject();
                OutletSimulator.Outlet outlet = outlets.add(o.get("mac").getAsString(),
                        !o.has("on_wifi") || o.get("on_wifi").getAsBoolean());
                outlet.ac = o.has("ac") && o.get("ac").getAsBoolean();
                outlet.usb = o.has("usb") && o.get("usb").getAsBoolean();
            }
        }
        JsonObject relay = new JsonObject();
        relay.addProperty("ip", "127.0.0.1");
        relay.addProperty("port", outlets.getRelayPort());
        state.add("relay", relay);
        return new CloudServer(state);
    }

    public static void main(String[] args) throws Exception {
        OutletSimulator outlets = new OutletSimulator();
        CloudServer cloud = start(CloudServer.load(new File(args.length > 0 ? args[0] : "stubs/state.json")), outlets);
        System.out.println("cloud server stand-in: " + cloud.getBaseUrl() + " (run the app with -Ddjn.server="
                + cloud.getBaseUrl() + ")");
        System.out.println("outlet stand-ins: UDP 127.0.0.1:" + OutletSimulator.DEVICE_PORT + ", relay 127.0.0.1:"
                + outlets.getRelayPort());
        Thread.currentThread().join();
    }
}
