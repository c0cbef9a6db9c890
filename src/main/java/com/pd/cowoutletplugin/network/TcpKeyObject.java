/*
 * Map key that identifies a TCP controller by product id, type, server IP and port. Two keys are
 * equal only when all four fields match, and hashCode mixes the same four fields so equal keys
 * hash alike.
 */
package com.pd.cowoutletplugin.network;

public class TcpKeyObject {

    public int productId;

    public int type;

    public String serverIp;

    public int port;

    @Override
    public boolean equals(Object o) {
        if (o instanceof TcpKeyObject) {
            TcpKeyObject obj = (TcpKeyObject) o;
            if (obj.productId == this.productId && obj.type == this.type
                    && obj.serverIp.equals(this.serverIp) && obj.port == this.port) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, productId 1 and type 2 give 33. That value is multiplied by 31 and the IP
        // hash is added, then the result is multiplied by 31 again and the port is added.
        int result = 31 * productId + type;
        result = 31 * result + (serverIp != null ? serverIp.hashCode() : 0);
        return 31 * result + port;
    }

    @Override
    public String toString() {
        return "KeyObject [productId=" + productId + ", type=" + type + ", serverIp=" + serverIp
                + ", port=" + port + "]";
    }
}
