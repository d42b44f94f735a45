// Stand-in for PubNub's service (no served package runs it): a small working server for the calls
// that the PubNub Java SDK 3.7.10 makes for what the app uses: publish, subscribe (long poll with
// timetokens), leave, history (by count and by start/end timetokens) and time. Messages are kept
// per channel in memory and delivered to every subscriber of their channel. Started by
// ../start.sh; the app's "pubnub_server" setting points at it.
const http = require('http');

const port = Number(process.env.PUBNUB_PORT || 8090);
const POLL_MS = 200 * 1000;
const channels = new Map(); // channel -> [{ tt, message }]
const waiting = new Set(); // parked subscribe requests
let lastToken = 0n;

// Timetokens count 100-nanosecond units; each message gets a token of its own.
function token() {
  const now = BigInt(Date.now()) * 10000n;
  lastToken = now > lastToken ? now : lastToken + 1n;
  return lastToken;
}

// Timetokens are BigInts: they pass 2^53. Those that are JSON numbers are written as such.
function send(res, body) {
  res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body, (key, value) => (typeof value === 'bigint' ? `#${value}#` : value)).replace(/"#(\d+)#"/g, '$1'));
}

function since(names, tt) {
  const found = [];
  for (const name of names) {
    for (const entry of channels.get(name) || []) {
      if (entry.tt > tt) found.push({ ...entry, channel: name });
    }
  }
  return found.sort((a, b) => (a.tt < b.tt ? -1 : a.tt > b.tt ? 1 : 0));
}

// The SDK's v2 subscribe answer: the next timetoken and the messages with their channels.
function answer(res, tt, found) {
  const m = found.map((e) => ({ a: '1', f: 0, k: 'sub', c: e.channel, p: { t: String(e.tt), r: 1 }, d: e.message }));
  send(res, { t: { t: String(tt), r: 1 }, m });
}

function deliver(waiter, found) {
  waiting.delete(waiter);
  clearTimeout(waiter.timer);
  answer(waiter.res, found[found.length - 1].tt, found);
}

function subscribe(req, res, names, tt) {
  if (tt === 0n) return answer(res, token(), []);
  const found = since(names, tt);
  const waiter = { res, names, tt };
  if (found.length) return deliver(waiter, found);
  waiter.timer = setTimeout(() => {
    waiting.delete(waiter);
    answer(res, tt, []);
  }, POLL_MS);
  waiting.add(waiter);
  req.on('close', () => {
    waiting.delete(waiter);
    clearTimeout(waiter.timer);
  });
}

function publish(res, channel, message) {
  const tt = token();
  if (!channels.has(channel)) channels.set(channel, []);
  channels.get(channel).push({ tt, message });
  for (const waiter of [...waiting]) {
    if (waiter.names.includes(channel)) deliver(waiter, since(waiter.names, waiter.tt));
  }
  send(res, [1, 'Sent', String(tt)]);
}

// Between the start and end timetokens (either order, the older one excluded), newest count.
function history(res, channel, query) {
  let found = channels.get(channel) || [];
  const start = query.get('start');
  const end = query.get('end');
  if (start !== null || end !== null) {
    const bounds = [start, end].filter((v) => v !== null).map(BigInt).sort((a, b) => (a < b ? -1 : 1));
    const lo = bounds.length === 2 ? bounds[0] : start !== null ? -1n : bounds[0] - 1n;
    const hi = bounds.length === 2 ? bounds[1] : start !== null ? bounds[0] - 1n : null;
    found = found.filter((e) => e.tt > lo && (hi === null || e.tt <= hi));
  }
  const count = Number(query.get('count') || 100);
  found = query.get('reverse') === 'true' ? found.slice(0, count) : found.slice(-count);
  const first = found.length ? found[0].tt : 0n;
  const last = found.length ? found[found.length - 1].tt : 0n;
  send(res, [found.map((e) => e.message), first, last]);
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').slice(1).map(decodeURIComponent);
  if (process.env.PUBNUB_LOG) console.log(req.method, req.url);
  if (parts[0] === 'time') return send(res, [token()]);
  if (parts[0] === 'publish') return publish(res, parts[4], JSON.parse(parts[6]));
  if (parts[0] === 'v2' && parts[1] === 'subscribe') {
    return subscribe(req, res, parts[3].split(','), BigInt(url.searchParams.get('tt') || '0'));
  }
  if (parts[0] === 'v2' && parts[1] === 'history') return history(res, parts[5], url.searchParams);
  if (parts[0] === 'v2' && parts[1] === 'presence') {
    return send(res, { status: 200, message: 'OK', action: parts[parts.length - 1], service: 'Presence' });
  }
  res.writeHead(404);
  res.end('[0,"Not found"]');
}).listen(port, 'localhost', () => console.log(`PubNub stand-in on http://localhost:${port}`));
