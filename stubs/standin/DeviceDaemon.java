// Stand-in for the terminal's device daemon: serves the Unix socket /data/nicedata/uds_buffer (under
// System property pos.uds.root) with the packets app.uds.UdsSocket/UdsSession write, keeps the device table
// (/data/nicedata/devices.db, schema device.DevicesDb.SCHEMA) and notifies endpoint 5102 when a row changes.
// Packets: 4-byte little-endian length, then seq(4) src(4) dst(4) van(4) type(2), then for commands
// [4-byte LE length][command byte + data][extra bytes]. Replies: src(4) dst(4) van(4) type(2) "00" seq(4)
// payload length(8), then from byte 28 van(4) type(2) result(1) command(1) data. Runs inside the Robolectric
// sandbox (it writes its table with android.database.sqlite).
package standin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import device.DevicesDb;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class DeviceDaemon {
    public static final String SOCKET = "/data/nicedata/uds_buffer";
    static final Charset EUC_KR = Charset.forName("euc-kr");
    /** Result byte for a command the daemon cannot do (CardReaderCodes: "wrong command"). */
    public static final int REFUSED = 0x43;

    /** One packet a client sent (RG and DI included). */
    public static final class Request {
        public final int seq;
        public final int src;
        public final int dst;
        public final String van;
        public final String type;
        /** Command byte followed by the data, as sent; empty for RG/DI. */
        public final byte[] command;
        /** Bytes after the command (signature, UC's "TCP<ip>/<port>"). */
        public final byte[] extra;
        /** Data after the command byte as text: EUC-KR for CO/PU, UTF-8 otherwise. */
        public final String text;

        Request(String header, byte[] command, byte[] extra) {
            this.seq = Integer.parseInt(header.substring(0, 4));
            this.src = Integer.parseInt(header.substring(4, 8));
            this.dst = Integer.parseInt(header.substring(8, 12));
            this.van = header.substring(12, 16);
            this.type = header.substring(16, 18);
            this.command = command;
            this.extra = extra;
            Charset charset = type.equals("CO") || type.equals("PU") ? EUC_KR : StandardCharsets.UTF_8;
            this.text = command.length > 1 ? new String(command, 1, command.length - 1, charset) : "";
        }

        public int code() {
            return command.length > 0 ? command[0] & 0xFF : -1;
        }
    }

    public String deviceName = Settings.get("uds.device.name", "UDS0000001");
    public String deviceModel = Settings.get("uds.device.model", "FW1.02");
    public String deviceVersion = Settings.get("uds.device.version", "20260101");
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Texts printed (PR) and shown (CO/PU), in order. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    public final List<String> shown = new CopyOnWriteArrayList<>();
    /** Above 0: each packet goes out in two pieces, its first splitAt bytes and the rest 300 ms later. */
    public volatile int splitAt;

    private final Map<Integer, List<SocketChannel>> clients = new ConcurrentHashMap<>();
    private final ServerSocketChannel server;
    private final SQLiteDatabase table;

    private DeviceDaemon(ServerSocketChannel server, SQLiteDatabase table) {
        this.server = server;
        this.table = table;
    }

    public static DeviceDaemon start() throws IOException {
        String root = System.getProperty("pos.uds.root", "");
        Path socket = Path.of(root + SOCKET);
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        SQLiteDatabase table = SQLiteDatabase.openOrCreateDatabase(new File(root + DevicesDb.PATH).getAbsolutePath(), null);
        table.execSQL(DevicesDb.SCHEMA);
        // a fresh start scans its ports again: the devices found are setting uds.devices
        // ("name,status,port,code,note,mode;..."), then whatever setDevice reports
        table.delete("devices", null, null);
        DeviceDaemon daemon = new DeviceDaemon(server, table);
        for (String row : Settings.get("uds.devices", "").split(";")) {
            String[] f = row.split(",", -1);
            if (f.length == 6) {
                daemon.setDevice(f[0], Integer.parseInt(f[1].trim()), f[2], f[3], f[4], f[5]);
            }
        }
        Thread accept = new Thread(daemon::acceptLoop, "DeviceDaemon");
        accept.setDaemon(true);
        accept.start();
        System.out.println("[DAEMON] listening on " + socket);
        return daemon;
    }

    public void close() throws IOException {
        server.close();
        for (List<SocketChannel> list : clients.values()) {
            for (SocketChannel client : list) {
                client.close();
            }
        }
        table.close();
    }

    /** Inserts or changes the row of device name and notifies every 5102 client. */
    public void setDevice(String name, int status, String port, String code, String note, String mode) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("status", status);
        values.put("port", port);
        values.put("code", code);
        values.put("note", note);
        values.put("mode", mode);
        if (table.update("devices", values, "name = ?", new String[]{name}) == 0) {
            table.insert("devices", null, values);
        }
        System.out.println("[DAEMON] device " + name + " status " + status + " port " + port + " mode " + mode);
        for (SocketChannel client : clients.getOrDefault(5102, List.of())) {
            send(client, reply(5102, 0, "0000", "NT", 0, 0, name.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The first handled request that matches, waiting up to timeoutMs; null if none came. */
    public Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Request request : requests) {
                if (match.test(request)) {
                    return request;
                }
            }
            Thread.sleep(20L);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private void acceptLoop() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                Thread reader = new Thread(() -> serve(client), "DeviceDaemon-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(SocketChannel client) {
        try {
            while (true) {
                byte[] body = readFully(client, ByteBuffer.wrap(readFully(client, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                String header = new String(body, 0, 18, StandardCharsets.US_ASCII);
                byte[] command = new byte[0];
                byte[] extra = new byte[0];
                if (body.length >= 22) {
                    int length = ByteBuffer.wrap(body, 18, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    command = Arrays.copyOfRange(body, 22, 22 + length);
                    extra = Arrays.copyOfRange(body, 22 + length, body.length);
                }
                handle(client, new Request(header, command, extra));
            }
        } catch (IOException | RuntimeException e) {
            // peer closed or sent a broken packet
        }
        for (List<SocketChannel> list : clients.values()) {
            list.remove(client);
        }
        try {
            client.close();
        } catch (IOException e) {
            // already gone
        }
    }

    private void handle(SocketChannel client, Request request) {
        System.out.println("[DAEMON] " + request.src + " " + request.type + " " + request.van
                + (request.command.length > 0 ? String.format(" cmd %02X ", request.code()) + request.text.replaceAll("\\p{Cntrl}+", " ").trim() : "")
                + (request.extra.length > 0 ? " extra " + new String(request.extra, StandardCharsets.UTF_8) : ""));
        int result = 0;
        switch (request.type) {
            case "RG":
                clients.computeIfAbsent(request.src, id -> new CopyOnWriteArrayList<>()).add(client);
                result = -1;
                break;
            case "DI":
                send(client, deviceInfo(request));
                result = -1;
                break;
            case "PR":
                printed.add(request.text);
                break;
            case "CO":
            case "PU":
                shown.add(request.text);
                break;
            case "DC":
                // 0x31 resets the reader (nothing is pending here); other reader commands need a reader
                result = request.code() == 0x31 ? 0 : REFUSED;
                break;
            case "UC":
            case "UI":
                // update requests: kept in requests for whoever checks them
                break;
            default:
                result = REFUSED;
        }
        if (result >= 0) {
            send(client, reply(request.src, request.seq, request.van, request.type, result, request.code(), new byte[0]));
        }
        requests.add(request);
    }

    private byte[] deviceInfo(Request request) {
        byte[] packet = new byte[83];
        Arrays.fill(packet, (byte) ' ');
        byte[] head = String.format("%04d%04d%4s%2s00%04d", 5200, request.src, request.van, request.type, request.seq).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, packet, 0, head.length);
        put(packet, 23, deviceName);
        put(packet, 43, deviceModel);
        put(packet, 63, deviceVersion);
        return packet;
    }

    private static void put(byte[] packet, int at, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, packet, at, Math.min(20, bytes.length));
    }

    static byte[] reply(int dst, int seq, String van, String type, int result, int command, byte[] data) {
        byte[] payload = new byte[8 + data.length];
        System.arraycopy((van + type).getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 6);
        payload[6] = (byte) result;
        payload[7] = (byte) command;
        System.arraycopy(data, 0, payload, 8, data.length);
        byte[] head = String.format("%04d%04d%4s%2s00%04d%08d", 5200, dst, van, type, seq, payload.length).getBytes(StandardCharsets.US_ASCII);
        byte[] packet = Arrays.copyOf(head, head.length + payload.length);
        System.arraycopy(payload, 0, packet, head.length, payload.length);
        return packet;
    }

    private void send(SocketChannel client, byte[] packet) {
        ByteBuffer out = ByteBuffer.allocate(4 + packet.length).order(ByteOrder.LITTLE_ENDIAN).putInt(packet.length).put(packet);
        out.flip();
        try {
            synchronized (client) {
                if (splitAt > 0 && splitAt < out.limit()) {
                    client.write(out.duplicate().limit(splitAt));
                    out.position(splitAt);
                    Thread.sleep(300L);
                }
                while (out.hasRemaining()) {
                    client.write(out);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client closed without reading (PR, CO, UC do not wait for the answer)
        }
    }

    private static byte[] readFully(SocketChannel client, int length) throws IOException {
        ByteBuffer in = ByteBuffer.allocate(length);
        while (in.hasRemaining()) {
            if (client.read(in) < 0) {
                throw new IOException("closed");
            }
        }
        return in.array();
    }
}
