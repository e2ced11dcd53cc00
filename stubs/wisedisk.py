"""Stand-in for the WiseDisk HTTP API (WiseDiskHelper; base = WiseServer.wiseDiskServerUrl).

A small working replacement next to the local WebDAV server: user actions are read from that server's
access log (WISEDISK_ACCESS_LOG, format 'date time address "Authorization" method status "path"'),
used space is measured in the user's folder <WISEDISK_DAV_ROOT>/<user>, quotas (GB), share groups and
shares are kept in memory.
"""
import base64
import json
import os
import re

from common import App, Reply, csv

app = App("wisedisk")
S = app.store
DAV_ROOT = os.environ.get("WISEDISK_DAV_ROOT", "/tmp/norvalio-stubs/dav")
ACCESS_LOG = os.environ.get("WISEDISK_ACCESS_LOG", "/tmp/norvalio-stubs/apache/dav-access.log")
LINE = re.compile(r'(\S+) (\S+) (\S+) "(?:Basic )?([^"]*)" (\S+) (\d+) "(.*)"$')
TYPES = {"PUT": "upload", "GET": "download", "DELETE": "delete", "MKCOL": "mkdir", "MOVE": "move", "COPY": "copy", "PROPPATCH": "property"}


def unescape(text):  # the server writes non-ASCII bytes as \xhh
    raw = re.sub(rb"\\x([0-9a-fA-F]{2})", lambda m: bytes([int(m.group(1), 16)]), text.encode("latin-1"))
    return raw.decode("utf-8", "replace")


def actions(username):
    out = []
    try:
        with open(ACCESS_LOG, encoding="latin-1") as f:
            for m in map(LINE.match, (line.rstrip("\n") for line in f)):
                if not m or m.group(5) not in TYPES or m.group(6).startswith(("4", "5")):
                    continue
                try:
                    who = base64.b64decode(m.group(4)).decode("utf-8").split(":", 1)[0]
                except ValueError:
                    who = "-"
                if who == username:
                    out.append("%s %s %s %s %s %s" % (m.group(1), m.group(2), m.group(3), who, TYPES[m.group(5)], unescape(m.group(7))))
    except FileNotFoundError:
        pass
    return out[::-1]


def used_gb(username):
    total = 0
    for root, _, files in os.walk(os.path.join(DAV_ROOT, username)):
        total += sum(os.path.getsize(os.path.join(root, f)) for f in files if os.path.exists(os.path.join(root, f)))
    return -(-total // (1 << 30))


def paging(q, items):
    no, size = max(int(q.get("no") or 1), 1), max(int(q.get("size") or 10), 1)
    chunk = items[(no - 1) * size:no * size]
    return chunk, {"no": no, "size": size, "count": len(items), "total": -(-len(items) // size),
                   "firstItem": (no - 1) * size + 1 if chunk else 0, "lastItem": (no - 1) * size + len(chunk), "order": "desc"}


def group(name):
    return S.first("sharegroups", name=name)


@app.route("GET", "/wisedisk/activity")
def activity(req):
    chunk, pg = paging(req.query, actions(req.query.get("username")))
    return {"action_list": [{"action": a} for a in chunk], "page": pg}


@app.route("GET", "/wisedisk/userdisksize")
def disk_size(req):
    q = req.query
    quota = S.first("quotas", username=q.get("username")) or {"username": q.get("username"), "totalsize": 0}
    if q.get("cmd") == "updateusersize":
        quota["totalsize"] = int(q.get("size") or 0)
        S.put("quotas", quota)
        return {"status": 0}
    return {"totalsize": quota["totalsize"], "usesize": used_gb(q.get("username"))}


@app.route("GET", "/wisedisk/sharegroup")
def sharegroup(req):
    q, cmd = req.query, req.query.get("cmd")
    g = group(q.get("name"))
    if cmd == "add":
        g = g or S.put("sharegroups", {"name": q.get("name"), "users": []})
        g["comment"] = q.get("comment")
    elif cmd == "delete" and g:
        S.drop("sharegroups", g["id"])
    elif cmd in ("groupadd", "groupdelete") and g:
        names = csv(q.get("users"))
        g["users"] = [u for u in g["users"] if u not in names] + (names if cmd == "groupadd" else [])
    elif cmd == "query":
        return {"sharegroup_list": [{"name": x["name"], "comment": x.get("comment")} for x in S.all("sharegroups")]}
    elif cmd == "groupquery":
        chunk, pg = paging(q, (g or {}).get("users", []))
        return {"users": [{"username": u} for u in chunk], "page": pg}
    elif cmd == "sharecontent":
        chunk, pg = paging(q, S.all("shares", groupname=q.get("name")))
        return {"users": [{"filename": s["filename"], "type": "file", "username": s["username"], "limits": s["limits"]} for s in chunk], "page": pg}
    return {"status": 0 if g or cmd == "delete" else 1}


@app.route("GET", "/wisedisk/share")
def share(req):
    q, cmd = req.query, req.query.get("cmd")
    mine = [s for s in S.all("shares", username=q.get("username"), groupname=q.get("groupname")) if s["filename"] == q.get("filename")]
    if cmd == "share":
        if not group(q.get("groupname")):
            return {"status": 1}
        (mine[0] if mine else S.put("shares", {"username": q["username"], "groupname": q["groupname"], "filename": q.get("filename")}))["limits"] = q.get("limits")
        return {"status": 0}
    if cmd == "cancel":
        for s in mine:
            S.drop("shares", s["id"])
        return {"status": 0}
    # cmd=query: what the user shared and what was shared into the user's groups; plain text, no charset
    who = q.get("username")
    groups = [g["name"] for g in S.all("sharegroups") if who in g["users"]]
    files = [{"name": s["filename"], "child": s["groupname"], "user_list": [{"child": s["groupname"], "username": s["username"],
              "limits": s["limits"], "space_type": "sharegroup"}]} for s in S.all("shares") if s["username"] == who or s["groupname"] in groups]
    return Reply(body=json.dumps({"file_list": files}, ensure_ascii=False).encode("utf-8"), ctype="text/plain")
