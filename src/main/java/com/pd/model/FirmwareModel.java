/*
 * Holds one firmware entry of the plugin list, with field names matching the reply's keys. It also
 * keeps a link back to the plugin that contains it. Parsed values have getters only.
 */
package com.pd.model;

/**
 * One firmware of a plugin, as the plugin list (action 300) gives it: its version and download
 * address, and the relay server its outlets use.
 */
public class FirmwareModel {

    private String firmware_ver;
    private String firmware_url;
    private String firmware_tcp_ip;
    private int firmware_tcp_port;
    private int firmware_server_id;
    /** The plugin it belongs to; not stored with it. */
    private transient PluginModel pluginModel;

    public String getFirmware_ver() {
        return firmware_ver;
    }

    public String getFirmware_url() {
        return firmware_url;
    }

    public String getFirmware_tcp_ip() {
        return firmware_tcp_ip;
    }

    public int getFirmware_tcp_port() {
        return firmware_tcp_port;
    }

    public int getFirmware_server_id() {
        return firmware_server_id;
    }

    /**
     * Set after parsing, because the reply nests firmwares inside plugins and gives no back link.
     * The field is transient, so Gson skips it and does not loop from plugin to firmware and back.
     */
    public void setPluginModel(PluginModel pluginModel) {
        this.pluginModel = pluginModel;
    }
}
