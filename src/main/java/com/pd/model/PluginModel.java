/*
 * One plugin entry of the plugin list; the getter returns the parsed firmware array itself, not a
 * copy.
 */
package com.pd.model;

/**
 * A plugin of the plugin list (action 300): its entrance name and firmwares.
 */
public class PluginModel {

    private String plugin_entrance;
    private FirmwareModel[] nns_firmware_info;

    public String getPlugin_entrance() {
        return plugin_entrance;
    }

    public FirmwareModel[] getNns_firmware_info() {
        return nns_firmware_info;
    }
}
