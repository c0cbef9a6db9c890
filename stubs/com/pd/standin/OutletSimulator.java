/*
 * Simulates outlets for this machine only and answers frames in a few fixed ways, where a real
 * outlet on the Wi-Fi would report its own measured values.
 */
package com.pd.standin;

import com.pd.cow_outletplugin.entity.Cmd;
import com.pd.cow_outletplugin.esptouch.EsptouchTask;
import com.pd.cow_outletplugin.protocol.CmdCycleTimerEntity;
import com.pd.cow_outletplugin.protocol.CmdRConfigEntity;
import com.pd.cow_outletplugin.protocol.CmdSetServer;
import com.pd.cow_outletplugin.protocol.CmdSetTimer;
import com.pd.cow_outletplugin.protocol.CmdUpdateUrl;
import com.pd.cow_outletplugin.protocol.ProtocolBodyUtils;
import com.pd.cow_outletplugin.protocol.ProtocolEntity;
import com.pd.cow_outletplugin.util.DataHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the outlets and their relay server, for runs and tests on this machine (127.0.0.1
 * only). Each simulated outlet keeps its AC and USB state, the phone that locked it, its timers and
 * cycle timers, its server setting and firmware version, and answers the binary frames of
 * ProtocolEntity: on UDP port 8997 (the reply goes to the sender) and through a TCP relay port.
 * Outlets on the Wi-Fi send their status to UDP port 8996 every second. An outlet that is absent
 * or offline stays silent on UDP; the relay answers for it with error -10005. Outlets not yet on
 * the Wi-Fi listen for ESP-Touch codes on UDP 127.0.0.1:7001 and, once decoded, join and answer
 * the phone on port 18266.
 */
public class OutletSimulator {

    public static final int DEVICE_PORT = 8997;
    public static final int PHONE_PORT = 8996;
    private static final int ERR_AUTH = -10004;
    private static final int ERR_OFFLINE = -10005;

    /** One simulated outlet. */
    public static class Outlet {
        public final String mac;
        public volatile boolean ac, usb;
        /** On the Wi-Fi: sends its status frames. */
        public volatile boolean onWifi;
        public volatile boolean online = true;
        /** The phone id that locked it, or null. */
        public volatile String owner;
        public volatile String serverIp;
        public volatile int serverPort;
        public volatile String version = "3.1 1445485339 X1";
        public volatile String ssid = "", password = "";
        public final List<CmdSetTimer> timers = new ArrayList<CmdSetTimer>();
        /** AC (index 0) and USB (index 1); each runs from cycleSince, in ms. */
        public final CmdCycleTimerEntity[] cycles = new CmdCycleTimerEntity[2];
        final long[] cycleSince = new long[2];
        /** Frames it was sent, oldest first. */
        public final List<ProtocolEntity> received = new ArrayList<ProtocolEntity>();

        Outlet(String mac) {
            this.mac = mac;
            for (int i = 0; i < cycles.length; i++) {
                cycles[i] = new CmdCycleTimerEntity();
                cycles[i].setIndex((byte) i);
                cycles[i].setMark("");
                cycles[i].setOnoff((short) (1 << i));
            }
        }

        /** bit 0 AC, bit 1 USB, bits 16-23 the number of timers. */
        public int statusWord() {
            return (ac ? 1 : 0) | (usb ? 2 : 0) | timers.size() << 16;
        }
    }

    private final Map<String, Outlet> outlets = new LinkedHashMap<String, Outlet>();
    private final DatagramSocket udp;
    private final DatagramSocket esptouch;
    private final ServerSocket relay;
    private final long started = System.currentTimeMillis();
    private volatile boolean running = true;

    public OutletSimulator() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        // A real outlet listens on its Wi-Fi address, but this socket binds only the loopback
        // address, so only programs on this machine reach it.
        udp.bind(new InetSocketAddress("127.0.0.1", DEVICE_PORT));
        relay = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        esptouch = new DatagramSocket(null);
        esptouch.setReuseAddress(true);
        // A real ESP-Touch device reads the lengths of sniffed Wi-Fi frames without joining any
        // network. Here the phone's datagrams arrive as plain UDP on loopback, so their payload
        // lengths are taken exactly as sent, with no link-layer offset.
        esptouch.bind(new InetSocketAddress("127.0.0.1", EsptouchTask.TARGET_PORT));
        start("outlets-udp", this::serveUdp);
        start("outlets-esptouch", this::serveEsptouch);
        start("outlets-relay", this::serveRelay);
        start("outlets-status", this::sendStatus);
    }

    private static void start(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** @param mac twelve hex digits, with or without colons */
    public synchronized Outlet add(String mac, boolean onWifi) {
        Outlet outlet = new Outlet(key(mac));
        outlet.onWifi = onWifi;
        outlets.put(outlet.mac, outlet);
        return outlet;
    }

    public synchronized Outlet get(String mac) {
        return outlets.get(key(mac));
    }

    public int getRelayPort() {
        return relay.getLocalPort();
    }

    public void stop() {
        running = false;
        udp.close();
        esptouch.close();
        try {
            relay.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A MAC as frames carry it: hex, no colons, upper case, no leading zeros. */
    static String key(String mac) {
        return mac.replace(":", "").toUpperCase().replaceFirst("^0+(?=.)", "");
    }

    private void serveUdp() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(buf, packet.getLength()), false);
                if (reply != null) {
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the datum code from the lengths of the datagrams: data-high, 296 + index, data-low,
     * each data half 40 + (crc nibble, data nibble).
     */
    private void serveEsptouch() {
        Map<Integer, Integer> datum = new HashMap<Integer, Integer>();
        int[] triple = new int[2];
        int count = 0;
        byte[] buf = new byte[1024];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                esptouch.receive(packet);
            } catch (IOException e) {
                continue;
            }
            int length = packet.getLength();
            if (length >= 512) {
                count = 0;
            } else if (length >= 296) {
                count = count == 1 ? 2 : 0;
                triple[1] = length - 296;
            } else if (length >= 40) {
                if (count == 2) {
                    int high = triple[0], low = length - 40;
                    int b = (high & 0x0F) << 4 | low & 0x0F;
                    if (EsptouchTask.crc8(new byte[] { (byte) b, (byte) triple[1] }) == ((high & 0xF0) | low >> 4)) {
                        datum.put(triple[1], b);
                        // A real device joins only the access point that the decoded SSID and
                        // password open. Here every outlet not yet on the Wi-Fi joins at once, and
                        // nothing checks the SSID or password against any network.
                        if (joinWifi(datum, packet.getAddress())) {
                            datum.clear();
                        }
                    }
                    count = 0;
                } else {
                    triple[0] = length - 40;
                    count = 1;
                }
            }
        }
    }

    /** Joins the outlets that are not on the Wi-Fi once the datum is whole and its XOR holds. */
    private boolean joinWifi(Map<Integer, Integer> datum, InetAddress phone) {
        if (!datum.containsKey(0) || !datum.containsKey(1)) {
            return false;
        }
        int total = datum.get(0), passwordLength = datum.get(1);
        int withSsid = whole(datum, total) ? total : whole(datum, 9 + passwordLength) ? 9 + passwordLength : -1;
        if (withSsid < 0) {
            return false;
        }
        int xor = 0;
        byte[] bytes = new byte[withSsid];
        for (int i = 0; i < withSsid; i++) {
            bytes[i] = (byte) (int) datum.get(i);
            xor ^= i == 4 ? 0 : bytes[i];
        }
        if ((xor & 0xFF) != (bytes[4] & 0xFF)) {
            return false;
        }
        String password = new String(bytes, 9, passwordLength, StandardCharsets.UTF_8);
        String ssid = new String(bytes, 9 + passwordLength, withSsid - 9 - passwordLength, StandardCharsets.UTF_8);
        List<Outlet> joined = new ArrayList<Outlet>();
        synchronized (this) {
            for (Outlet outlet : outlets.values()) {
                if (!outlet.onWifi) {
                    outlet.ssid = ssid;
                    outlet.password = password;
                    outlet.onWifi = true;
                    joined.add(outlet);
                }
            }
        }
        for (Outlet outlet : joined) {
            byte[] answer = new byte[11];
            answer[0] = (byte) total;
            System.arraycopy(DataHelper.hexStringToByteArray(String.format("%12s", outlet.mac).replace(' ', '0')), 0, answer, 1, 6);
            // A real device sends its own address on the Wi-Fi, but this answer always carries the
            // loopback address.
            System.arraycopy(DataHelper.little_ipToBytesByReg("127.0.0.1"), 0, answer, 7, 4);
            try {
                esptouch.send(new DatagramPacket(answer, answer.length, phone, EsptouchTask.LISTEN_PORT));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static boolean whole(Map<Integer, Integer> datum, int length) {
        for (int i = 0; i < length; i++) {
            if (!datum.containsKey(i)) {
                return false;
            }
        }
        return true;
    }

    private void serveRelay() {
        while (running) {
            try {
                final Socket socket = relay.accept();
                start("outlets-relay-client", () -> serveRelayClient(socket));
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serveRelayClient(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (running) {
                byte[] head = new byte[2];
                in.readFully(head);
                byte[] frame = new byte[DataHelper.bytesToShort(head, 0) & 0xFFFF];
                System.arraycopy(head, 0, frame, 0, 2);
                in.readFully(frame, 2, frame.length - 2);
                out.write(answer(frame, true));
                out.flush();
            }
        } catch (IOException e) {
            // the phone closed the connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendStatus() {
        while (running) {
            List<byte[]> frames = new ArrayList<byte[]>();
            synchronized (this) {
                for (Outlet outlet : outlets.values()) {
                    if (outlet.onWifi && outlet.online) {
                        int flag = (outlet.owner != null ? 8 : 0) | (outlet.serverIp != null ? 4 : 0);
                        frames.add(frame(outlet.mac, "0", Cmd.status.num(), (byte) 1, (byte) flag,
                                DataHelper.intToBytes(outlet.statusWord())));
                    }
                }
            }
            try {
                DatagramSocket socket = new DatagramSocket();
                for (byte[] frame : frames) {
                    socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), PHONE_PORT));
                }
                socket.close();
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static byte[] frame(String src, String dest, byte cmd, byte sn, byte flag, byte[] body) {
        ProtocolEntity entity = new ProtocolEntity();
        entity.setSn(sn);
        entity.setVersion((byte) 5);
        entity.setType(ProtocolEntity.TYPE_DEVICE);
        entity.setCmd(cmd);
        entity.setFlag(flag);
        entity.setSrcMac(src);
        entity.setDestMac(dest);
        entity.setCheckCode(ProtocolEntity.CHECKCODE);
        entity.setBody(body);
        entity.setChecksum(ProtocolEntity.countCheckSum(entity.getBytes()));
        return entity.getBytes();
    }

    /** The outlet's reply to a frame, or null where a real outlet would stay silent. */
    synchronized byte[] answer(byte[] bytes, boolean viaRelay) {
        ProtocolEntity request = new ProtocolEntity();
        request.setBytes(bytes, 0);
        Outlet outlet = outlets.get(key(request.getDestMac()));
        if (outlet == null || !outlet.online) {
            return viaRelay ? reply(request, key(request.getDestMac()), true, false, DataHelper.intToBytes(ERR_OFFLINE)) : null;
        }
        outlet.received.add(request);
        byte[] body = request.getBody();
        byte cmd = request.getCmd();
        boolean other = outlet.owner != null && !outlet.owner.equals(request.getSrcMac());
        if (cmd == Cmd.onoff.num()) {
            if (other) {
                return reply(request, outlet, true, DataHelper.intToBytes(ERR_AUTH));
            }
            int states = DataHelper.bytesToInt(body, 0);
            outlet.ac = apply(outlet.ac, states & 3);
            outlet.usb = apply(outlet.usb, states >> 2 & 3);
            return reply(request, outlet, false, DataHelper.intToBytes(outlet.statusWord()));
        } else if (cmd == Cmd.status.num()) {
            return reply(request, outlet, false, DataHelper.intToBytes(outlet.statusWord()));
        } else if (cmd == Cmd.rconfig.num()) {
            return reply(request, outlet, false, config(outlet));
        } else if (cmd == Cmd.bound.num()) {
            String asked = ProtocolBodyUtils.analyzeMac(body, 0);
            if (!asked.equals("FFFFFFFFFFFFFFFF")) {
                if (other) {
                    return reply(request, outlet, true, DataHelper.intToBytes(ERR_AUTH));
                }
                outlet.owner = asked.equals("0000000000000000") ? null : asked;
            }
            return reply(request, outlet, false, ProtocolBodyUtils.buildMacBytes(outlet.owner == null ? "0" : outlet.owner));
        } else if (cmd == Cmd.rtimer.num()) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (CmdSetTimer timer : outlet.timers) {
                all.write(timer.getBytes(), 0, CmdSetTimer.SIZE);
            }
            return reply(request, outlet, false, all.toByteArray());
        } else if (cmd == Cmd.timer.num()) {
            if (other) {
                return reply(request, outlet, true, DataHelper.intToBytes(ERR_AUTH));
            }
            return reply(request, outlet, false, setTimer(outlet, body));
        } else if (cmd == Cmd.server.num()) {
            CmdSetServer server = new CmdSetServer();
            server.setBytes(body, 0);
            outlet.serverIp = DataHelper.little_intToIp(server.getIp());
            outlet.serverPort = server.getPort() & 0xFFFF;
            return reply(request, outlet, false, null);
        } else if (cmd == Cmd.init.num()) {
            outlet.owner = null;
            outlet.serverIp = null;
            outlet.serverPort = 0;
            outlet.timers.clear();
            for (CmdCycleTimerEntity cycle : outlet.cycles) {
                cycle.setUse((byte) 0);
            }
            return reply(request, outlet, false, null);
        } else if (cmd == Cmd.update_url.num()) {
            CmdUpdateUrl url = new CmdUpdateUrl();
            url.setBytes(body, 0, body.length);
            // A real outlet writes the downloaded image and restarts. This one never restarts and
            // stays online throughout the download.
            start("outlet-upgrade", () -> upgrade(outlet, url.getUrl()));
            return reply(request, outlet, false, null);
        } else if (cmd == Cmd.get_round_timer.num()) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < outlet.cycles.length; i++) {
                runCycle(outlet, i);
                all.write(outlet.cycles[i].getBytes(), 0, CmdCycleTimerEntity.SIZE);
            }
            return reply(request, outlet, false, all.toByteArray());
        } else if (cmd == Cmd.set_round_timer.num()) {
            if (other) {
                return reply(request, outlet, true, DataHelper.intToBytes(ERR_AUTH));
            }
            CmdCycleTimerEntity cycle = new CmdCycleTimerEntity();
            cycle.setBytes(body, 0);
            outlet.cycles[cycle.getIndex()] = cycle;
            outlet.cycleSince[cycle.getIndex()] = System.currentTimeMillis();
            if (cycle.getUse() == 1) {
                // the phase that starts now: next operation 0 (off) runs with the channel on
                setChannel(outlet, cycle, cycle.getCurrentOprate() == 0);
            }
            return reply(request, outlet, false, cycle.getBytes());
        }
        return reply(request, outlet, false, null);
    }

    /**
     * Brings a running cycle up to now: each phase ends with its operation (1 on, 0 off) and the
     * other phase starts; each switch-off ends one round, and a counted cycle (not 255) stops
     * after its rounds.
     */
    private static void runCycle(Outlet outlet, int index) {
        CmdCycleTimerEntity cycle = outlet.cycles[index];
        long now = System.currentTimeMillis();
        long elapsed = now - outlet.cycleSince[index];
        while (cycle.getUse() == 1 && cycle.getCurrentDelayTime() > 0 && elapsed >= cycle.getCurrentDelayTime() * 1000L) {
            elapsed -= cycle.getCurrentDelayTime() * 1000L;
            boolean on = cycle.getCurrentOprate() == 1;
            setChannel(outlet, cycle, on);
            if (!on && (cycle.getCount() & 0xFF) != 0xFF) {
                cycle.setCount((byte) (cycle.getCount() - 1));
                if (cycle.getCount() == 0) {
                    cycle.setUse((byte) 0);
                }
            }
            cycle.setCurrentOprate((byte) (on ? 0 : 1));
            cycle.setCurrentDelayTime(on ? cycle.getOpenToCloseTime() : cycle.getCloseToOpenTime());
        }
        if (cycle.getUse() == 1) {
            cycle.setCurrentDelayTime((int) (cycle.getCurrentDelayTime() - elapsed / 1000));
        }
        outlet.cycleSince[index] = now - elapsed % 1000;
    }

    private static void setChannel(Outlet outlet, CmdCycleTimerEntity cycle, boolean on) {
        if ((cycle.getOnoff() & 1) != 0) {
            outlet.ac = on;
        } else {
            outlet.usb = on;
        }
    }

    /** 0 off, 1 on, 2 reverse, 3 keep. */
    private static boolean apply(boolean on, int state) {
        return state == 0 ? false : state == 1 ? true : state == 2 ? !on : on;
    }

    /** Index 0xFF adds a timer, use 2 deletes the timer of that index, else it is replaced. */
    private static byte[] setTimer(Outlet outlet, byte[] body) {
        CmdSetTimer timer = new CmdSetTimer();
        timer.setBytes(body, 0);
        int found = -1;
        int next = 0;
        for (int i = 0; i < outlet.timers.size(); i++) {
            if (outlet.timers.get(i).getIndex() == timer.getIndex()) {
                found = i;
            }
            next = Math.max(next, outlet.timers.get(i).getIndex() + 1);
        }
        if (timer.getIndex() == (byte) 0xFF) {
            timer.setIndex((byte) next);
            outlet.timers.add(timer);
        } else if (timer.getUse() == 2) {
            if (found >= 0) {
                outlet.timers.remove(found);
            }
        } else if (found >= 0) {
            outlet.timers.set(found, timer);
        } else {
            outlet.timers.add(timer);
        }
        return timer.getBytes();
    }

    private byte[] config(Outlet outlet) {
        CmdRConfigEntity config = new CmdRConfigEntity();
        config.setVersion(outlet.version);
        // Every outlet reports the same runtime, counted from when this simulator started, whereas
        // a real device counts from its own power-on.
        config.setRuntime((int) ((System.currentTimeMillis() - started) / 1000));
        config.setSsid(outlet.ssid);
        config.setPasswd(outlet.password);
        config.setIp(DataHelper.bytesToInt(DataHelper.little_ipToBytesByReg("127.0.0.1"), 0));
        config.setRemote_server(outlet.serverIp == null ? "0.0.0.0" : outlet.serverIp);
        config.setRemote_port((short) outlet.serverPort);
        config.setMode((byte) 1);
        // Mode and signal strength are fixed values, whereas a real outlet reports its measured
        // signal.
        config.setRssi((byte) -40);
        return config.getBytes();
    }

    /** Downloads the firmware; its text is the new version. */
    private void upgrade(Outlet outlet, String url) {
        try {
            InputStream in = new URL(url).openStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0;) {
                text.write(buf, 0, n);
            }
            in.close();
            Thread.sleep(1000);
            outlet.version = new String(text.toByteArray(), StandardCharsets.UTF_8).trim() + " "
                    + System.currentTimeMillis() / 1000 + " X1";
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private byte[] reply(ProtocolEntity request, Outlet outlet, boolean error, byte[] body) {
        return reply(request, outlet.mac, error, outlet.owner != null, body);
    }

    /** A reply swaps source and destination and clears flag bit 0; bit 1 marks an error, bit 3 a lock. */
    private static byte[] reply(ProtocolEntity request, String mac, boolean error, boolean bound, byte[] body) {
        int flag = request.getFlag() & ~0x0B | (error ? 2 : 0) | (bound ? 8 : 0);
        return frame(mac, request.getSrcMac(), request.getCmd(), request.getSn(), (byte) flag, body);
    }
}
