/*
 * Map key for UDP controllers. Two keys are equal when the device IP and port both match, and a
 * null IP equals only another null IP. hashCode uses the same two fields, with 0 for a null IP, so
 * equal keys hash alike.
 */
package com.pd.cowoutletplugin.network;

public class UdpKeyObject {

    public String deviceIp;

    public int port;

    @Override
    public boolean equals(Object o) {
        if (o instanceof UdpKeyObject) {
            UdpKeyObject obj = (UdpKeyObject) o;
            if ((obj.deviceIp == null ? this.deviceIp == null : obj.deviceIp.equals(this.deviceIp))
                    && obj.port == this.port) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, a null IP with port 8997 gives 31 * 0 + 8997 = 8997.
        return 31 * (deviceIp != null ? deviceIp.hashCode() : 0) + port;
    }

    @Override
    public String toString() {
        return "UdpKeyObject [deviceIp=" + deviceIp + ", port=" + port + "]";
    }
}
