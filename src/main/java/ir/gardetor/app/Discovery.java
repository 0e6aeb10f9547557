/*
 * Finds game hosts on the local network in two ways and keeps them in one shared map keyed by
 * "ip:port". A daemon receiver listens for UDP broadcasts on PORT that start with "GARDETOR|". An
 * optional beacon thread sends such a packet each second to every address from Net.broadcasts().
 * scan() adds a TCP sweep that asks nearby addresses on ports 8000 to 8002 for /rb-info.
 * foundJson() reports entries whose "seen" time falls within nine seconds, and stop() ends the
 * receive and beacon loops and releases the multicast lock.
 */
package ir.gardetor.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Discovery {
  static final int PORT = 47777;
  private final Context ctx;
  /**
   * Shared by the receive and beacon loops. It is volatile so that stop() on another thread is
   * seen by both.
   */
  private volatile boolean running = true;
  /**
   * A null value means the beacon is off. It also carries the name read by each new packet.
   */
  private volatile String beaconName = null;
  private volatile int beaconPort = 0;
  /**
   * The beacon loop runs only while this field still points at its own thread. Clearing or
   * replacing it ends the old loop.
   */
  private volatile Thread beaconThread;
  private WifiManager.MulticastLock lock;
  private DatagramSocket rx;
  private final ConcurrentHashMap<String, JSONObject> found = new ConcurrentHashMap<>();

  Discovery(Context ctx) {
    this.ctx = ctx.getApplicationContext();
  }

  void startListening() {
    try {
      WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        lock = wm.createMulticastLock("gardetor");
        // Without reference counting, the single release() in stop() frees the lock.
        lock.setReferenceCounted(false);
        // Any failure is swallowed, and listening goes ahead without the lock.
        lock.acquire();
      }
    } catch (Exception ignored) {
    }
    Thread t =
        new Thread(
            new Runnable() {
              public void run() {
                listen();
              }
            },
            "rb-discovery-rx");
    t.setDaemon(true);
    t.start();
  }

  private void listen() {
    while (running) {
      try {
        // The socket is created unbound so that address reuse can be set before it binds to PORT
        // on every local address.
        rx = new DatagramSocket(null);
        rx.setReuseAddress(true);
        rx.setBroadcast(true);
        rx.bind(new InetSocketAddress(PORT));
        byte[] buf = new byte[512];
        while (running) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          rx.receive(p);
          String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
          if (!msg.startsWith("GARDETOR|")) continue;
          String[] f = msg.split("\\|", 4);
          if (f.length < 3) continue;
          String ip = p.getAddress().getHostAddress();
          if (Net.isLocal(ip)) continue;
          JSONObject h = new JSONObject();
          h.put("ip", ip);
          // A port that is not a number throws here, which lands in the outer catch and rebinds
          // the socket.
          h.put("port", Integer.parseInt(f[1]));
          h.put("name", f[2]);
          h.put("seen", System.currentTimeMillis());
          String key = ip + ":" + f[1];
          // Repeated packets only refresh "seen". The log line appears once per new key.
          if (found.put(key, h) == null) {
            Dbg.add("heard host " + key);
          }
        }
      } catch (Exception ignored) {
        // stop() closing rx also lands here. After a one-second pause the loop rebinds only if
        // running is still true.
        try {
          if (rx != null) rx.close();
        } catch (Exception ignored2) {
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignored3) {
        }
      }
    }
  }

  void startBeacon(String name, int port) {
    // Calling this while the beacon is already on only updates the name and port, and the running
    // thread picks them up on its next packet.
    boolean wasOff = (beaconName == null);
    beaconName = (name == null || name.trim().isEmpty()) ? "بازی" : name.trim();
    beaconPort = port;
    if (!wasOff) return;
    Thread t =
        new Thread(
            new Runnable() {
              public void run() {
                beacon();
              }
            },
            "rb-discovery-tx");
    beaconThread = t;
    t.setDaemon(true);
    t.start();
  }

  void stopBeacon() {
    beaconName = null;
    beaconThread = null;
  }

  private void beacon() {
    DatagramSocket tx = null;
    try {
      tx = new DatagramSocket();
      tx.setBroadcast(true);
      StringBuilder sb = new StringBuilder();
      for (InetAddress b : Net.broadcasts()) sb.append(b.getHostAddress()).append(' ');
      Dbg.add("beacon to " + sb);
      while (running && beaconThread == Thread.currentThread()) {
        byte[] data =
            ("GARDETOR|" + beaconPort + "|" + beaconName + "|" + Net.lanIp()).getBytes("UTF-8");
        for (InetAddress b : Net.broadcasts()) {
          try {
            tx.send(new DatagramPacket(data, data.length, b, PORT));
          } catch (Exception ignored) {
          }
        }
        // An interrupt here is caught outside the loop and ends the beacon.
        Thread.sleep(1000);
      }
    } catch (Exception ignored) {
    } finally {
      if (tx != null) tx.close();
    }
  }

  private volatile boolean scanning;

  void scan() {
    if (scanning) return;
    // The flag is cleared in finally, so a failed scan does not block later ones.
    scanning = true;
    Thread t =
        new Thread(
            new Runnable() {
              public void run() {
                try {
                  doScan();
                } finally {
                  scanning = false;
                }
              }
            },
            "rb-scan");
    t.setDaemon(true);
    t.start();
  }

  private void doScan() {
    LinkedHashSet<String> targets = new LinkedHashSet<>();
    // Wi-Fi DHCP gateway
    try {
      WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
      if (wm != null && wm.getDhcpInfo() != null) {
        // DHCP stores the gateway low byte first. For example, 0x0101A8C0 becomes 192.168.1.1.
        int g = wm.getDhcpInfo().gateway;
        if (g != 0) {
          targets.add(
              (g & 0xff) + "." + ((g >> 8) & 0xff) + "." + ((g >> 16) & 0xff) + "."
                  + ((g >> 24) & 0xff));
        }
      }
    } catch (Exception ignored) {
    }
    // the /24 of every up, non-loopback IPv4 interface except mobile data and tunnels
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nif.isUp() || nif.isLoopback()) continue;
        String n = nif.getName().toLowerCase();
        if (n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("tun")) continue;
        for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
          if (!(ia.getAddress() instanceof Inet4Address)) continue;
          byte[] a = ia.getAddress().getAddress();
          String prefix = (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + ".";
          targets.add(prefix + "1");
          for (int i = 1; i < 255; i++) if (i != (a[3] & 0xff)) targets.add(prefix + i);
        }
      }
    } catch (Exception ignored) {
    }
    // One task is queued per target and port. After 12 seconds doScan returns and clears scanning,
    // while unfinished probes go on in the pool.
    ExecutorService pool = Executors.newFixedThreadPool(48);
    for (final String ip : targets)
      for (final int port : new int[] {8000, 8001, 8002})
        pool.execute(
            new Runnable() {
              public void run() {
                probe(ip, port);
              }
            });
    pool.shutdown();
    try {
      pool.awaitTermination(12, TimeUnit.SECONDS);
    } catch (InterruptedException ignored) {
    }
  }

  private void probe(String ip, int port) {
    Socket s = new Socket();
    try {
      Net.bind(s, ip, true);
      s.connect(new InetSocketAddress(ip, port), 350);
      s.setSoTimeout(800);
      OutputStream os = s.getOutputStream();
      os.write(("GET /rb-info HTTP/1.0\r\nHost: " + ip + "\r\n\r\n").getBytes("UTF-8"));
      InputStream is = s.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[1024];
      int n;
      while ((n = is.read(b)) > 0 && bo.size() < 4096) bo.write(b, 0, n);
      String resp = new String(bo.toByteArray(), "UTF-8");
      int idx = resp.indexOf("{");
      // The JSON is parsed from the first brace. The reply must contain "gardetor" somewhere.
      if (idx < 0 || !resp.contains("gardetor")) return;
      JSONObject info = new JSONObject(resp.substring(idx));
      if (Net.isLocal(ip)) return;
      JSONObject h = new JSONObject();
      h.put("ip", ip);
      h.put("port", info.optInt("port", port));
      h.put("name", info.optString("name", "بازی"));
      // The timestamp is set six seconds ahead, so a scanned host stays in foundJson() for about
      // 15 seconds instead of 9.
      h.put("seen", System.currentTimeMillis() + 6000);
      found.put(ip + ":" + h.optInt("port"), h);
    } catch (Exception ignored) {
    } finally {
      try {
        s.close();
      } catch (Exception ignored) {
      }
    }
  }

  String foundJson() {
    JSONArray a = new JSONArray();
    long now = System.currentTimeMillis();
    // Stale entries stay in the map and are only filtered out here.
    for (JSONObject h : found.values())
      if (now - h.optLong("seen") < 9000) a.put(h);
    return a.toString();
  }

  void stop() {
    running = false;
    try {
      // Closing the socket makes the blocked receive() throw. With running now false, listen()
      // then exits.
      if (rx != null) rx.close();
    } catch (Exception ignored) {
    }
    try {
      if (lock != null) lock.release();
    } catch (Exception ignored) {
    }
  }
}
