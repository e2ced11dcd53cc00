"""Stand-in for the approval API gateway's WebSocket (DiskexploreClient connects to norvalio.apiGateway.url).

A small working replacement: {"Type": "-1", "UserName": u} binds user u to the connection; an approval
request (no "ID" yet) is kept in memory; an answer carrying "ID" and "Type" (1, 2 or 3) is kept and relayed
to every connection with a bound user, which is how the service learns the result. GET /_stub lists both.
"""
import base64
import hashlib
import json
import struct
import threading

from common import App

app = App("gateway")
S = app.store
clients = {}  # connection handler -> set of user names
lock = threading.Lock()


def send(h, text):
    data = text.encode("utf-8")
    head = struct.pack("!BB", 0x81, len(data)) if len(data) < 126 else (
        struct.pack("!BBH", 0x81, 126, len(data)) if len(data) < 65536 else struct.pack("!BBQ", 0x81, 127, len(data)))
    with lock:
        h.wfile.write(head + data)
        h.wfile.flush()


def frames(h):
    while True:
        b1, b2 = h.rfile.read(2)
        n = b2 & 0x7F
        if n == 126:
            n = struct.unpack("!H", h.rfile.read(2))[0]
        elif n == 127:
            n = struct.unpack("!Q", h.rfile.read(8))[0]
        mask = h.rfile.read(4) if b2 & 0x80 else b"\0\0\0\0"
        data = bytes(c ^ mask[i % 4] for i, c in enumerate(h.rfile.read(n)))
        op = b1 & 0x0F
        if op == 8:
            return
        if op == 9:  # ping
            with lock:
                h.wfile.write(struct.pack("!BB", 0x8A, len(data)) + data)
        elif op in (1, 0):
            yield data.decode("utf-8", "replace")


def on_message(h, text):
    msg = json.loads(text)
    if str(msg.get("Type")) == "-1":
        clients[h].add(msg.get("UserName"))
        return
    with S.lock:
        S.put("answers" if msg.get("ID") else "requests", dict(msg))
    if msg.get("ID"):
        for other, users in list(clients.items()):
            if users:
                send(other, text)


def websocket(h):
    key = h.headers.get("Sec-WebSocket-Key", "")
    accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
    h.send_response(101)
    h.send_header("Upgrade", "websocket")
    h.send_header("Connection", "Upgrade")
    h.send_header("Sec-WebSocket-Accept", accept)
    h.end_headers()
    h.close_connection = True
    clients[h] = set()
    try:
        for text in frames(h):
            try:
                on_message(h, text)
            except (ValueError, AttributeError):
                print("[gateway] bad message: %r" % text, flush=True)
    except (ValueError, OSError):
        pass
    finally:
        clients.pop(h, None)


app.websocket = websocket
