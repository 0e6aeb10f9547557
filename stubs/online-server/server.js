// Stand-in for the online game server, which is not part of this project: a plain WebSocket
// server for runs and tests on this machine. It gives each client a uid, pairs waiting players
// into a game, keeps the game's board and relays it to its players, relays voice signalling
// ('rtc') inside a game, and answers STUN binding requests so that the ICE list it hands out
// points at this machine. No accounts, rooms or friends.
//   node server.js [port]      (HOST: the address clients reach it at, 127.0.0.1 by default)
const { WebSocketServer } = require('ws');
const dgram = require('dgram');

const port = +(process.argv[2] || process.env.PORT || 8787);
const host = process.env.HOST || '127.0.0.1';
const ice = [{ urls: `stun:${host}:${port}` }];
const clients = new Map(); // uid -> { ws, name, color, game }
const games = new Map();   // id -> { id, maker, players: [{ uid, name, color, on, left }], s }
let waiting = [];
let nextUid = 1, nextGame = 1;

const send = (uid, m) => { const c = clients.get(uid); if (c && c.ws) c.ws.send(JSON.stringify(m)); };
const show = g => g.players.forEach(p => { if (!p.left) send(p.uid, { t: 'game', game: g }); });
const gameOf = uid => { const c = clients.get(uid); return c && c.game ? games.get(c.game) : null; };
const seat = (g, uid) => g.players.find(p => p.uid === uid);

function leave(uid) {
  waiting = waiting.filter(u => u !== uid);
  const g = gameOf(uid);
  if (!g) return;
  seat(g, uid).left = true;
  clients.get(uid).game = null;
  if (g.players.every(p => p.left)) games.delete(g.id); else show(g);
}

const handlers = {
  hello(uid, m, ws) {
    let c = clients.get(m.uid);
    if (m.uid && c && !c.ws) { clients.delete(uid); uid = m.uid; } // a returning player
    else c = { game: null };
    Object.assign(c, { ws, name: String(m.name || ''), color: m.color | 0 });
    clients.set(uid, c);
    send(uid, { t: 'welcome', uid, ice, rid: m.rid });
    const g = gameOf(uid);
    if (g) { seat(g, uid).on = true; show(g); }
    return uid;
  },
  find(uid, m) {
    const g = gameOf(uid);
    if (g) { send(uid, { t: 'game', game: g, rid: m.rid }); return; }
    if (!waiting.includes(uid)) waiting.push(uid);
    send(uid, { t: 'queued', rid: m.rid });
    if (waiting.length < 2) return;
    const two = waiting.splice(0, 2), id = nextGame++;
    const n = { id, maker: two[0], s: null, players: two.map(u => {
      const c = clients.get(u);
      c.game = id;
      return { uid: u, name: c.name, color: c.color, on: true, left: false };
    }) };
    games.set(n.id, n);
    show(n);
  },
  state(uid, m) {
    const g = gameOf(uid);
    if (!g || !m.s) return;
    g.s = m.s;
    show(g);
  },
  rtc(uid, m) {
    const g = gameOf(uid);
    if (!g) return;
    g.players.filter(p => p.uid !== uid && !p.left && (!m.to || p.uid === m.to))
      .forEach(p => send(p.uid, { t: 'rtc', from: uid, d: m.d }));
  },
  leave(uid, m) { leave(uid); send(uid, { t: 'left', rid: m.rid }); }
};

const wss = new WebSocketServer({ port, path: '/ws' });
wss.on('connection', ws => {
  let uid = nextUid++;
  ws.on('message', data => {
    let m;
    try { m = JSON.parse(data); } catch (e) { return; }
    const h = handlers[m.t];
    if (h && (m.t === 'hello' || clients.has(uid))) uid = h(uid, m, ws) || uid;
  });
  ws.on('close', () => {
    const c = clients.get(uid);
    if (!c || c.ws !== ws) return;
    c.ws = null;
    waiting = waiting.filter(u => u !== uid);
    const g = gameOf(uid);
    if (g) { seat(g, uid).on = false; show(g); }
  });
});

// STUN binding requests (RFC 5389) on the same port number over UDP.
const stun = dgram.createSocket('udp4');
stun.on('message', (b, r) => {
  if (b.length < 20 || b.readUInt16BE(0) !== 0x0001 || b.readUInt32BE(4) !== 0x2112A442) return;
  const out = Buffer.alloc(32);
  out.writeUInt16BE(0x0101, 0);
  out.writeUInt16BE(12, 2);
  b.copy(out, 4, 4, 20);
  out.writeUInt16BE(0x0020, 20);                 // XOR-MAPPED-ADDRESS
  out.writeUInt16BE(8, 22);
  out.writeUInt16BE(0x0001, 24);                 // IPv4
  out.writeUInt16BE(r.port ^ 0x2112, 26);
  out.writeUInt32BE((r.address.split('.').reduce((a, x) => a * 256 + +x, 0) ^ 0x2112A442) >>> 0, 28);
  stun.send(out, r.port, r.address);
});
stun.bind(port);
wss.on('listening', () => console.log(`online stand-in on ws://${host}:${port}/ws`));
