/*
 * Builds outgoing protocol frames for a status query and an on/off command, and wraps received
 * bytes back into a ProtocolEntity. Both builders fill the same header fields before the body.
 * Each computes the checksum last, from getBytes(), so the checksum is taken over the finished
 * frame. Setting any field after that would leave the stored checksum stale.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.util.DataHelper;

public class ProtocolUtils {
    public static ProtocolEntity getEntityByCmdStatus(String srcMac, String destMac) {
        ProtocolEntity protoEntity = new ProtocolEntity();
        protoEntity.setSn((byte) 0x01);
        protoEntity.setVersion((byte) 0x05);
        protoEntity.setType(ProtocolEntity.TYPE_APP);
        protoEntity.setCmd(Cmd.status);
        protoEntity.setFlag((byte) 0x01);
        protoEntity.setSrcMac(srcMac);
        protoEntity.setDestMac(destMac);
        protoEntity.setCheckCode(ProtocolEntity.CHECKCODE);
        // The status query carries no body. It is set before the checksum so that getBytes sees
        // the final frame.
        protoEntity.setBody(null);
        protoEntity.setChecksum(ProtocolEntity.countCheckSum(protoEntity.getBytes()));
        return protoEntity;
    }

    public static ProtocolEntity getEntityByOnOff(String dstIp, String srcMac, String destMac, int[] states) {
        ProtocolEntity protoEntity = new ProtocolEntity();
        protoEntity.setSn((byte) 0x01);
        protoEntity.setVersion((byte) 0x05);
        protoEntity.setType(ProtocolEntity.TYPE_APP);
        protoEntity.setCmd(Cmd.onoff);
        protoEntity.setFlag((byte) 0x01);
        protoEntity.setSrcMac(srcMac);
        protoEntity.setDestMac(destMac);
        protoEntity.setCheckCode(ProtocolEntity.CHECKCODE);
        // Only the on/off frame records the target device IP; the status builder leaves it unset.
        protoEntity.setDeviceIp(dstIp);
        // The body is the packed states as 4 little-endian bytes; the checksum covers it.
        protoEntity.setBody(DataHelper.intToBytes(ProtocolBodyUtils.packStates(states)));
        protoEntity.setChecksum(ProtocolEntity.countCheckSum(protoEntity.getBytes()));
        return protoEntity;
    }

    /**
     * Parses a received frame.
     */
    public static ProtocolEntity reverseProtocol(byte[] data) {
        ProtocolEntity protoEntity = new ProtocolEntity();
        // Decoding starts at offset 0, so data must begin with the frame itself.
        protoEntity.setBytes(data, 0);
        return protoEntity;
    }
}
