/*
 * Key for a TCP connection, made of product id, type, server IP and port; ProtocolTcpController
 * uses it to find the thread for a target. Its fields are public, but they must not change while
 * the key is in a map, since hashCode is derived from them.
 */
package com.pd.cow_outletplugin.network;

public class TcpKeyObject {

    public TcpKeyObject() {
    }

    public int productId;
    public int type;
    public String serverIp;
    public int port;

    @Override
    public boolean equals(Object o) {
        // All four fields must match. serverIp is compared with String.equals called on the
        // argument's serverIp, so that field must be non-null.
        boolean flag = false;
        if (o instanceof TcpKeyObject) {
            TcpKeyObject ko = (TcpKeyObject) o;
            if (ko.productId == this.productId
                    && ko.type == this.type
                    && ko.serverIp.equals(this.serverIp)
                    && ko.port == this.port) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    // Consistent with equals so that map lookups by an equal key succeed
    @Override
    public int hashCode() {
        // Example: productId 1, type 2, a null serverIp and port 80 give ((1*31+2)*31+0)*31+80 =
        // 31793.
        int result = productId;
        result = 31 * result + type;
        result = 31 * result + (serverIp != null ? serverIp.hashCode() : 0);
        result = 31 * result + port;
        return result;
    }

    @Override
    public String toString() {
        return "KeyObject [productId=" + productId + ", type=" + type
                + ", serverIp=" + serverIp + ", port=" + port + "]";
    }

}
