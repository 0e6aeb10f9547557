/*
 * Runs a small HTTP and WebSocket server on the first free port from 8000 to 8019. Plain requests
 * get either the game page, with a network script injected, or a JSON info record. Requests to /ws
 * become long-lived clients. Each accepted socket gets its own daemon thread. Decoded WebSocket
 * JSON goes to handle, which updates the shared players, config, avatars and game state under one
 * lock and broadcasts lobby or state messages. A client must send "hello" first: until then its id
 * is null, it receives no broadcasts and its other messages are ignored. The game state is relayed
 * as an opaque JSON value.
 */
package ir.gardetor.app;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal LAN game server: serves the page over HTTP and relays lobby and game state
 * between players over WebSocket. Sessions are kept in memory only.
 */
final class GameServer {
    /**
     * HTML template; every "<!--NET-->" marker in it is replaced on each page request.
     */
    private String page;
    private ServerSocket serverSocket;
    /**
     * Volatile because stop clears it from another thread while the accept and WebSocket threads
     * read it.
     */
    private volatile boolean running = true;
    /**
     * Set by start to the bound port; it stays 0 until then.
     */
    int port;

    /**
     * Id of the player who gets first place in the list and is preferred as admin while online; it
     * is assigned from outside this class.
     */
    volatile String owner;
    volatile String hostName = "بازی";

    /**
     * Guards players, clients, cfg, state, avatars and lastReact; handle, the WebSocket cleanup
     * and stop all take it.
     */
    private final Object lock = new Object();
    /**
     * Entries are {id, name, color}, with color a decimal string 0–7; list order is lobby order
     * and decides the fallback admin.
     */
    private final List<String[]> players = new ArrayList<>(); // [id, name, color]
    private JSONObject cfg;
    /**
     * JSONObject.NULL means no game is running (lobby mode), which changes how disconnects and
     * state messages are treated.
     */
    private Object state = JSONObject.NULL;

    /**
     * id stays null until hello; writes to out are serialized by synchronizing on the Client
     * object itself.
     */
    private static final class Client { String id; Socket sock; OutputStream out; }
    private final List<Client> clients = new ArrayList<>();

    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    GameServer(String page) {
        this.page = page;
        // Starting config; admin "cfg" messages replace it wholesale.
        try { cfg = new JSONObject("{\"sel\":\"face\",\"timer\":0}"); } catch (Exception ignored) {}
    }

    void start() throws IOException {
        // Tries ports in order and keeps the first that binds; a socket that failed to bind is
        // closed before the next attempt.
        for (int p = 8000; p < 8020; p++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                // Lets a restarted server rebind a port still held in TIME_WAIT.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(p));
                serverSocket = s;
                port = p;
                break;
            } catch (IOException e) { try { if (s != null) s.close(); } catch (IOException x) { } /* try next */ }
        }
        // serverSocket is still null only if all 20 ports failed.
        if (serverSocket == null) throw new IOException("هیچ پورت آزادی پیدا نشد");
        // Log the bound address, and probe the server via the LAN ip so a network that
        // blocks connections can be told apart from a broken server.
        Dbg.add("server listening on " + serverSocket.getLocalSocketAddress()
            + " · lan ip " + Net.lanIp());
        final int port = this.port;
        new Thread(new Runnable() { @Override public void run() {
            try {
                // The short delay gives the accept thread time to start; the result of the 3 s
                // connect is only logged.
                Thread.sleep(800);
                Socket c = new Socket();
                c.connect(new InetSocketAddress(Net.lanIp(), port), 3000);
                c.close();
                Dbg.add("self-test via " + Net.lanIp() + ":" + port + " OK");
            } catch (Exception e) { Dbg.add("self-test via " + Net.lanIp() + ":" + port + " FAILED: " + e); }
        }}).start();
        Thread t = new Thread(new Runnable() { @Override public void run() { acceptLoop(); } }, "rb-http");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Closing serverSocket makes accept throw, and acceptLoop exits because running is false;
     * closing each client socket ends its read loop, whose finally block unregisters it.
     */
    void stop() {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        synchronized (lock) {
            for (Client c : clients) { try { c.sock.close(); } catch (IOException ignored) {} }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = serverSocket.accept();
                Dbg.add("incoming from " + s.getInetAddress().getHostAddress());
                Thread th = new Thread(new Runnable() { @Override public void run() { serve(s); } });
                th.setDaemon(true);
                th.start();
            } catch (IOException e) { if (!running) break; }
        }
    }

    // One request per connection. No keep-alive.
    private static String readLine(InputStream in) throws IOException {
        // Collects bytes up to '\n', dropping '\r', and decodes them as UTF-8. Lines over 8192
        // bytes throw. EOF before any byte throws EOFException, while EOF after a partial line
        // returns that partial line.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') bos.write(c);           // ignore CR; boundaries are \n
            if (bos.size() > 8192) throw new IOException("header too long");
        }
        if (c == -1 && bos.size() == 0) throw new EOFException();
        return new String(bos.toByteArray(), "UTF-8");
    }

    private void serve(Socket s) {
        // Any failure while parsing or writing, including EOF mid-headers, lands in the catch and
        // closes the socket without a response.
        try {
            s.setTcpNoDelay(true);
            // Headers are read byte by byte from the same stream the websocket frames are
            // later read from, so frame bytes that follow the handshake are not lost.
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // A request line such as "GET /ws?r=1 HTTP/1.1" splits to path "/ws?r=1". Header names
            // are lower-cased, and a repeated header keeps its last value.
            String reqLine = readLine(in);
            Map<String, String> headers = new HashMap<>();
            String h;
            while (!(h = readLine(in)).isEmpty()) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            String[] rl = reqLine.split(" ");
            String path = rl.length > 1 ? rl[1] : "/";

            // websocket takes over the socket, so serve returns here without closing it.
            if (path.startsWith("/ws") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                websocket(s, in, out, headers.get("sec-websocket-key"));
                return;
            }

            // The query is dropped before routing, so "/?a=b" still serves the page.
            String clean = path.split("\\?")[0];
            if (clean.equals("/rb-info")) {
                JSONObject info = new JSONObject();
                info.put("app", "gardetor"); info.put("name", hostName); info.put("port", port);
                byte[] body = info.toString().getBytes("UTF-8");
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body); out.flush(); s.close(); return;
            }
            if (clean.equals("/") || clean.equals("/index.html")) {
                // Tells the page it is served over the network and gives it this server's LAN URL.
                String httpUrl = "http://" + Net.lanIp() + ":" + port + "/";
                String html = page.replace("<!--NET-->",
                    "<script>window.RB_NET=1;window.RB_URL='" + httpUrl + "';</script>");
                byte[] body = html.getBytes("UTF-8");
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nCache-Control: no-store\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(body);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            }
            out.flush(); s.close();
        } catch (Exception e) { try { s.close(); } catch (IOException ignored) {} }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until buf is full or throws
     * EOFException at end of stream.
     */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0; while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
    }

    private void websocket(Socket s, InputStream in, OutputStream out, String key) throws Exception {
        // The accept value is the Base64 of SHA-1 over the client key joined with the fixed GUID,
        // as the WebSocket handshake requires.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes("UTF-8"));
        String accept = Base64.encodeToString(sha, Base64.NO_WRAP);
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        Client c = new Client(); c.sock = s; c.out = out;
        // Registered before any frame is read, but broadcasts skip it until hello sets its id.
        synchronized (lock) { clients.add(c); }

        // Holds fragment payloads until a frame with FIN set completes the message.
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        try {
            while (running) {
                // b0 carries FIN (high bit) and opcode (low 4 bits); b1 carries MASK (high bit)
                // and a 7-bit length. For example, 0x81 0xFE then 0x01 0x2C is a final, masked
                // text frame of 300 bytes.
                int b0 = in.read(); int b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                int op = b0 & 0x0f;
                boolean fin = (b0 & 0x80) != 0;
                long len = b1 & 0x7f;
                if (len == 126) { byte[] x = new byte[2]; readFully(in, x); len = ((x[0] & 0xff) << 8) | (x[1] & 0xff); }
                else if (len == 127) { byte[] x = new byte[8]; readFully(in, x); len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | (x[i] & 0xff); }
                // Any payload over 4,000,000 bytes ends the connection.
                if (len > 4_000_000) break;
                byte[] mask = new byte[4]; if ((b1 & 0x80) != 0) readFully(in, mask);
                byte[] pl = new byte[(int) len]; readFully(in, pl);
                // Unmasks by XOR with mask[i mod 4].
                for (int i = 0; i < pl.length; i++) pl[i] ^= mask[i & 3];

                if (op == 8) break;                 // close
                if (op == 9) { sendFrame(c, 10, pl); continue; } // ping->pong
                if (op != 1 && op != 0) continue;   // only text and continuation frames carry our JSON
                full.write(pl);
                if (fin) {
                    String text = new String(full.toByteArray(), "UTF-8"); full.reset();
                    // Text that is not valid JSON, or a handler error, is dropped, and the
                    // connection stays open.
                    try { handle(c, new JSONObject(text)); } catch (Exception ignored) {}
                }
            }
        } finally {
            // In lobby mode, players with no remaining connection are removed; during a game they
            // are kept so they can rejoin with the same id. The lobby rebroadcast updates
            // everyone's "on" flags.
            synchronized (lock) {
                clients.remove(c);
                if (state == JSONObject.NULL) {
                    Iterator<String[]> it = players.iterator();
                    while (it.hasNext()) { if (!online(it.next()[0])) it.remove(); }
                }
                lobby();
            }
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void sendFrame(Client c, int op, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // Always a single, unmasked final frame. Length uses 7, 16 or 64 bits, so 300 bytes is
        // written as 126, 0x01, 0x2C.
        f.write(0x80 | op);
        int len = data.length;
        if (len < 126) f.write(len);
        else if (len < 65536) { f.write(126); f.write(len >> 8); f.write(len & 0xff); }
        else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) (((long) len >> (8 * i)) & 0xff)); }
        f.write(data, 0, len);
        // A failed write closes the socket, so that client's reader loop ends and runs its
        // cleanup.
        synchronized (c) { try { c.out.write(f.toByteArray()); c.out.flush(); } catch (IOException e) { try { c.sock.close(); } catch (IOException x) {} } }
    }

    private void send(Client c, JSONObject m) { try { sendFrame(c, 1, m.toString().getBytes("UTF-8")); } catch (Exception ignored) {} }
    /**
     * Copies the client list under lock and sends from the copy; clients without an id are
     * skipped.
     */
    private void broadcast(JSONObject m) { List<Client> cs; synchronized (lock) { cs = new ArrayList<>(clients); } for (Client c : cs) if (c.id != null) send(c, m); }

    private void broadcastExcept(JSONObject m, Client except) { List<Client> cs; synchronized (lock) { cs = new ArrayList<>(clients); } for (Client c : cs) if (c.id != null && c != except) send(c, m); }
    /**
     * A linear scan of clients; in this class it is only called while holding lock.
     */
    private boolean online(String id) { for (Client c : clients) if (id.equals(c.id)) return true; return false; }

    /**
     * Returns owner if online, otherwise the first online player in list order, otherwise null.
     */
    private String adminId() {
        if (owner != null && online(owner)) return owner;
        for (String[] p : players) if (online(p[0])) return p[0];
        return null;
    }

    private void lobby() {
        try {
            JSONArray arr = new JSONArray();
            for (String[] p : players) {
                JSONObject o = new JSONObject();
                o.put("id", p[0]); o.put("name", p[1]); o.put("color", Integer.parseInt(p[2])); o.put("on", online(p[0]));
                // Avatar travels with each player entry when one is known.
                String a = avatars.get(p[0]); if (a != null) o.put("avatar", a);
                arr.put(o);
            }
            JSONObject m = new JSONObject();
            // Each lobby message carries the full player list with online flags and avatars, the
            // current cfg, and the admin id or null.
            m.put("t", "lobby"); m.put("players", arr); m.put("cfg", cfg);
            String adm = adminId(); m.put("admin", adm == null ? JSONObject.NULL : adm);
            broadcast(m);
        } catch (Exception ignored) {}
    }

    /**
     * Trims the name, substitutes a default when it is null or empty, and cuts it to 14
     * characters, so "Alexander the Great" becomes "Alexander the ".
     */
    private static String clean(String s) { s = s == null ? "" : s.trim(); if (s.isEmpty()) s = "بازیکن"; return s.length() > 14 ? s.substring(0, 14) : s; }
    private JSONObject stateMsg() throws Exception { JSONObject m = new JSONObject(); m.put("t", "state"); m.put("state", state); return m; }

    // Avatars per player id — rejoining with the same id keeps the same face.
    private final Map<String, String> avatars = new HashMap<>();
    // Reaction spam guard: one per player per second.
    private final Map<String, Long> lastReact = new HashMap<>();

    private void handle(Client c, JSONObject msg) throws Exception {
        // The whole dispatch holds lock, so messages from different client threads apply one at a
        // time.
        String t = msg.optString("t");
        synchronized (lock) {
        if (t.equals("hello")) {
            // Without a supplied id, one is derived from this Client's identity hash. Ids are cut
            // to 24 characters, and a reused id rebinds to the existing player entry.
            String id = msg.optString("id"); if (id.isEmpty()) id = Integer.toHexString(System.identityHashCode(c)); if (id.length() > 24) id = id.substring(0, 24); c.id = id;
            // Color is clamped into 0..7, so 9 becomes 7 and -3 becomes 0.
            String nm = clean(msg.optString("name")); int col = Math.max(0, Math.min(7, msg.optInt("color", 0)));
            String[] ex = null; for (String[] p : players) if (p[0].equals(id)) ex = p;
            String av = msg.optString("avatar", ""); if (av.length() > 16) av = av.substring(0, 16);
            // The avatar is cut to 16 characters and stored even when empty.
            avatars.put(id, av);
            // An existing entry is updated in place and keeps its position; a new entry for owner
            // goes to the front.
            if (ex != null) { ex[1] = nm; ex[2] = String.valueOf(col); }
            else if (id.equals(owner)) players.add(0, new String[]{id, nm, String.valueOf(col)});
            else players.add(new String[]{id, nm, String.valueOf(col)});
            lobby();
            // A player joining mid-game is sent the current state directly.
            if (state != JSONObject.NULL) send(c, stateMsg());
        } else if (t.equals("react")) {
            // One fast player must not push hundreds of events a second at the whole room.
            if (c.id == null) return;
            long now = System.currentTimeMillis();
            Long last = lastReact.get(c.id);
            // r must be 0..11, and a player gets at most one reaction per 1000 ms. A reaction sent
            // at t=1000 blocks one at t=1500 but allows one at t=2000. Rejected reactions do not
            // reset the timer.
            int r = msg.optInt("r", -1);
            if (r < 0 || r >= 12) return;
            if (last != null && now - last < 1000) return;
            lastReact.put(c.id, now);
            JSONObject m = new JSONObject(); m.put("t", "react"); m.put("from", c.id); m.put("r", r);
            broadcastExcept(m, c);                   // you don't need your own echo
        } else if (t.equals("name")) {
            if (c.id == null) return;
            // Renames the sender's entry; color changes only when the message includes it.
            for (String[] p : players) if (p[0].equals(c.id)) { p[1] = clean(msg.optString("name")); if (msg.has("color")) p[2] = String.valueOf(Math.max(0, Math.min(7, msg.optInt("color"))));}
            lobby();
        } else if (t.equals("cfg")) {
            // cfg, start and reset messages are honored only from the current admin.
            if (c.id == null || !c.id.equals(adminId())) return;
            JSONObject ncfg = msg.optJSONObject("cfg"); if (ncfg != null) cfg = ncfg;
            lobby();
        } else if (t.equals("start")) {
            if (c.id == null || !c.id.equals(adminId())) return;
            // A start without a state leaves the server in lobby mode.
            state = msg.opt("state") == null ? JSONObject.NULL : msg.opt("state");
            broadcast(stateMsg());
        } else if (t.equals("state")) {
            // Any identified player may push state, but only while a game is running.
            if (c.id == null || state == JSONObject.NULL) return;
            state = msg.opt("state") == null ? JSONObject.NULL : msg.opt("state");
            broadcast(stateMsg());
        } else if (t.equals("reset")) {
            if (c.id == null || !c.id.equals(adminId())) return;
            // Returns to lobby mode, drops offline players, then sends the null state before the
            // fresh lobby.
            state = JSONObject.NULL;
            Iterator<String[]> it = players.iterator();
            while (it.hasNext()) { if (!online(it.next()[0])) it.remove(); }
            broadcast(stateMsg()); lobby();
        }
        }
    }
}
