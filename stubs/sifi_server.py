#!/usr/bin/env python3
"""Stand-in for the Sifi server, which cannot be had here.

A small working replacement of the /v1 API and the /dashboard page the app calls, in Python's
standard library. It keeps what it receives in memory and answers from it:
registration tokens, measurement / call-session / speed test batches, cell positions (/v1/locate),
estimated sites (/v1/aggregates/sites), the device history (/v1/history) and the speed test
endpoints (ping, download, upload).

    python3 stubs/sifi_server.py PORT     # listens on 127.0.0.1:PORT
"""
import json
import math
import secrets
import statistics
import sys
import threading
import uuid
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
TOKENS = {}  # device token -> install id
DEVICES = {}  # install id -> device token
SAMPLES = []  # stored measurement samples, each with its device and batch
BATCHES = {}  # client batch id -> server batch id, so a resent batch is stored once
CALL_SESSIONS = []
SPEEDTESTS = []


class BadRequest(Exception):
    pass


def parse_time(value):
    """ISO-8601 instant (Java's Instant.toString(), up to nanoseconds) to a datetime."""
    if not isinstance(value, str):
        raise BadRequest("time expected")
    text = value.replace("Z", "+00:00")
    if "." in text:
        head, rest = text.split(".", 1)
        digits = len(rest) - len(rest.lstrip("0123456789"))
        text = head + "." + rest[:digits][:6].ljust(6, "0") + rest[digits:]
    try:
        return datetime.fromisoformat(text)
    except ValueError:
        raise BadRequest("bad time %r" % value)


def need(obj, key, *types):
    value = obj.get(key) if isinstance(obj, dict) else None
    if not isinstance(value, types) or isinstance(value, bool) and bool not in types:
        raise BadRequest("%s missing or of the wrong type" % key)
    return value


def serving(sample):
    """(rat, pci, channel, cell id, rsrp, snr) of a stored sample's serving cell."""
    if sample.get("nr"):
        nr = sample["nr"]
        return "NR", nr.get("pci"), nr.get("nr_arfcn"), nr.get("nci"), nr.get("ss_rsrp_dbm"), nr.get("ss_sinr_db")
    lte = sample.get("lte") or {}
    return "LTE", lte.get("pci"), lte.get("earfcn"), lte.get("eci"), lte.get("rsrp_dbm"), lte.get("rssnr_db")


def metres(lat1, lon1, lat2, lon2):
    dlat = math.radians(lat2 - lat1)
    dlon = math.radians(lon2 - lon1)
    a = math.sin(dlat / 2) ** 2 + math.cos(math.radians(lat1)) * math.cos(math.radians(lat2)) * math.sin(dlon / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(min(1.0, a)))


def register(body, _key):
    install_id = need(body, "device_install_id", str)
    with LOCK:
        token = DEVICES.get(install_id) or secrets.token_hex(16)
        DEVICES[install_id] = token
        TOKENS[token] = install_id
    return 200, {"device_token": token, "device_install_id": install_id}


def measurements(body, key):
    install_id = need(body, "device_install_id", str)
    batch = need(body, "client_batch_id", str)
    samples = need(body, "samples", list)
    for s in samples:
        parse_time(need(s, "recorded_at", str))
        need(s, "lat", int, float), need(s, "lon", int, float)
        need(s, "plmn", str), need(s, "rat", str)
    with LOCK:
        if batch not in BATCHES:
            BATCHES[batch] = str(uuid.uuid4())
            for s in samples:
                SAMPLES.append(dict(s, id=str(uuid.uuid4()), device_install_id=install_id))
        return 200, {"accepted": len(samples), "batch_id": BATCHES[batch]}


def call_sessions(body, _key):
    need(body, "device_install_id", str), need(body, "client_batch_id", str)
    sessions = need(body, "sessions", list)
    for s in sessions:
        parse_time(need(s, "started_at", str)), parse_time(need(s, "ended_at", str))
        need(s, "duration_ms", int), need(s, "plmn", str), need(s, "direction", str)
        need(s, "was_connected", bool), need(s, "drop_heuristic", bool)
    with LOCK:
        CALL_SESSIONS.extend(dict(s, device_install_id=body["device_install_id"]) for s in sessions)
    return 200, {"accepted": len(sessions)}


def speedtests(body, _key):
    need(body, "device_install_id", str), parse_time(need(body, "started_at", str))
    need(body, "duration_ms", int), need(body, "download_bps", int, float), need(body, "upload_bps", int, float)
    need(body, "plmn", str), need(body, "rat", str)
    report = dict(body, id=str(uuid.uuid4()))
    with LOCK:
        SPEEDTESTS.append(report)
    return 200, {"id": report["id"]}


def locate(body, _key):
    cells = need(body, "cells", list)
    wanted = set()
    for c in cells:
        rat = "NR" if need(c, "rat", str).startswith("NR") else "LTE"
        channel = c.get("nr_arfcn") if rat == "NR" else c.get("earfcn")
        wanted.add((need(c, "plmn", str), rat, c.get("pci"), channel))
    with LOCK:
        matches = [s for s in SAMPLES if (s["plmn"],) + serving(s)[:3] in wanted]
    answer = {"lat": None, "lon": None, "accuracy_m": None, "source": "cell",
              "cell_count": len(cells), "match_count": len(matches)}
    if matches:
        lat = statistics.fmean(s["lat"] for s in matches)
        lon = statistics.fmean(s["lon"] for s in matches)
        spread = math.sqrt(statistics.fmean(metres(lat, lon, s["lat"], s["lon"]) ** 2 for s in matches))
        # A cell-based position is never given as better than 100 m.
        answer.update(lat=lat, lon=lon, accuracy_m=max(spread, 100.0))
    return 200, answer


def window(query):
    start = parse_time(query.get("start", [""])[0])
    end = parse_time(query.get("end", [""])[0])
    return lambda s: start <= parse_time(s["recorded_at"]) <= end


def sites(query):
    try:
        min_lon, min_lat, max_lon, max_lat = (float(v) for v in query["bbox"][0].split(","))
        min_samples = int(query.get("min_samples", ["15"])[0])
    except (KeyError, ValueError):
        raise BadRequest("bbox is minLon,minLat,maxLon,maxLat")
    plmn = query.get("plmn", [None])[0]
    in_window = window(query)
    groups = {}
    with LOCK:
        for s in SAMPLES:
            rat, _, _, cell, rsrp, _ = serving(s)
            if cell is None or (plmn and s["plmn"] != plmn) or not in_window(s):
                continue
            if min_lat <= s["lat"] <= max_lat and min_lon <= s["lon"] <= max_lon:
                groups.setdefault((s["plmn"], rat, cell), []).append((s, rsrp))
    features = []
    for (group_plmn, rat, cell), members in groups.items():
        if len(members) < min_samples:
            continue
        rsrps = [r for _, r in members if r is not None and rat == "LTE"]
        features.append({
            "type": "Feature",
            "geometry": {"type": "Point", "coordinates": [
                statistics.fmean(s["lon"] for s, _ in members), statistics.fmean(s["lat"] for s, _ in members)]},
            "properties": {"plmn": group_plmn, "rat": rat, "cell_key": cell, "n": len(members),
                           "median_lte_rsrp_dbm": statistics.median(rsrps) if rsrps else None},
        })
    return 200, {"type": "FeatureCollection", "features": features}


def quality(items):
    """Shares of good (>= -90 dBm), fair (-100..-91), poor (< -100) and no-data samples."""
    total = max(len(items), 1)
    rsrps = [i["rsrp_dbm"] for i in items]
    share = lambda n: round(100.0 * n / total, 1)
    return {"good_pct": share(sum(1 for r in rsrps if r is not None and r >= -90)),
            "fair_pct": share(sum(1 for r in rsrps if r is not None and -100 <= r < -90)),
            "poor_pct": share(sum(1 for r in rsrps if r is not None and r < -100)),
            "no_data_pct": share(sum(1 for r in rsrps if r is None))}


def device_items(device_id, keep=lambda s: True):
    with LOCK:
        mine = [s for s in SAMPLES if s["device_install_id"] == device_id and keep(s)]
    mine.sort(key=lambda s: parse_time(s["recorded_at"]), reverse=True)
    items = []
    for s in mine:
        _, _, _, _, rsrp, snr = serving(s)
        items.append({"id": s["id"], "recorded_at": s["recorded_at"], "lat": s["lat"], "lon": s["lon"],
                      "accuracy_m": s.get("location_accuracy_m"), "rat": s["rat"], "plmn": s["plmn"],
                      "rsrp_dbm": rsrp, "snr_db": snr, "registered": s.get("registered"),
                      "location_source": s.get("location_source", "gps")})
    return items


def history(query):
    device_id = query.get("device_id", [""])[0]
    try:
        limit = int(query.get("limit", ["500"])[0])
    except ValueError:
        raise BadRequest("limit")
    items = device_items(device_id, window(query))[:limit]
    return 200, {"device_id": device_id, "count": len(items), "quality_summary": quality(items), "items": items}


POSTS = {
    "/v1/devices/register": (register, False),
    "/v1/measurements/batch": (measurements, True),
    "/v1/call-sessions/batch": (call_sessions, True),
    "/v1/speedtests": (speedtests, True),
    "/v1/locate": (locate, False),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        """The whole request body, plain or chunked (OkHttp streams uploads chunked)."""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            parts = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return b"".join(parts)
                parts.append(self.rfile.read(size))
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        path = urlparse(self.path).path
        raw = self.read_body()
        if path == "/v1/speedtest/upload":
            return self.send(200, {"received": len(raw)})
        if path not in POSTS:
            return self.send(404, {"error": "not found"})
        handler, needs_key = POSTS[path]
        key = self.headers.get("X-API-Key", "")
        if needs_key and key not in TOKENS:
            return self.send(401, {"error": "unknown or missing X-API-Key"})
        try:
            body = json.loads(raw or b"null")
            self.send(*handler(body, key))
        except (BadRequest, ValueError) as e:
            self.send(400, {"error": str(e)})

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        try:
            if url.path == "/v1/speedtest/ping":
                return self.send(200, b"pong", "text/plain")
            if url.path == "/v1/speedtest/download":
                size = min(int(query.get("bytes", ["1000000"])[0]), 100_000_000)
                return self.send(200, secrets.token_bytes(size), "application/octet-stream")
            if url.path == "/v1/aggregates/sites":
                return self.send(*sites(query))
            if url.path == "/v1/history":
                return self.send(*history(query))
            if url.path.rstrip("/") == "/dashboard":
                device_id = query.get("device_id", [""])[0]
                items = device_items(device_id)
                summary = quality(items)
                with LOCK:
                    tests = [t for t in SPEEDTESTS if t["device_install_id"] == device_id]
                rows = "".join("<li>%s: down %.1f Mb/s, up %.1f Mb/s, %s, %s, %s</li>" % (
                    t["started_at"], t["download_bps"] / 1e6, t["upload_bps"] / 1e6, t["rat"],
                    t.get("connection_type"), t.get("isp")) for t in tests)
                page = "<html><body><h1>Sifi dashboard</h1><p>Device %s: %d samples</p><p>%s</p>" \
                       "<h2>Speed tests</h2><ul>%s</ul></body></html>" % (
                           device_id, len(items), ", ".join("%s %s%%" % (k, v) for k, v in summary.items()), rows)
                return self.send(200, page.encode(), "text/html")
        except BadRequest as e:
            return self.send(400, {"error": str(e)})
        self.send(404, {"error": "not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("sifi-server: %s\n" % (fmt % args))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("sifi-server listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
