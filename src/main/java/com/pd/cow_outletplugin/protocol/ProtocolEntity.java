/*
 * Holds one outlet protocol packet and converts it to and from bytes. The layout is a 2-byte total
 * length, then sn, version, type, cmd and flag at offsets 2..6, the source and destination MACs at
 * 7 and 15, a 2-byte check code at 23, the body from 25, and a checksum byte last. SIZE (26) is
 * therefore the length with an empty body. setBytes parses a received packet and reads the MACs
 * through ProtocolBodyUtils.analyzeMac. To send, set the fields and call setBody first: it derives
 * len, which getBytes uses to size its output before writing the MACs back through buildMacBytes.
 */
package com.pd.cow_outletplugin.protocol;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.util.DataHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.zip.DataFormatException;

public class ProtocolEntity implements Serializable {
	public static final String CHECKCODE = "D5AC";
	public static final byte TYPE_DEVICE = 3;
	public static final byte TYPE_APP = (byte) 0xFF;
	public static final short SIZE = 12 + 14;

	private short len; // 报文总长度(2)
	private byte sn; // 包序列号(1)
	private byte version; // 协议版本(1)
	private byte type; // 标记包发送方是app还是硬件(1)
	private byte cmd; // 命令代码(1)
	private byte flag; // 报文标志, 使用bit0表示是否需要回复(1)
	private String srcMac; // 来源mac(8)
	private String destMac; // 目的mac(8)
	private String checkCode = CHECKCODE; // 验证码(2)
	private String deviceIp;
	private byte[] body; // 报文内容(nb)
	private byte checksum; // 校验和(1)
	private boolean outTime = false; // 本包是否超时

	/**
	 * @return one byte: the sum of every byte but the last, mod 256
	 */
	public static byte[] countCheckSum(byte[] data) {
		// The last byte is skipped as the checksum's own slot, so this can run on getBytes output
		// before the checksum is set, and its one-byte result suits setChecksum. Example: {0x80,
		// 0x90, 0x05} sums 0x80 + 0x90 = 0x110, giving 0x10.
		int len = data.length;
		int sum = 0;
		for (int i = 0; i < len - 1; i++) {
			sum += (data[i] & 0xFF);
		}
		byte b = (byte) (sum % 256);
		return new byte[] { b };
	}

	/**
	 * @param data
	 * @return byte[0]:1=success,0=failed; byte[1]:ChechSum(hex); byte[2]:Count
	 *         SumCheck(byte).
	 */
	public byte[] checkSum(byte[] data) {
		byte[] checksum = new byte[3];
		int len = data.length;
		int sum = 0;
		// Uses the same sum as countCheckSum over the whole array, so data must hold exactly one
		// packet ending with its checksum. byte[0] is 1 only when the received and computed bytes
		// are equal.
		checksum[1] = data[len - 1]; // received checksum

		for (int i = 0; i < len - 1; i++) {
			sum += data[i] & 0xFF;
		}
		checksum[2] = (byte) (sum % 256); // computed checksum

		checksum[0] = (byte) (checksum[1] != checksum[2] ? 0 : 1);
		return checksum;
	}

	public byte[] getBody() {
		return body;
	}

	public byte[] getBytes() {
		// The output length comes from len, not from body, so setBody or setLen must run first,
		// and body must fit in len - SIZE bytes.
		byte[] dataByte = new byte[len];
		System.arraycopy(DataHelper.shortToByteArray(len), 0, dataByte, 0, 2);
		dataByte[2] = sn;
		dataByte[3] = version;
		dataByte[4] = type;
		dataByte[5] = cmd;
		dataByte[6] = flag;

		// srcMac bytes
		System.arraycopy(ProtocolBodyUtils.buildMacBytes(srcMac), 0, dataByte, 7,
				8);

		// destMac bytes
		System.arraycopy(ProtocolBodyUtils.buildMacBytes(destMac), 0, dataByte, 15,
				8);

		// checkcode bytes
		System.arraycopy(DataHelper.hexStringToByteArray(checkCode), 0, dataByte, 23, 2);

		if (body != null) {
			System.arraycopy(body, 0, dataByte, 25, body.length);
		}
		if (len == 0) {
			throw new NullPointerException(
					"The package length is 0, please set the package Length firstly!");
		}
		// The stored checksum is written as it is; getBytes does not compute it.
		dataByte[dataByte.length - 1] = checksum;
		return dataByte;
	}

	public String getCheckCode() {
		return checkCode;
	}

	public byte getChecksum() {
		return checksum;
	}

	public byte getCmd() {
		return cmd;
	}

	public String getDestMac() {
		return destMac;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public byte getFlag() {
		return flag;
	}

	/**
	 * Reads flag bit 3. getFlagIsNeedAnswer reads bit 0, getFlagIsError bit 1, and getFlagIsUsed
	 * bit 2.
	 */
	public boolean getFlagIsBound() {
		return ((flag >> 3) & 1) > 0;
	}

	public boolean getFlagIsError() {
		return ((flag >> 1) & 1) > 0;
	}

	public boolean getFlagIsNeedAnswer() {
		return (flag & 1) > 0;
	}

	public boolean getFlagIsUsed() {
		return ((flag >> 2) & 1) > 0;
	}

	public short getLen() {
		return len;
	}

	public byte getSn() {
		return sn;
	}

	public String getSrcMac() {
		return srcMac;
	}

	public byte getType() {
		return type;
	}

	public byte getVersion() {
		return version;
	}

	public boolean isOutTime() {
		return outTime;
	}

	public void setBody(byte[] body) {
		this.body = body;
		if (this.body != null) {
			// len counts the whole packet: a 4-byte body gives 4 + 26 = 30, and null gives 26.
			this.len = (short) (this.body.length + SIZE);
		} else {
			this.len = SIZE;
		}
	}

	public void setBody(byte[] data, int index) {
		// The body length is data.length - SIZE whatever index is, so the packet must run to the
		// end of data. Here index is where the body starts, 25 bytes past the packet start.
		this.body = new byte[data.length - SIZE];
		System.arraycopy(data, index, body, 0, data.length - SIZE);

		if (this.body != null) {
			this.len = (short) (this.body.length + SIZE);
		} else {
			this.len = SIZE;
		}
	}

	/**
	 * Parses a packet; check code and checksum mismatches are only reported.
	 * 
	 * @param data
	 *            raw data
	 * @param index
	 *            start byte index
	 */
	public void setBytes(byte[] data, int index) {
		// Only needs room for the header and checksum past index. Shorter data raises
		// ArrayIndexOutOfBoundsException.
		if (data != null && data.length >= index + SIZE) {
			this.setLen(DataHelper.bytesToShort(data, index));
			// A length mismatch is only logged, and parsing goes on.
			if (this.len != data.length) {
				System.err.println("data size not martch! Len=" + len
						+ ", data.len=" + data.length + ",Data="
						+ DataHelper.byteArrayToHexString(data));
			}
			this.setSn(data[index + 2]);
			this.setVersion(data[index + 3]);
			this.setType(data[index + 4]);
			this.setCmd(data[index + 5]);
			this.setFlag(data[index + 6]);
			this.setSrcMac(ProtocolBodyUtils.analyzeMac(data, index + 7));
			this.setDestMac(ProtocolBodyUtils.analyzeMac(data, index + 15));
			this.setCheckCode(DataHelper.byteArrayToHexString(Arrays.copyOfRange(data, index + 23, index + 25)));
			// The comparison ignores case, so the hex case produced by byteArrayToHexString does
			// not matter. On a mismatch the body is left unset and only a stack trace is printed.
			if (checkCode.equalsIgnoreCase(CHECKCODE)) {
				this.setBody(data, index + 25);
				byte[] checksum = checkSum(data);
				// On a checksum mismatch the checksum field keeps its previous value. The
				// exception is thrown and caught at once, so callers never see it.
				if (checksum[0] > 0) {
					this.checksum = data[data.length - 1];
				} else {
					try {
						throw new DataFormatException(
								"check sum not martch! CheckSum="
										+ Integer.toHexString(checksum[1])
										+ ", count CheckSum=="
										+ checksum[2]);
					} catch (DataFormatException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					throw new DataFormatException(
							"CheckCode not martch! CHECKCODE=" + CHECKCODE
									+ ", recv CheckCode=" + checkCode);
				} catch (DataFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			throw new ArrayIndexOutOfBoundsException("data length="
					+ data.length + ", index=" + index + ", SIZE=" + SIZE);
		}
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setChecksum(byte[] checksum) {
		this.checksum = checksum[0];
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setCmd(Cmd cmd) {
		this.cmd = cmd.num();
	}

	public void setDestMac(String destMac) {
		this.destMac = destMac;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public void setLen(short len) {
		this.len = len;
	}

	public void setOutTime(boolean outTime) {
		this.outTime = outTime;
	}

	public void setSn(byte sn) {
		this.sn = sn;
	}

	public void setSrcMac(String srcMac) {
		this.srcMac = srcMac;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// The checksum is masked so it prints as unsigned hex, e.g. 9c rather than ffffff9c.
		return "HeaderL{" + "len=" + len + ", sn=" + sn + ", version="
				+ version + ", type=" + type + ", cmd=" + cmd + ", flags="
				+ flag + ", srcMac='" + srcMac + '\'' + ", desMac='" + destMac
				+ '\'' + ", checkCode='" + checkCode + '\'' + ", body='"
				+ (body == null ? "NULL" : DataHelper.byteArrayToHexString(body)) + '\''
				+ ", checksum='" + Integer.toHexString(checksum & 0xFF) + '\''
				+ '}';
	}
}
