/*
 * Picks local IPv4 addresses and Android networks for the app's sockets. lanIp, broadcasts and
 * isLocal read java.net interfaces directly. bind and open ask ConnectivityManager for every
 * network and favour those whose IPv4 link address has a prefix covering the target, as tested by
 * sameNet. ctx is shared static state: bind does nothing while it is null, open then falls back to
 * the default route, and dump logs a failure. Errors are swallowed or logged through Dbg; only
 * open throws, and only when no route connects.
 */
package ir.gardetor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Network helpers: bind sockets to the right network, prefer the real LAN IP. */
final class Net {
  static Context ctx; // needed for route binding

  private Net() {}

  /** The LAN address to advertise: hotspot/Wi-Fi preferred, rmnet/ccmni mobile data penalized. */
  static String lanIp() {
    String best = null;
    int bestScore = -1;
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        String n = ni.getName().toLowerCase();
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
          String ip = a.getHostAddress();
          int score = 0;
          if (n.startsWith("ap") || n.startsWith("swlan") || n.contains("softap")) {
            score += 4; // hotspot/AP
          }
          if (n.startsWith("wlan")) score += 3; // Wi-Fi client
          if (ip.startsWith("192.168.")) score += 2;
          if (ip.startsWith("10.") || ip.startsWith("172.")) score += 1;
          if (n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("tun")) {
            score -= 5; // mobile data / VPN
          }
          if (score > bestScore) {
            bestScore = score;
            best = ip;
          }
        }
      }
    } catch (Exception ignored) {
    }
    // Falls back to loopback when no address scored 0 or more, or when enumeration threw.
    return best != null ? best : "127.0.0.1";
  }

  /** Directed broadcast addresses for every up interface (+ global). */
  static List<InetAddress> broadcasts() {
    List<InetAddress> out = new ArrayList<>();
    try {
      // The global broadcast always comes first. Interfaces that share a broadcast address add it
      // again.
      out.add(InetAddress.getByName("255.255.255.255"));
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
          // IPv6 addresses report no broadcast, so only IPv4 entries are added.
          if (ia.getBroadcast() != null) out.add(ia.getBroadcast());
        }
      }
    } catch (Exception ignored) {
    }
    return out;
  }

  /** True if an address belongs to one of this device's own interfaces (self guard). */
  static boolean isLocal(String host) {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          if (host.equals(a.getHostAddress())) return true;
        }
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /** True if two IPv4 byte arrays share the first {@code prefix} bits (same subnet). */
  private static boolean sameNet(byte[] a, byte[] b, int prefix) {
    if (a.length != b.length) return false;
    for (int i = 0; i < prefix; i++) {
      // Bits are checked most significant first. For i = 9, byt is 1 and bm is 0x40; prefix 24
      // compares the first three bytes, and prefix 0 always matches.
      int bm = 0x80 >> (i % 8), byt = i / 8;
      if ((a[byt] & bm) != (b[byt] & bm)) return false;
    }
    return true;
  }

  /** Bind a socket to the network owning {@code host}'s subnet, else to Wi-Fi. */
  static void bind(Socket s, String host) {
    bind(s, host, false);
  }

  /**
   * @param quiet true suppresses the bound / no-network log lines.
   */
  static void bind(Socket s, String host, boolean quiet) {
    try {
      if (ctx == null) return;
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      // host may be a name resolved here. An IPv6 result never matches, because sameNet rejects
      // arrays of different length.
      byte[] h = InetAddress.getByName(host).getAddress();
      Network wifi = null, subnet = null;
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        LinkProperties lp = cm.getLinkProperties(n);
        if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) wifi = n; // fallback
        if (lp != null) for (LinkAddress la : lp.getLinkAddresses()) {
          if (la.getAddress() instanceof Inet4Address
              && sameNet(la.getAddress().getAddress(), h, la.getPrefixLength())) subnet = n;
        }
      }
      Network chosen = subnet != null ? subnet : wifi;
      if (chosen != null) {
        // bindSocket must come before the socket connects, or it fails and the catch below logs
        // it.
        chosen.bindSocket(s);
        if (!quiet) Dbg.add("socket bound to " + (subnet != null ? "subnet" : "wifi") + " network " + chosen);
      } else if (!quiet) {
        Dbg.add("no network owns " + host + "; using default");
      }
    } catch (Exception e) {
      Dbg.add("bind failed: " + e);
    }
  }

  /** Connect to host:port, trying the owning networks, the default route, then other non-cellular networks. */
  static Socket open(String host, int port) throws IOException {
    List<Network> nets = new ArrayList<>();
    // Default route placeholder; owning networks are inserted ahead of it and other non-cellular
    // networks after it.
    nets.add(null); // null = default route
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      byte[] h = InetAddress.getByName(host).getAddress();
      // networks whose subnet owns the target go first
      List<Network> owners = new ArrayList<>(), rest = new ArrayList<>();
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        LinkProperties lp = cm.getLinkProperties(n);
        boolean own = false;
        if (lp != null) for (LinkAddress la : lp.getLinkAddresses()) {
          if (la.getAddress() instanceof Inet4Address
              && sameNet(la.getAddress().getAddress(), h, la.getPrefixLength())) own = true;
        }
        if (own) owners.add(n);
        else if (c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) rest.add(n);
      }
      nets.addAll(0, owners);
      nets.addAll(rest);
    } catch (Exception e) {
      Dbg.add("routes failed: " + e);
    }
    IOException last = null;
    for (Network n : nets) {
      // A fresh Socket is used for each attempt.
      Socket s = new Socket();
      try {
        if (n != null) n.bindSocket(s);
        // Each attempt waits up to 2.5 s, so three failing routes can take about 7.5 s.
        s.connect(new InetSocketAddress(host, port), 2500);
        Dbg.add("route " + (n == null ? "default" : n) + " ok");
        return s; // ownership passes to caller
      } catch (IOException e) {
        try {
          s.close();
        } catch (Exception ig) {
        }
        Dbg.add("route " + (n == null ? "default" : n) + " failed");
        last = e;
      }
    }
    // Rethrows the last route's failure. Since the default route is always tried, last is set
    // whenever this line is reached.
    throw last != null ? last : new IOException("no route");
  }

  /** Log connectivity diagnostics. */
  static void dump() {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      for (Network n : cm.getAllNetworks()) {
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        LinkProperties lp = cm.getLinkProperties(n);
        // Lists every transport flag present, so a Wi-Fi VPN shows as "wifi vpn".
        String t = c == null ? "?"
            : (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi " : "")
                + (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cell " : "")
                + (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn " : "");
        Dbg.add("net " + n + " " + t + (lp == null ? "" : lp.getLinkAddresses().toString()));
      }
    } catch (Exception e) {
      Dbg.add("dump failed: " + e);
    }
  }
}
