/*
 * Checks the byte layer of the outlet protocol without any network. It covers an on/off frame's
 * length, check code and trailing checksum, and decoding it back with reverseProtocol. It also
 * covers the checksums of frames BodyController rebuilds, the two status body layouts
 * CmdStatusEntity reads, round trips of timer and cycle-timer records, and how
 * ProtocolEntity.setBytes treats a wrong check code or a buffer shorter than the header.
 */
package com.pd.cow_outletplugin.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.util.DataHelper;

import org.junit.Test;

public class ProtocolLayerTest {

	@Test
	public void onOffFrameSurvivesTheWire() {
		int[] states = { OnOffState.REVERSE.ordinal(), OnOffState.HOLD.ordinal() };
		ProtocolEntity sent = ProtocolUtils.getEntityByOnOff("127.0.0.1", "8613812345678", "AC:CF:23:66:86:F4", states);
		byte[] wire = sent.getBytes();

		// The 26-byte header plus the 4-byte status word that carries the switch states.
		assertEquals(26 + 4, wire.length);
		// The first two bytes hold the total frame length, header included.
		assertEquals(30, DataHelper.bytesToShort(wire, 0));
		// Bytes 23 and 24 hold the check code; the last test reads them back as hex text.
		assertEquals((byte) 0xD5, wire[23]);
		assertEquals((byte) 0xAC, wire[24]);
		// The last byte is the low 8 bits of the unsigned sum of every byte before it. For
		// example, bytes summing to 0x1234 give a checksum of 0x34.
		int sum = 0;
		for (int i = 0; i < wire.length - 1; i++) {
			sum += wire[i] & 0xFF;
		}
		assertEquals((byte) sum, wire[wire.length - 1]);

		ProtocolEntity got = ProtocolUtils.reverseProtocol(wire);
		assertEquals(Cmd.onoff.num(), got.getCmd());
		assertEquals((byte) 0xFF, got.getType());
		assertTrue(got.getFlagIsNeedAnswer());
		// The phone number is used as the source address unchanged, while the destination MAC
		// loses its colons.
		assertEquals("8613812345678", got.getSrcMac());
		assertEquals("ACCF236686F4", got.getDestMac());
		assertEquals(wire[wire.length - 1], got.getChecksum());
		// AC reversed (2), USB held (3), the other 14 slots held.
		int packed = DataHelper.bytesToInt(got.getBody(), 0);
		assertEquals(2, packed & 3);
		assertEquals(3, packed >> 2 & 3);
		// Each of the 16 slots takes 2 bits of the 32-bit word, AC in bits 0 and 1. So 2 there,
		// with 3 in every other pair, gives 0xFFFFFFFE.
		assertEquals(0xFFFFFFFE, packed);
	}

	@Test
	public void rebuiltFramesCarryTheirNewChecksum() {
		ProtocolEntity frame = ProtocolUtils.getEntityByCmdStatus("86138", "ACCF236686F4");
		byte[] onOff = BodyController.getInstance().buildOnOff(frame, 1, OnOffState.ON.ordinal(), Cmd.onoff);
		// checkSum over the rebuilt bytes must yield 1 in its first element. That shows the
		// rebuild stored a checksum computed over the new body, for both the on/off and the
		// set-server body.
		assertEquals(1, frame.checkSum(onOff)[0]);
		byte[] server = BodyController.getInstance().buildSetServer(frame, new CmdSetServer("127.0.0.1", 8998), Cmd.server);
		assertEquals(1, frame.checkSum(server)[0]);
	}

	@Test
	public void statusBodyReadsBackSwitchesAndTimerCount() {
		// current firmware: the 4-byte status word; AC on, USB off, 3 timers
		CmdStatusEntity status = new CmdStatusEntity();
		// In 2-bit slots, 1 in bits 0 and 1 decodes as AC ON (ordinal 1), and 0 in bits 2 and 3 as
		// USB OFF. The 3 shifted to bit 16 is read back as the timer count.
		status.setBytes(DataHelper.intToBytes(1 | 3 << 16), 0);
		assertEquals(OnOffState.ON, status.getOnoffStates()[0]);
		assertEquals(OnOffState.OFF, status.getOnoffStates()[1]);
		assertEquals(3, status.getTimerCount());

		// the older 40-byte record: status word, version text, runtime
		byte[] old = new byte[CmdStatusEntity.SIZE];
		// In this layout the word 2 reads back as AC off and USB on, not as a 2-bit reverse code.
		System.arraycopy(DataHelper.intToBytes(2), 0, old, 0, 4);
		System.arraycopy("1.1(Test)".getBytes(), 0, old, 4, 9);
		System.arraycopy(DataHelper.intToBytes(600), 0, old, 36, 4);
		// The same instance is filled again from the 40-byte array, and its values replace those
		// of the first read.
		status.setBytes(old, 0);
		assertEquals(OnOffState.OFF, status.getOnoffStates()[0]);
		assertEquals(OnOffState.ON, status.getOnoffStates()[1]);
		assertEquals("1.1(Test)", status.getVersion());
		assertEquals(600, status.getRuntime());
	}

	@Test
	public void timerRecordsRoundTrip() {
		CmdSetTimer timer = new CmdSetTimer();
		timer.setIndex((byte) 2);
		timer.setUse((byte) 1);
		timer.setWeek(new boolean[] { true, false, false, false, true, false, false });
		timer.setOpen(1765786200000L);
		timer.setClose(0);
		timer.setMark("desk");
		timer.setOnoff((short) 1);
		// Room for two records, with only the second filled. analyzeCmdRTimer cuts the buffer by
		// SIZE and returns one entity per record, the zero-filled first one included.
		byte[] two = new byte[2 * CmdSetTimer.SIZE];
		System.arraycopy(timer.getBytes(), 0, two, CmdSetTimer.SIZE, CmdSetTimer.SIZE);

		CsTimerEntity[] read = ProtocolBodyUtils.analyzeCmdRTimer(two);
		assertEquals(2, read.length);
		CsTimerEntity second = read[1];
		assertEquals(2, second.getIndex());
		assertEquals(1, second.getUse());
		assertArrayEquals(new boolean[] { true, false, false, false, true, false, false }, second.getWeekStatus());
		assertEquals(1765786200000L, second.getOpen());
		assertEquals(0, second.getClose());
		assertEquals("desk", second.getMark());
		assertEquals(1, second.getOnoff());

		CmdCycleTimerEntity cycle = new CmdCycleTimerEntity();
		cycle.setIndex((byte) 1);
		cycle.setUse((byte) 1);
		// 255 does not fit a signed byte, so it is stored as (byte) 255. The assertion below
		// compares it as a byte too.
		cycle.setCount((byte) 255);
		cycle.setCurrentOprate((byte) 1);
		cycle.setCurrentDelayTime(1200);
		cycle.setOpenToCloseTime(5400);
		cycle.setCloseToOpenTime(2700);
		cycle.setMark("");
		// onoff 2 sets bit 1 and reads back as slot 1 ON, one bit per slot in this record.
		cycle.setOnoff((short) 2);
		byte[] bytes = cycle.getBytes();
		// A cycle-timer record is always 50 bytes, even with an empty mark.
		assertEquals(50, bytes.length);
		CmdCycleTimerEntity back = new CmdCycleTimerEntity();
		back.setBytes(bytes, 0);
		assertEquals(1, back.getIndex());
		assertEquals((byte) 255, back.getCount());
		assertEquals(1200, back.getCurrentDelayTime());
		assertEquals(5400, back.getOpenToCloseTime());
		assertEquals(2700, back.getCloseToOpenTime());
		assertEquals(OnOffState.ON, back.getOnoffStates()[1]);
	}

	@Test
	public void badFramesAreHandledAsSetBytesSays() {
		byte[] wire = ProtocolUtils.getEntityByCmdStatus("86138", "ACCF236686F4").getBytes();
		wire[23] = 0x12; // wrong check code: header read, body left out
		ProtocolEntity wrong = new ProtocolEntity();
		wrong.setBytes(wire, 0);
		// The check code is read as the hex text of bytes 23 and 24, so writing 0x12 in front of
		// 0xAC gives "12AC".
		assertEquals("12AC", wrong.getCheckCode());
		// A frame with an unknown check code keeps its header but no body, and is not marked timed
		// out.
		assertNull(wrong.getBody());
		assertFalse(wrong.isOutTime());

		try {
			// One byte short of the 26-byte header. setBytes throws instead of returning a partial
			// entity.
			new ProtocolEntity().setBytes(new byte[25], 0);
			fail("a frame shorter than the header is refused");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
