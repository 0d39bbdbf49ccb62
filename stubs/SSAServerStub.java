/*
 * Stand-in for the SSA server of a telephone switch: the switch cannot be had here.
 * It speaks the SSA viewer's protocol (login with HMAC-SHA1 challenge, GET, COMMAND, DATA, END,
 * HEARTBEAT) and serves the switch's status objects from a data file, read anew for each GET.
 *
 * Start: java stubs/SSAServerStub.java dataFile user password [basePort] [interfaceVersion]
 * Data file: one line per leaf, "dotted.path type value" with type b (boolean 0/1), c (cardinal)
 * or s (string), or "dotted.path o" for an object without fields of its own; # starts a comment.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SSAServerStub {
    static final int ACCESS_READY = 1, ACCESS_REQUEST = 2, CHALLENGE = 3, RESULT = 5;
    static final int GET = 16, COMMAND = 17, DATA = 18, END = 19, HEARTBEAT = 20;
    static final int HEARTBEAT_PERIOD = 5000;

    static String dataFile, user, password;
    static int interfaceVersion = 15;
    /** the socket of the logged-in session, if any */
    static volatile Socket active;

    /** a node of the data file's tree: a leaf (type b, c, s) or an object (type o) */
    static class Node {
        String type = "o", value;
        TreeMap<Integer, Node> children = new TreeMap<>();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/SSAServerStub.java dataFile user password [basePort] [interfaceVersion]");
            System.exit(2);
        }
        dataFile = args[0];
        user = args[1];
        password = args[2];
        int basePort = args.length > 3 ? Integer.parseInt(args[3]) : 50804;
        if (args.length > 4) interfaceVersion = Integer.parseInt(args[4]);
        ServerSocket server = new ServerSocket(basePort + 4, 5, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + (basePort + 4) + ", interface version " + interfaceVersion);
        for (int connectionId = 1; ; connectionId++) {
            Socket sock = server.accept();
            int id = connectionId;
            new Thread(() -> serve(sock, id)).start();
        }
    }

    static void serve(Socket sock, int connectionId) {
        Timer heartbeat = new Timer(true);
        try (Socket s = sock) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // protocol version 1, variant 0, switch version 11.1 build 1
            send(out, ACCESS_READY, connectionId, new byte[] {1, 0, 11, 1, 0, 0, 0, 1});
            byte[] request = read(in);
            if (request[0] != ACCESS_REQUEST) return;
            boolean forceLogin = request[5 + 11] != 0;
            String userId = new String(request, 5 + 13, request[5 + 12] & 0xFF, StandardCharsets.UTF_8);
            if (active != null && !forceLogin) {
                result(out, connectionId, 0, 130);
                System.out.println("login " + userId + " refused: interface in use");
                return;
            }
            if (active != null) active.close();
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            ByteBuffer challenge = ByteBuffer.allocate(20).put((byte) 3).put((byte) interfaceVersion).put((byte) 0).put((byte) 16).put(nonce);
            send(out, CHALLENGE, connectionId, challenge.array());
            byte[] response = read(in);
            byte[] mac = java.util.Arrays.copyOfRange(response, 6, 6 + (response[5] & 0xFF));
            if (!userId.equals(user) || !MessageDigest.isEqual(mac, hmac(connectionId, null, nonce))) {
                result(out, connectionId, 0, 100);
                System.out.println("login " + userId + " refused: invalid user or password");
                return;
            }
            result(out, connectionId, 1, 1);
            active = s;
            System.out.println("login " + userId + " ok, connection " + connectionId);
            heartbeat.schedule(new TimerTask() {
                public void run() {
                    try {
                        send(out, HEARTBEAT, connectionId, new byte[0]);
                    } catch (IOException e) {
                        cancel();
                    }
                }
            }, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
            while (true) {
                byte[] msg = read(in);
                int[] path = readPath(msg);
                if (msg[0] == GET) {
                    answer(out, connectionId, path);
                } else if (msg[0] == COMMAND) {
                    byte[] signature = new byte[20];
                    in.readFully(signature);
                    boolean ok = MessageDigest.isEqual(signature, hmac(connectionId, nonce, msg));
                    System.out.println("command " + join(path) + (ok ? " accepted" : " rejected"));
                    send(out, END, connectionId, new byte[] {(byte) (ok ? 0 : 1)});
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            heartbeat.cancel();
            if (active == sock) active = null;
            System.out.println("connection " + connectionId + " closed");
        }
    }

    /** HMAC-SHA1 of data, key = password bytes + connection id (+ nonce for commands) */
    static byte[] hmac(int connectionId, byte[] nonce, byte[] data) throws IOException {
        try {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            key.write(password.getBytes(StandardCharsets.UTF_8));
            key.write(connectionId >> 8);
            key.write(connectionId);
            if (nonce != null) key.write(nonce);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** reads one message: the 5-byte header (type, connection id, payload length) and the payload */
    static byte[] read(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] msg = java.util.Arrays.copyOf(header, 5 + (((header[3] & 0xFF) << 8) | (header[4] & 0xFF)));
        in.readFully(msg, 5, msg.length - 5);
        return msg;
    }

    static int[] readPath(byte[] msg) {
        ByteBuffer b = ByteBuffer.wrap(msg, 5, msg.length - 5);
        int[] path = new int[msg.length > 5 ? b.get() & 0xFF : 0];
        for (int i = 0; i < path.length; i++) path[i] = b.getShort(); // 0xFFFF = -1
        return path;
    }

    static void send(OutputStream out, int type, int connectionId, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(message(type, connectionId, payload));
            out.flush();
        }
    }

    static byte[] message(int type, int connectionId, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).put((byte) type).putShort((short) connectionId)
                .putShort((short) payload.length).put(payload).array();
    }

    static void result(OutputStream out, int connectionId, int status, int cause) throws IOException {
        send(out, RESULT, connectionId, new byte[] {(byte) status, (byte) cause, 0, 0, 0, 0});
    }

    /** answers a GET in one write: a DATA per object at the path (-1 = every element), then END */
    static void answer(OutputStream out, int connectionId, int[] path) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        boolean known = path.length > 0 && collect(load(), path, 0, new int[0], connectionId, answer);
        answer.write(message(END, connectionId, new byte[] {(byte) (known ? 0 : 1)}));
        synchronized (out) {
            out.write(answer.toByteArray());
            out.flush();
        }
    }

    static boolean collect(Node node, int[] path, int i, int[] prefix, int connectionId, ByteArrayOutputStream answer)
            throws IOException {
        if (i == path.length) {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(payload);
            data.writeByte(prefix.length);
            for (int element : prefix) data.writeShort(element);
            encode(node, data);
            answer.write(message(DATA, connectionId, payload.toByteArray()));
            return true;
        }
        boolean known = path[i] == -1 || node.children.containsKey(path[i]);
        for (Map.Entry<Integer, Node> child : node.children.entrySet()) {
            if (path[i] == -1 || path[i] == child.getKey()) {
                int[] next = java.util.Arrays.copyOf(prefix, prefix.length + 1);
                next[prefix.length] = child.getKey();
                known &= collect(child.getValue(), path, i + 1, next, connectionId, answer);
            }
        }
        return known;
    }

    /** boolean 8 bits, cardinal 32 bits, string: length and bytes, object: presence, field count, fields */
    static void encode(Node node, DataOutputStream data) throws IOException {
        switch (node.type) {
        case "b":
            data.writeByte(node.value.equals("1") ? 1 : 0);
            break;
        case "c":
            data.writeInt((int) Long.parseLong(node.value));
            break;
        case "s":
            byte[] bytes = node.value.getBytes(StandardCharsets.UTF_8);
            data.writeByte(bytes.length);
            data.write(bytes);
            break;
        default:
            data.writeByte(1);
            data.writeByte(node.children.size());
            for (Map.Entry<Integer, Node> child : node.children.entrySet()) {
                data.writeShort(child.getKey());
                encode(child.getValue(), data);
            }
        }
    }

    static Node load() throws IOException {
        Node root = new Node();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(" ", 3);
            Node node = root;
            for (String element : parts[0].split("\\.")) node = node.children.computeIfAbsent(Integer.parseInt(element), k -> new Node());
            node.type = parts[1];
            node.value = parts.length > 2 ? parts[2] : "";
        }
        return root;
    }

    static String join(int[] path) {
        StringBuilder text = new StringBuilder();
        for (int element : path) text.append(text.length() > 0 ? "." : "").append(element);
        return text.toString();
    }
}
