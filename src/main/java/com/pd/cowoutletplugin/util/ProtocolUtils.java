package com.pd.cowoutletplugin.util;

import com.pd.cowoutletplugin.entity.Cmd;
import com.pd.cowoutletplugin.protocol.ProtocolBodyUtils;
import com.pd.cowoutletplugin.protocol.ProtocolEntity;
import com.pd.djn.engine.AppEngine;

public class ProtocolUtils {
    /**
     * Builds a status query with no body. The checksum is computed from getBytes() after the
     * header fields and body are set, so any later change to them needs a new checksum.
     */
    public static ProtocolEntity createStatusProtocol(String srcMac, String destMac) {
        ProtocolEntity protoEntity = new ProtocolEntity();
        protoEntity.setSn((byte) 0x01);
        protoEntity.setVersion((byte) 0x05);
        protoEntity.setType((byte) 0xFF);
        protoEntity.setCmd(Cmd.status);
        protoEntity.setFlag((byte) 0x01);
        protoEntity.setSrcMac(srcMac);
        protoEntity.setDestMac(destMac);
        protoEntity.setCheckCode("D5AC");
        protoEntity.setBody(null);
        protoEntity.setChecksum(ProtocolEntity.countCheckSum(protoEntity.getBytes()));
        return protoEntity;
    }

    public static ProtocolEntity createBoundProtocol(String dstIp, String srcMac, String destMac, boolean isBind) {
        ProtocolEntity protoEntity = new ProtocolEntity();
        protoEntity.setSn((byte) 0x01);
        protoEntity.setVersion((byte) 0x05);
        protoEntity.setType((byte) 0xFF);
        protoEntity.setCmd(Cmd.bound);
        protoEntity.setFlag((byte) 0x01);
        protoEntity.setSrcMac(srcMac);
        protoEntity.setDestMac(destMac);
        // Binding sends this app's MAC from AppEngine. Unbinding sends the string "0" through
        // macToBytes instead.
        if (isBind) {
            protoEntity.setBody(ProtocolBodyUtils.macToBytes(AppEngine.getInstance().getMac()));
        } else {
            protoEntity.setBody(ProtocolBodyUtils.macToBytes("0"));
        }
        protoEntity.setCheckCode("D5AC");
        // Computed after the body is set, so it covers the MAC bytes above.
        protoEntity.setChecksum(ProtocolEntity.countCheckSum(protoEntity.getBytes()));
        protoEntity.setDeviceIp(dstIp);
        return protoEntity;
    }

    public static ProtocolEntity createOnOffProtocol(String dstIp, String srcMac, String destMac, int[] states) {
        ProtocolEntity protoEntity = new ProtocolEntity();
        protoEntity.setSn((byte) 0x01);
        protoEntity.setVersion((byte) 0x05);
        protoEntity.setType((byte) 0xFF);
        protoEntity.setCmd(Cmd.onoff);
        protoEntity.setFlag((byte) 0x01);
        protoEntity.setSrcMac(srcMac);
        protoEntity.setDestMac(destMac);
        protoEntity.setCheckCode("D5AC");
        protoEntity.setDeviceIp(dstIp);
        // The packed states go through DataHelper.encodeBytes before becoming the body, so the
        // checksum covers the encoded bytes.
        byte[] body = ProtocolBodyUtils.packStates(states);
        byte[] keyValue = DataHelper.encodeBytes(body);
        protoEntity.setBody(keyValue);
        protoEntity.setChecksum(ProtocolEntity.countCheckSum(protoEntity.getBytes()));
        return protoEntity;
    }
}
