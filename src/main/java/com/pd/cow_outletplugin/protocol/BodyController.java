/*
 * Lazily created singleton that parses raw protocol packets into result objects and fills
 * ProtocolEntity fields to build outgoing packets. Each analyze method reads the body only when
 * the packet's command matches the expected Cmd. Each build method sets its fields first, then
 * computes the checksum over getBytes, stores it and returns the final bytes.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.entity.DeviceScanResult;
import com.pd.cow_outletplugin.entity.OperateResult;
import com.pd.cow_outletplugin.entity.RequestInfo;
import com.pd.cow_outletplugin.util.DataHelper;

public class BodyController {

	private static BodyController instance;

	private BodyController() {
	}

	public static BodyController getInstance() {
		if (instance == null) {
			instance = new BodyController();
		}
		return instance;
	}

	/**
	 * Parses through ProtocolUtils.reverseProtocol and returns null when the command does not
	 * match.
	 */
	public CsTimerEntity[] analyzeCsTimers(byte[] data, Cmd cmd) {
		ProtocolEntity res = ProtocolUtils.reverseProtocol(data);
		CsTimerEntity[] entities = null;
		if (res.getCmd() == cmd.num()) {
			entities = ProtocolBodyUtils.analyzeCmdRTimer(res.getBody());
		}
		return entities;
	}

	/**
	 * 分析设备状态
	 * 
	 * @param data
	 * @return
	 */
	public DeviceScanResult analyzeCmdStatus(byte[] data, Cmd cmd) {
		ProtocolEntity res = new ProtocolEntity();
		res.setBytes(data, 0);
		DeviceScanResult deviceEntity = null;
		if (res.getCmd() == cmd.num()) {
			CmdStatusEntity entity = new CmdStatusEntity();
			entity.setBytes(res.getBody(), 0);
			deviceEntity = new DeviceScanResult();
			deviceEntity.setMac(res.getSrcMac());
			deviceEntity.setStatus(entity);
			// The locked state comes from the packet's bound flag.
			deviceEntity.setLocked(res.getFlagIsBound());
		}

		return deviceEntity;
	}

	/**
	 * 解析开关命令返回
	 * 
	 * @param data
	 * @return
	 */
	public ProtocolEntity analyzeCmdOnOff(byte[] data, Cmd cmd) {
		// Returns the parsed entity without checking its command.
		ProtocolEntity res = new ProtocolEntity();
		res.setBytes(data, 0);
		return res;
	}

	/**
	 * 查看开关命令返回值
	 * 
	 * @param data
	 * @return
	 */
	public boolean analyzeTestCmdOnOff(byte[] data, Cmd cmd) {
		boolean isResponse = false;
		ProtocolEntity res = new ProtocolEntity();
		res.setBytes(data, 0);
		if (res.getCmd() == cmd.num()) {
			// Of the 16 on/off states decoded from the body's first int, only the first is
			// reported.
			boolean[] stats = ProtocolBodyUtils.analyzeOnOff16Stat(DataHelper
					.bytesToInt(res.getBody(), 0));
			isResponse = stats[0];
		}
		return isResponse;
	}

	/**
	 * 封装默认命令开关协议
	 * 
	 * @param res
	 * @param opcode
	 * @param cmd
	 * @param type
	 * @return
	 */
	public byte[] buildDefaultOnOff(ProtocolEntity res, int opcode, Cmd cmd,
			byte type) {

		// Uses outlet position 0 with the given opcode.
		int onoffStat = ProtocolBodyUtils.buildOnOffBody(0, opcode);
		res.setFlag((byte) 1);
		// Addresses the reply back to the original sender and puts a fixed source address in its
		// place.
		res.setDestMac(res.getSrcMac());
		res.setSrcMac("8600000000000");
		res.setCmd(cmd);
		res.setType(type);
		res.setBody(DataHelper.intToBytes(onoffStat));
		byte[] check = ProtocolEntity.countCheckSum(res.getBytes());
		res.setChecksum(check);
		return res.getBytes();
	}

	/**
	 * 封装向设备请求命令参读
	 * 
	 * @return
	 */
	public byte[] buildRequest(RequestInfo requestInfo) {
		// Fills and returns the bytes of the entity held by requestInfo, so the caller's entity is
		// changed too.
		ProtocolEntity res = requestInfo.entity;
		res.setFlag(requestInfo.flag);
		res.setDestMac(requestInfo.destMac);
		res.setSrcMac(requestInfo.srcMac);
		res.setCmd(requestInfo.cmd);
		res.setType(requestInfo.type);
		res.setBody(requestInfo.body);
		byte[] check = ProtocolEntity.countCheckSum(res.getBytes());
		res.setChecksum(check);
		return res.getBytes();
	}

	/**
	 * 封装开关命令
	 * 
	 * @param res
	 * @param onoffPosition
	 *            插座开关位
	 * @param opcode
	 *            开关码
	 * @return
	 */
	public byte[] buildOnOff(ProtocolEntity res, int onoffPosition, int opcode,
			Cmd cmd) {

		// Unlike buildDefaultOnOff, the flag and addresses are left as they are in res.
		int onoffStat = ProtocolBodyUtils.buildOnOffBody(onoffPosition, opcode);
		res.setCmd(cmd);
		res.setBody(DataHelper.intToBytes(onoffStat));
		// The checksum is computed last because it covers the new command and body.
		res.setChecksum(ProtocolEntity.countCheckSum(res.getBytes()));
		return res.getBytes();
	}

	/**
	 * 封装设置局域网服务器信息命令
	 * 
	 * @param res
	 * @param server
	 * @param cmd
	 * @return
	 */
	public byte[] buildSetServer(ProtocolEntity res, CmdSetServer server,
			Cmd cmd) {
		res.setCmd(cmd);
		res.setBody(server.getBytes());
		res.setChecksum(ProtocolEntity.countCheckSum(res.getBytes()));
		return res.getBytes();
	}

	/**
	 * 分析通用协议返回结果
	 * 
	 * @param data
	 * @param operate
	 * @param cmd
	 * @return
	 */
	public OperateResult analyzeCommonResult(byte[] data, int operate, Cmd cmd) {
		ProtocolEntity res = new ProtocolEntity();
		OperateResult operateResult = new OperateResult();
		operateResult.operate = operate;
		res.setBytes(data, 0);
		if (cmd.num() == res.getCmd()) {
			byte[] body = res.getBody();
			operateResult.result = DataHelper.bytesToInt(body, 0);
			// A result of 0 or more counts as success; a negative result or a different command
			// leaves success as constructed.
			if (operateResult.result >= 0) {
				operateResult.success = true;
			}
		}
		return operateResult;
	}

}
