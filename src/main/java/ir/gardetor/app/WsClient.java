/*
 * Speaks the WebSocket protocol by hand over a socket from Net.open, optionally layered with TLS.
 * connect() starts a daemon reader thread that performs the HTTP upgrade, then loops reading
 * frames, joining text fragments and answering pings, and calls the Listener from that thread;
 * onClose runs in a finally block, so it follows failed connects too. Outgoing frames are masked
 * in frame() and written from one executor thread fed by send() and ping replies. close() clears
 * open, shuts down the executor and closes the socket, and a later connect() on the same object
 * stops with "closed" once its socket is open.
 */
package ir.gardetor.app;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Minimal RFC 6455 client over a raw socket. Callbacks fire on the reader
 *  thread; the owner is responsible for hopping to the UI thread. */
final class WsClient {

    interface Listener {
        void onOpen();
        void onMessage(String text);
        void onClose();
    }

    private final SecureRandom rnd = new SecureRandom();
    /**
     * Volatile because close() and isOpen() use it from other threads while the reader loop checks
     * it.
     */
    private volatile boolean open;
    /**
     * Volatile so close() on another thread sees the socket the reader thread stored, including
     * the TLS one.
     */
    private volatile Socket sock;
    /**
     * Set on the reader thread and written from the writer thread; frame() skips writing while it
     * is still null.
     */
    private OutputStream out;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    void connect(final String host, final int port, Listener l) {
        connect(host, port, false, l);
    }

    void connect(final String host, final int port, final boolean tls,
                 final Listener l) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    sock = Net.open(host, port);
                    // close() may have run while connecting, when there was no socket to close yet
                    if (writer.isShutdown()) throw new IOException("closed");
                    sock.setTcpNoDelay(true);
                    if (tls) {
                        // autoClose true layers TLS over the already-connected socket, and closing
                        // the TLS socket also closes the one beneath.
                        SSLSocket ssl = (SSLSocket)
                            ((SSLSocketFactory) SSLSocketFactory.getDefault())
                                .createSocket(sock, host, port, true);
                        try { // set SNI where the platform supports it
                            ssl.getClass().getMethod("setHostname", String.class)
                                .invoke(ssl, host);
                        } catch (Exception ignored) { }
                        ssl.startHandshake();
                        // The TLS handshake checks the certificate chain but not the host name, so
                        // the default verifier compares it with host here.
                        if (!HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(host, ssl.getSession())) {
                            ssl.close();
                            throw new IOException("certificate does not match " + host);
                        }
                        sock = ssl;
                    }
                    out = sock.getOutputStream();
                    final InputStream in = new BufferedInputStream(sock.getInputStream());

                    // The key is 16 random bytes sent base64-encoded, as version 13 of the
                    // protocol requires.
                    byte[] key = new byte[16];
                    rnd.nextBytes(key);
                    // The port is left out of Host for 80 and 443; port 8080 gives "Host: h:8080".
                    StringBuilder req = new StringBuilder()
                        .append("GET /ws HTTP/1.1\r\n")
                        .append("Host: ").append(host)
                        .append(port == 443 || port == 80 ? "" : ":" + port).append("\r\n")
                        .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                        .append("Sec-WebSocket-Key: ")
                        .append(Base64.encodeToString(key, Base64.NO_WRAP)).append("\r\n")
                        .append("Sec-WebSocket-Version: 13\r\n\r\n");
                    out.write(req.toString().getBytes("UTF-8"));
                    out.flush();
                    String status = line(in);
                    // Only the status line is checked for "101"; the headers after it are read and
                    // discarded up to the blank line.
                    if (!status.contains("101")) throw new IOException("bad handshake");
                    while (!line(in).isEmpty()) { } // skip response headers

                    open = true;
                    Dbg.add("connected to " + host + ":" + port);
                    l.onOpen();
                    ByteArrayOutputStream frag = new ByteArrayOutputStream();
                    boolean bin = false;
                    while (open) {
                        int b0 = in.read(), b1 = in.read();
                        if (b0 < 0 || b1 < 0) break;
                        int op = b0 & 0xF;
                        boolean fin = (b0 & 0x80) != 0;
                        // The 7-bit length means itself below 126; 126 reads a 2-byte length and
                        // 127 an 8-byte one, so bytes 0x7E 0x01 0x00 give 256. No mask is read,
                        // which assumes the server sends its frames unmasked.
                        long len = b1 & 0x7F;
                        if (len == 126) len = (in.read() << 8) | in.read();
                        else if (len == 127) {
                            len = 0;
                            for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
                        }
                        // Every payload is read before looking at its opcode, so even dropped
                        // frames leave the stream at the next header.
                        final byte[] payload = payload(in, len);
                        if (op == 8) break; // close
                        // The pong echoes the ping's payload and goes through the writer queue
                        // like every other write.
                        if (op == 9) { // ping -> pong
                            try { writer.execute(new Runnable() {
                                public void run() { try { frame(10, payload); } catch (Exception e) { } }
                            }); } catch (Exception ignored) { }
                            continue;
                        }
                        // Continuation frames add to the same buffer until FIN. The payloads of
                        // other opcodes, such as binary, and of their continuations are dropped.
                        if (op == 0x1 || op == 0x2) bin = op == 0x2;
                        // Reads as op 1, or op 0 while not binary; a text frame "ab" without FIN
                        // followed by a continuation "c" with FIN delivers "abc".
                        if (op == 0x1 || op == 0x0 && !bin) { // text (maybe fragmented)
                            frag.write(payload);
                            if (fin) {
                                String text = new String(frag.toByteArray(), "UTF-8");
                                frag.reset();
                                l.onMessage(text);
                            }
                        }
                    }
                } catch (Exception e) {
                    Dbg.add("connect " + host + ":" + port + " failed: " + e);
                } finally {
                    open = false;
                    try { if (sock != null) sock.close(); } catch (IOException ignored) { }
                    l.onClose();
                }
            }
        }, "rb-ws");
        t.setDaemon(true);
        t.start();
    }

    // Reads a frame payload in chunks, so memory grows only with the bytes
    // that actually arrive rather than with the length the header claims.
    private static byte[] payload(InputStream in, long len) throws IOException {
        // The 8-byte form can claim lengths beyond what an array holds; those, and negative ones,
        // end the connection.
        if (len < 0 || len > Integer.MAX_VALUE) throw new IOException("bad frame length");
        ByteArrayOutputStream b = new ByteArrayOutputStream((int) Math.min(len, 8192));
        byte[] buf = new byte[8192];
        for (long left = len; left > 0;) {
            int n = in.read(buf, 0, (int) Math.min(left, buf.length));
            if (n < 0) throw new EOFException();
            b.write(buf, 0, n);
            left -= n;
        }
        return b.toByteArray();
    }

    /**
     * Reads up to '\n' and drops every '\r'; end of stream with nothing read throws, while a
     * partial last line is returned first.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) throw new EOFException();
        return new String(b.toByteArray(), "UTF-8");
    }

    boolean isOpen() { return open; }

    /**
     * Before the socket is ready out is null and the frame is skipped; after close() the executor
     * refuses the task and the text is dropped.
     */
    void send(final String text) {
        // Never block the caller: sends queue on a single writer thread, so a
        // slow network cannot freeze the one calling it.
        try { writer.execute(new Runnable() {
            public void run() {
                try { frame(1, text.getBytes("UTF-8")); } catch (Exception ignored) { }
            }
        }); } catch (Exception ignored) { }
    }

    /**
     * Client frames must be masked, so each one gets four fresh random mask bytes; synchronized
     * keeps whole frames from interleaving on the stream.
     */
    private synchronized void frame(int op, byte[] data) throws IOException {
        if (out == null) return;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x80 | op); // FIN + opcode
        int len = data.length;
        // Length encoding: 300 bytes is written as 0xFE then 0x01 0x2C, with the mask bit set in
        // the length byte.
        if (len < 126) o.write(0x80 | len);
        else if (len < 65536) {
            o.write(0x80 | 126);
            o.write(len >> 8); o.write(len & 0xFF);
        } else {
            o.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) o.write((int) (((long) len >> (i * 8)) & 0xFF));
        }
        byte[] mask = new byte[4];
        rnd.nextBytes(mask);
        o.write(mask, 0, 4);
        // i & 3 cycles through the four mask bytes, so byte 5 uses mask[1].
        for (int i = 0; i < len; i++) o.write(data[i] ^ mask[i & 3]);
        out.write(o.toByteArray());
        out.flush();
    }

    /**
     * Closing the socket unblocks the reader's read, whose loop then ends and runs onClose.
     */
    void close() {
        open = false;
        writer.shutdown();
        try { if (sock != null) sock.close(); } catch (IOException ignored) { }
    }
}
