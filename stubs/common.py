"""Shared plumbing for the local stand-ins of outside servers (not a stand-in itself).

Each stand-in is an App: regex routes plus an in-memory Store. Every App also answers
  GET /_stub                 whole state as JSON
  POST /_stub/<collection>   upsert one JSON object or a list (key "id", made when absent)
  DELETE /_stub/<collection>/<id>
so a test can tell a stand-in what its real counterpart would already hold.
"""
import itertools
import json
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit


def now_ms():
    return int(time.time() * 1000)


def now_str(fmt="%Y-%m-%d %H:%M:%S"):
    return time.strftime(fmt)


class Store:
    def __init__(self):
        self.data, self.lock, self.seq = {}, threading.RLock(), itertools.count(1)

    def col(self, name):
        return self.data.setdefault(name, {})

    def put(self, name, obj):
        with self.lock:
            if obj.get("id") in (None, ""):
                obj["id"] = next(self.seq)
            elif isinstance(obj["id"], int):  # keep told ids clear of made ones
                self.seq = itertools.count(max(next(self.seq), obj["id"] + 1))
            self.col(name)[str(obj["id"])] = obj
            return obj

    def get(self, name, id):
        return self.col(name).get(str(id))

    def all(self, name, /, **match):
        return [o for o in list(self.col(name).values()) if all(o.get(k) == v for k, v in match.items())]

    def first(self, name, /, **match):
        found = self.all(name, **match)
        return found[0] if found else None

    def drop(self, name, id):
        return self.col(name).pop(str(id), None)


class Request:
    def __init__(self, handler, method, body):
        parts = urlsplit(handler.path)
        self.method, self.path, self.headers, self.body = method, unquote(parts.path), handler.headers, body
        self.query = dict(parse_qsl(parts.query, keep_blank_values=True))
        self.client = handler.client_address[0]
        ctype = (self.headers.get("Content-Type") or "").lower()
        self.form, self.json = {}, None
        text = body.decode("utf-8", "replace")
        if "x-www-form-urlencoded" in ctype:
            self.form = dict(parse_qsl(text, keep_blank_values=True))
        elif text[:1] in ("{", "["):
            try:
                self.json = json.loads(text)
            except ValueError:
                pass

    def param(self, name, default=None):
        for src in (self.form, self.json if isinstance(self.json, dict) else {}, self.query):
            if name in src:
                return src[name]
        return default


class Reply:
    def __init__(self, status=200, body=b"", ctype="application/json;charset=UTF-8", headers=None):
        self.status, self.body, self.ctype, self.headers = status, body, ctype, headers or {}


class App:
    def __init__(self, name):
        self.name, self.store, self.routes = name, Store(), []
        self.route("GET", "/_stub")(lambda r: self.store.data)
        self.route("POST", "/_stub/(\\w+)")(self._tell)
        self.route("DELETE", "/_stub/(\\w+)/([^/]+)")(lambda r, c, i: self.store.drop(c, i) or {})

    def _tell(self, req, col):  # merges into an existing object of the same id
        objs = req.json if isinstance(req.json, list) else [req.json or {}]
        return [self.store.put(col, dict(self.store.get(col, o.get("id")) or {}, **o)) for o in objs]

    def route(self, method, pattern):
        def deco(fn):
            self.routes.append((method, re.compile(pattern + "$"), fn))
            return fn
        return deco

    def handle(self, req):
        for method, rx, fn in self.routes:
            m = rx.match(req.path)
            if m and method == req.method:
                with self.store.lock:
                    return fn(req, *m.groups())
        return Reply(404, json.dumps({"success": False, "msg": "not found: " + req.path}).encode())

    def handler_class(self):
        app = self

        class H(BaseHTTPRequestHandler):
            protocol_version = "HTTP/1.1"

            def _do(self):
                if self.headers.get("Upgrade", "").lower() == "websocket" and hasattr(app, "websocket"):
                    return app.websocket(self)
                body = self.read_body()
                try:
                    out = app.handle(Request(self, self.command, body))
                except Exception as e:  # a stand-in bug must not kill the server
                    out = Reply(500, json.dumps({"success": False, "msg": repr(e)}).encode())
                if not isinstance(out, Reply):
                    out = Reply(body=json.dumps(out, ensure_ascii=False).encode("utf-8"))
                self.send_response(out.status)
                self.send_header("Content-Type", out.ctype)
                self.send_header("Content-Length", str(len(out.body)))
                for k, v in out.headers.items():
                    self.send_header(k, v)
                self.end_headers()
                self.wfile.write(out.body)

            def read_body(self):  # (100-continue is answered by BaseHTTPRequestHandler itself)
                if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
                    return self.rfile.read(int(self.headers.get("Content-Length") or 0))
                body = b""
                while True:
                    n = int(self.rfile.readline().split(b";")[0], 16)
                    body += self.rfile.read(n + 2)[:n]
                    if n == 0:
                        return body

            do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = _do

            def log_message(self, fmt, *args):
                print("[%s] %s" % (app.name, fmt % args), flush=True)

        return H

    def serve(self, port, host="127.0.0.1"):
        server = ThreadingHTTPServer((host, port), self.handler_class())
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, name=self.name, daemon=True).start()
        return server


def ok(data=None, **extra):
    out = {"success": True, "msg": "", "data": data}
    out.update(extra)
    return out


def fail(msg, status=200):
    body = {"success": False, "msg": msg, "data": None}
    return body if status == 200 else Reply(status, json.dumps(body, ensure_ascii=False).encode("utf-8"))


def page(items):
    n = len(items)
    return {"no": 1, "size": n, "total": 1, "count": n, "firstItem": 1 if n else 0, "lastItem": n,
            "order": "desc", "orderBy": "id", "empty": n == 0, "pageEmpty": n == 0}


def csv(value):
    return [v for v in (value or "").split(",") if v]
