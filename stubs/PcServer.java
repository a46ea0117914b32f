/*
 * Stand-in for the PC side of the screen-sharing server (the real one is a Windows program that is
 * not part of this project). It listens on this machine and speaks the frames that TcpClient and
 * MainActivity read and write: header = magic (28), type, 16-bit little-endian payload length.
 *
 *   java stubs/PcServer.java [--port 2013] [--user nick] [--password ""] [--data stubs/data]
 *                            [--size 640x400] [--mp3 FILE]
 *
 * Its desktop is an image it draws itself: a plain background, the text typed so far, a status line
 * with the last input and the pointer. Control input from the app is applied to it and printed on
 * stdout; each line typed on stdin goes to the app as a text frame ("/exit" ends the session).
 * The data folder holds zhao.txt (stock, sent on request) and tiaoma.txt (the uploaded list).
 * GET /nncast.mp3 on the same port streams the --mp3 file.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcServer {
    static int port = 2013, width = 640, height = 400;
    static String user = "nick", password = "";
    static File data = new File("stubs/data");
    /** The --mp3 file and its sample rate, read once at start; null and 0 without sound. */
    static byte[] mp3;
    static int rate;
    static final List<Client> clients = new CopyOnWriteArrayList<>();
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--user": user = v; break;
                case "--password": password = v; break;
                case "--data": data = new File(v); break;
                case "--mp3":
                    mp3 = Files.readAllBytes(new File(v).toPath());
                    rate = sampleRate(mp3);
                    break;
                case "--size":
                    width = Integer.parseInt(v.split("x")[0]);
                    height = Integer.parseInt(v.split("x")[1]);
                    break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ServerSocket server = new ServerSocket(port);
        System.out.println("listening on " + server.getLocalPort());
        Thread console = new Thread(PcServer::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> {
                try {
                    new Client(s).run();
                } catch (IOException e) {
                    System.out.println("closed: " + e.getMessage());
                }
            }).start();
        }
    }

    /** Each stdin line goes to the connected apps as a text frame. */
    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                for (Client c : clients) {
                    if (line.equals("/exit")) c.send(174, 28, new byte[0]);
                    else c.sendText(line);
                }
            }
        } catch (IOException e) {
            System.out.println("console: " + e.getMessage());
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static int le16(byte[] b, int p) { return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8; }

    static int le32(byte[] b, int p) { return le16(b, p) | le16(b, p + 2) << 16; }

    static void put16(byte[] b, int p, int v) { b[p] = (byte) v; b[p + 1] = (byte) (v >> 8); }

    static void put32(byte[] b, int p, int v) { put16(b, p, v); put16(b, p + 2, v >> 16); }

    /** Sample rate of the first MPEG audio frame in the file. */
    static int sampleRate(byte[] b) {
        for (int i = 0; i + 3 < b.length; i++) {
            if ((b[i] & 0xff) == 0xff && (b[i + 1] & 0xe0) == 0xe0 && (b[i + 2] >> 2 & 3) != 3) {
                int version = b[i + 1] >> 3 & 3;
                return new int[] {44100, 48000, 32000}[b[i + 2] >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            }
        }
        return 0;
    }

    static class Client {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final BufferedImage desktop = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final StringBuilder typed = new StringBuilder();
        String status = "";
        int id, px = width / 2, py = height / 2, caretX, caretY;
        File upload;

        Client(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        void run() throws IOException {
            try {
                byte[] head = new byte[4];
                head[0] = (byte) in.read();
                if (head[0] == 'G') {
                    http();
                    return;
                }
                while (true) {
                    in.readFully(head, 1, 3);
                    byte[] f = new byte[4 + le16(head, 2)];
                    System.arraycopy(head, 0, f, 0, 4);
                    in.readFully(f, 4, f.length - 4);
                    if (!onFrame(f)) break;
                    head[0] = (byte) in.read();
                }
            } catch (Exception e) {
                System.out.println("client " + id + " gone: " + e);
            } finally {
                clients.remove(this);
                socket.close();
            }
        }

        void http() throws IOException {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String request = "G" + r.readLine();
            while (!r.readLine().isEmpty()) { }
            System.out.println("http " + request);
            if (mp3 != null && request.startsWith("GET /nncast.mp3")) {
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.write(mp3);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
            socket.close();
        }

        boolean onFrame(byte[] f) throws Exception {
            int magic = f[0] & 0xff, type = f[1] & 0xff;
            File file = new File(data, magic == 29 ? "tiaoma.txt" : "zhao.txt");
            switch (type) {
                case 'c': return login(f);
                case 't': {
                    if (file.isFile())
                        sendText((magic == 29 ? "Dt" : "dt")
                                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
                    return true;
                }
                case 'x': sendFile(file); return true;
                case 's': receive(f); return true;
                case 'f':
                    System.out.println("text: " + new String(f, 8, f.length - 8, StandardCharsets.UTF_8).replace("\0", ""));
                    return true;
                case 128:
                    System.out.println(f.length > 4 ? "control asked" : "control released");
                    send(129, 28, f.length > 4 ? new byte[] {1} : new byte[0]);
                    return true;
                case 0x10: control(le32(f, 4), le32(f, 8), le32(f, 12)); return true;
                default: return true; // SERVER_ECHO, DOC_GETTASK
            }
        }

        boolean login(byte[] f) throws Exception {
            String name = new String(f, 8, f.length - 8, StandardCharsets.UTF_8).replace("\0", "");
            String expected = password.isEmpty() ? user : user + "_" + md5(password + "www.vendor.example");
            if (!name.equals(expected)) {
                System.out.println("login refused: " + name);
                sendText("ep");
                return false;
            }
            synchronized (PcServer.class) { id = nextId++; }
            System.out.println("login " + user + " id " + id + " version " + le32(f, 4));
            byte[] reply = new byte[4];
            put32(reply, 0, id);
            send('c', 28, reply);
            byte[] screen = new byte[rate > 0 ? 52 : 28];
            put16(screen, 4, width);
            put16(screen, 8, height);
            if (rate > 0) put32(screen, 48, rate);
            send('y', 28, screen);
            clients.add(this);
            repaint();
            return true;
        }

        void control(int message, int p2, int p3) throws IOException {
            int x = p3 & 0xffff, y = p3 >>> 16;
            switch (message) {
                case 0x102:
                    if (p2 == 8) { if (typed.length() > 0) typed.setLength(typed.length() - 1); }
                    else if (p2 == 13) typed.append('\n');
                    else typed.append((char) p2);
                    status = "char " + p2 + (p3 == 1 ? " +ctrl" : "");
                    break;
                case 0x100: status = "key down " + p2; break;
                case 0x101: status = "key up " + p2; break;
                case 0x200: px = x; py = y; status = "move " + x + "," + y; break;
                case 0x201: status = "left down " + x + "," + y; break;
                case 0x202: status = "left up " + x + "," + y; break;
                case 0x203: status = "double click " + x + "," + y; break;
                case 0x204: status = "right down " + x + "," + y; break;
                case 0x205: status = "right up " + x + "," + y; break;
                case 0x20a: status = "wheel " + x; break;
                default: status = "control " + message; break;
            }
            System.out.println(status);
            repaint();
        }

        /** Draws the desktop and sends it whole as 'z' frames, then the pointer. */
        void repaint() throws IOException {
            Graphics2D g = desktop.createGraphics();
            g.setColor(new Color(0xf0f4f8));
            g.fillRect(0, 0, width, height);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.BLACK);
            String[] lines = typed.toString().split("\n", -1);
            for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 10, 24 + i * 20);
            caretX = 10 + fm.stringWidth(lines[lines.length - 1]);
            caretY = 24 + (lines.length - 1) * 20 - fm.getAscent();
            g.fillRect(caretX, caretY, 2, fm.getAscent());
            g.setColor(new Color(0x1e6fd9));
            g.drawString(status, 10, height - 10);
            g.setColor(Color.RED);
            g.fillPolygon(new int[] {px, px, px + 10}, new int[] {py, py + 14, py + 10}, 3);
            g.dispose();
            int rows = (65535 - 16) / (width * 4);
            for (int top = 0; top < height; top += rows) {
                int h = Math.min(rows, height - top);
                byte[] p = new byte[16 + width * h * 4];
                p[2] = (byte) (top + h == height ? 1 : 0);
                put16(p, 4, caretX);
                put16(p, 6, caretY);
                put16(p, 8, 0);
                put16(p, 10, (height + 15) / 16 * 16 - top - h);
                put16(p, 12, width);
                put16(p, 14, h);
                for (int j = 0, o = 16; j < h; j++)
                    for (int i = 0; i < width; i++, o += 4) put32(p, o, desktop.getRGB(i, top + h - 1 - j));
                send('z', 29, p);
            }
            byte[] pointer = new byte[8];
            put16(pointer, 4, px);
            put16(pointer, 6, py);
            send(5, 28, pointer);
        }

        void sendFile(File file) throws IOException {
            byte[] all = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            int pos = 0;
            do {
                int n = Math.min(8192, all.length - pos);
                byte[] p = new byte[n];
                System.arraycopy(all, pos, p, 0, n);
                pos += n;
                send('s', pos == all.length ? 27 : 28, p);
            } while (pos < all.length);
            System.out.println("sent " + file.getName() + " " + all.length + " bytes");
        }

        void receive(byte[] f) throws IOException {
            if (upload == null) {
                upload = new File(data, "tiaoma.txt.part");
                upload.delete();
            }
            if (f.length > 4) {
                try (OutputStream o = new java.io.FileOutputStream(upload, true)) {
                    o.write(f, 4, f.length - 4);
                }
                return;
            }
            File target = new File(data, "tiaoma.txt");
            upload.createNewFile();
            Files.move(upload.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            upload = null;
            System.out.println("received tiaoma.txt " + target.length() + " bytes");
            sendText("dr" + target.getName() + " " + target.length());
        }

        void sendText(String text) throws IOException {
            byte[] t = (text + "\0").getBytes(StandardCharsets.UTF_8);
            send('f', 28, t);
        }

        void send(int type, int magic, byte[] payload) throws IOException {
            byte[] f = new byte[4 + payload.length];
            f[0] = (byte) magic;
            f[1] = (byte) type;
            put16(f, 2, payload.length);
            System.arraycopy(payload, 0, f, 4, payload.length);
            synchronized (out) {
                out.write(f);
                out.flush();
            }
        }
    }
}
