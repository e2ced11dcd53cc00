"""Stand-in for the cloud OS (the server WiseOSHelper and ProxyHelper call; base = WiseServer.management).

A plain stand-in: it commands no machine. It keeps in memory what it is told (users, VMs, VM requests,
collection hosts and remote apps, desktop pools and desktops, NAT rules, CPU-idle configs, sessions)
and answers from that. What only an operator of the real server would enter (environments, clusters,
hosts, service centers, templates, subnets, settings, VM programs) is told through POST /_stub/<name>
(collections: users, environments, clusters {envId}, hosts {clusterId, address, status}, vms, servicecenters,
templates {scId}, subnets {templateIds}, collectionhosts, apps, pools, desktops, settings, tasks).
Admin login: CLOUDOS_ADMIN / CLOUDOS_ADMIN_PASSWORD (default admin/admin).
"""
import json
import os
import secrets

from common import App, csv, fail, now_ms, now_str, ok, page

app = App("cloudos")
S = app.store
sessions = {}  # atoken -> user name
S.put("users", {"userName": os.environ.get("CLOUDOS_ADMIN", "admin"), "admin": True, "active": True,
                "password": os.environ.get("CLOUDOS_ADMIN_PASSWORD", "admin"), "userNameCn": "administrator"})

HIDDEN = ("password", "programs", "config", "pscall", "dirs")


def view(o):
    return {k: v for k, v in o.items() if k not in HIDDEN}


def caller(req):
    return sessions.get(req.headers.get("PARA_ATOKEN") or req.query.get("atoken"))


def params(req):
    return json.loads(req.param("params") or "{}")


def user(name):
    return S.first("users", userName=name)


def route(method, pattern, auth=True):
    def deco(fn):
        def guarded(req, *a):
            if auth and not caller(req):
                return fail("not logged in", 401)
            return fn(req, *a)
        return app.route(method, pattern)(guarded)
    return deco


def unwrap(v):  # PUT .../config sends a MultiValueMap: every value is a one-element list
    if isinstance(v, list) and len(v) == 1:
        v = v[0]
    return {k: unwrap(x) for k, x in v.items()} if isinstance(v, dict) else v


# ---- session, users, settings -------------------------------------------------------------
@route("POST", "/as/user/login", auth=False)
def login(req):
    u = user(req.param("userName"))
    if not u or u.get("password") != req.param("password") or not u.get("active", True):
        return {"ret": False, "msg": "用户名或密码错误"}
    token = secrets.token_urlsafe(24)
    sessions[token] = u["userName"]
    return dict(view(u), ret=True, atoken=token, cluster_id="1491")


@route("GET", "/api/v1/users/")
def users(req):
    found = [view(u) for u in S.all("users") if not req.query.get("userName") or u["userName"] == req.query["userName"]]
    return ok(found, page=page(found))


@route("GET", "/api/v1/users/query/")
def user_info(req):
    return dict(view(user(caller(req))), success=True)


@route("POST", "/api/v1/cloud/users/")
def create_user(req):
    name = req.param("name")
    if user(name):
        return fail("用户 %s 已存在" % name)
    org = req.param("organization") or ""
    u = {"userName": name, "userNameCn": req.param("nameCn"), "password": req.param("password"),
         "organization": org, "team": {"name": org.split("/")[0]} if org else None, "phone": req.param("phone"),
         "mobilePhone": req.param("phone"), "email": req.param("mail"), "active": True, "deleteFlag": False,
         "addDatetime": now_ms()}
    u.update(json.loads(req.param("propertiesJson") or "{}"))
    return dict(view(S.put("users", u)), success=True, msg="")


@route("DELETE", "/api/v1/cloud/users/([^/]+)")
def delete_user(req, name):
    u = user(name)
    if not u:
        return fail("用户 %s 不存在" % name)
    S.drop("users", u["id"])
    for t in [t for t, n in sessions.items() if n == name]:
        sessions.pop(t)
    return ok()


@route("POST", "/api/v1/cloud/users/([^/]+)/(enableUser|disableUser|passwd)")
def change_user(req, name, what):
    u = user(name)
    if not u:
        return fail("用户 %s 不存在" % name)
    if what == "passwd":
        if u["password"] != req.param("oldPassword"):
            return fail("旧密码错误")
        u["password"] = req.param("newPassword")
    else:
        u["active"] = what == "enableUser"
    return ok()


@route("POST", "/api/v1/users/syncAdUsers")
def sync_ad(req):
    return ok()  # this stand-in is its own directory: nothing to pull


@route("GET", "/api/v1/common/ping")
def ping(req):
    return ok(now_ms())


@route("GET", "/api/v1/systemsettings/tree")
def settings_tree(req):
    tags = csv(req.query.get("tag"))
    return ok([s for s in S.all("settings") if not tags or s.get("tag") in tags])


@route("GET", "/api/v1/systemsettings/")
def settings_flat(req):
    out, todo = [], list(S.all("settings"))
    while todo:
        s = todo.pop(0)
        todo.extend(s.get("children") or [])
        if s.get("leaf", not s.get("children")):
            out.append({k: s.get(k) for k in ("name", "value", "description", "tag", "category", "metaData")})
    return ok(out)


@route("GET", "/api/v1/common/resource-status")
def resource_status(req):
    q, lo, hi = req.query.get("userName"), req.query.get("startTime") or "", req.query.get("endTime") or "9"

    def pick(col):
        return [c for c in S.all(col) if (not q or c["user"] == q) and c["startTime"] <= hi and (c.get("endTime") or "9") >= lo]
    return ok({k: pick(k) for k in ("vmConnections", "appConnections", "desktopConnections")})


def guac(col, req, **fields):  # a brokered session, later listed by resource-status
    s = S.put(col, dict(fields, user=caller(req), clientHostName=req.client, startTime=now_str(), endTime=None))
    s["logId"] = s["id"]
    token = secrets.token_hex(16)
    return ok({"token": token, "url": "http://%s/guacamole/#/client/%s" % (req.headers.get("Host", ""), token), "logId": s["id"]})


# ---- environments, clusters, hosts, VMs -----------------------------------------------------
@route("GET", "/api/v1/environments/info")
def envs(req):
    return ok(S.all("environments"))


@route("GET", "/api/v1/environments/(\\d+)/clusters/info")
def clusters(req, env):
    return ok([c for c in S.all("clusters") if str(c.get("envId")) == env])


@route("GET", "/api/v1/clusters/(\\d+)/hosts/")
def hosts(req, cluster):
    return ok([h for h in S.all("hosts") if str(h.get("clusterId")) == cluster])


@route("GET", "/api/v1/hosts/(\\d+)/info")
def host_info(req, hid):
    h = S.get("hosts", hid)
    return ok({k: h.get(k) for k in ("bios", "cpucore", "cpughz", "cpumodel", "gpus", "model", "power", "ram", "vendor")}) if h else fail("no host")


@route("GET", "/api/v1/hosts/(\\d+)/vms")
def host_vms(req, hid):
    h = S.get("hosts", hid) or {}
    return ok([view(v) for v in S.all("vms") if v.get("hostip") == h.get("address")])


def mine(v, who):
    return v.get("username") == who or who in csv(v.get("assignusers"))


@route("GET", "/api/v1/vms/")
def vms(req):
    if req.query.get("clusterId"):
        found = [v for v in S.all("vms") if str(v.get("clusterid")) == req.query["clusterId"]]
    else:
        found = sorted((v for v in S.all("vms") if mine(v, caller(req))), key=lambda v: -int(v["id"]))
    found = [view(v) for v in found]
    return ok(found, page=page(found))


@route("GET", "/api/v1/vms/(\\d+)")
def vm_detail(req, vid):
    v = S.get("vms", vid)
    return ok(view(v)) if v else fail("云工作站不存在")


@route("PUT", "/api/v1/vms/(\\d+)")
def vm_assign(req, vid):
    v = S.get("vms", vid)
    if not v:
        return fail("云工作站不存在")
    v["username"] = req.param("userName")
    return ok(view(v))


@route("POST", "/api/v1/requests/service/vmpower")
def vm_power(req):
    p = params(req)
    v = S.get("vms", p.get("deviceid"))
    if not v:
        return fail("云工作站不存在")
    v["pstate"] = "off" if p.get("action") == "poweroff" else "on"
    h = S.first("hosts", address=v.get("hostip")) or {}
    return ok({"vmid": str(v["id"]), "vmName": v["name"], "power": p.get("action"), "operation": p.get("action"),
               "pstate": v["pstate"], "hostip": v.get("hostip"), "hostname": h.get("name"), "hostid": str(h.get("id", ""))})


@route("GET", "/api/v1/vms/(\\d+)/programs/")
def vm_programs(req, vid):
    progs = (S.get("vms", vid) or {}).get("programs") or []
    use = req.query.get("useCache", "")
    if use.lower() in ("true", "false", ""):
        return ok(progs)
    return ok(next((p for p in progs if p.get("name") == use), {}))  # VmAppIcon asked by app name


@route("GET", "/api/v1/(vms|rdesktops|rdservers)/(\\d+)/config")
def get_config(req, kind, rid):
    o = S.get({"vms": "vms", "rdesktops": "desktops", "rdservers": "collectionhosts"}[kind], rid)
    if not o:
        return fail("not found")
    return ok(o.get("config") or {"serviceName": req.query.get("subServiceName"), "enabled": False, "properties": {}})


@route("PUT", "/api/v1/(vms|rdesktops|rdservers)/(\\d+)/config")
def put_config(req, kind, rid):
    o = S.get({"vms": "vms", "rdesktops": "desktops", "rdservers": "collectionhosts"}[kind], rid)
    if not o:
        return fail("not found")
    o["config"] = unwrap(req.json or {})
    return ok()


# ---- service centers, templates, subnets, requests ----------------------------------------
@route("GET", "/api/v1/servicecenters/")
def service_centers(req):
    return ok(S.all("servicecenters"))


@route("GET", "/api/v1/servicecenters/(\\d+)/vmtemplates/")
def templates(req, sc):
    return ok([t for t in S.all("templates") if str(t.get("scId")) == sc])


@route("GET", "/api/v1/subnets/forvmtemplate")
def subnets(req):
    return ok([s for s in S.all("subnets") if req.query.get("templateId") in [str(t) for t in s.get("templateIds", [])]])


def free_ip(template_id):
    used = {v.get("ipaddress") for v in S.all("vms")}
    for s in subnets_of(template_id):
        for r in s.get("ipRanges") or []:
            a, b = r["ipStart"].rsplit(".", 1), int(r["ipEnd"].rsplit(".", 1)[1])
            for n in range(int(a[1]), b + 1):
                ip = "%s.%d" % (a[0], n)
                if ip not in used:
                    return ip
    return ""


def subnets_of(tid):
    return [s for s in S.all("subnets") if str(tid) in [str(t) for t in s.get("templateIds", [])]]


@route("POST", "/api/v1/requests/service/vmrequest")
def vm_request(req):
    out = []
    for b in params(req).get("bussdata") or []:
        t = S.get("templates", b.get("template")) or {}
        h = S.get("hosts", b.get("hostId")) or next((h for h in S.all("hosts") if h.get("status") == "active"), {})
        name, n = b.get("osname") or "vm", 1
        while S.first("vms", name=name):
            n, name = n + 1, "%s-%d" % (b.get("osname") or "vm", n)
        vm = S.put("vms", {"name": name, "username": b.get("vmowner"), "assignusers": "", "pstate": "on", "dstate": "active",
                           "system": b.get("templateOsType") or t.get("ostype"), "envtype": t.get("envtype"),
                           "hostip": h.get("address"), "hostname": h.get("name"), "clusterid": h.get("clusterId"),
                           "ipaddress": free_ip(b.get("template")), "endTime": b.get("endTime"), "comment": b.get("comment"),
                           "uuid": secrets.token_hex(16), "createTime": now_ms(), "cpu": b.get("modelCpuCore"),
                           "memory": b.get("modelRamSize"), "template": b.get("template")})
        r = S.put("requests", {"status": "success", "createtime": now_str(), "offering": "vmrequest", "username": caller(req),
                               "template": b.get("templatename"), "vmId": vm["id"]})
        out.append({"success": True, "msg": "", "sync": False, "data": {"requestId": r["id"], "sync": False}})
    return {"success": True, "data": out}


@route("GET", "/api/v1/requests/")
def requests(req):
    return ok(sorted(S.all("requests"), key=lambda r: -int(r["id"]))[:int(req.query.get("size") or 10)])


@route("POST", "/api/v1/requests/service/vmoffline")
def vm_offline(req):
    p = params(req)
    if not S.drop("vms", p.get("deviceid")):
        return fail("云工作站不存在")
    S.put("requests", {"status": "success", "createtime": now_str(), "offering": "vmoffline", "username": caller(req), "vmId": p.get("deviceid")})
    return ok()


@route("POST", "/api/v1/requests/service/vmextension")
def vm_extension(req):
    p = params(req)
    v = S.get("vms", p.get("deviceid"))
    if not v:
        return fail("云工作站不存在")
    v["endTime"] = p.get("extension")
    S.put("requests", {"status": "success", "createtime": now_str(), "offering": "vmextension", "username": caller(req), "vmId": v["id"]})
    return ok(sync=True)


@route("GET", "/api/v1/tasks/")
def tasks(req):
    return ok([t for t in S.all("tasks") if t.get("status") != "done"])


@route("POST", "/api/v1/tasks/(\\d+)/complete")
def task_complete(req, tid):
    t = S.get("tasks", tid)
    if not t:
        return fail("任务不存在")
    t.update(status="done", decision=req.param("decision"), message=req.param("message"))
    return ok()


# ---- collection hosts (app servers) and remote apps -----------------------------------------
def running(app_id):
    return [{"userName": c["user"], "ip": c.get("clientHostName"), "hostName": c.get("clientHostName"), "startTime": c["startMs"]}
            for c in S.all("appConnections") if str(c.get("appId")) == str(app_id) and not c.get("endTime")]


@route("GET", "/api/v1/rdapps/allCollectionHosts")
def collection_hosts(req):
    return ok([dict(view(h), remoteApps=[view(a) for a in S.all("apps") if str(a.get("collectionHostId")) == str(h["id"])])
               for h in S.all("collectionhosts")])


@route("GET", "/api/v1/rdservers/(\\d+)/pscall/config")
def pscall(req, hid):
    h = S.get("collectionhosts", hid) or {}
    return ok({"CoreConfig": h["pscall"]}) if h.get("pscall") else fail("no pscall config")


@route("POST", "/api/v1/rdapps/addCollectionHost")
def add_collection_host(req):
    h = {k: v for k, v in (req.json or {}).items() if v is not None}
    h.setdefault("status", "active")
    h.setdefault("online", True)
    return ok(view(S.put("collectionhosts", h)))


@route("DELETE", "/api/v1/rdapps/removeCollectionHost/(\\d+)")
def remove_collection_host(req, hid):
    if not S.drop("collectionhosts", hid):
        return fail("not found")
    for a in S.all("apps"):
        if str(a.get("collectionHostId")) == hid:
            S.drop("apps", a["id"])
    return ok()


@route("POST", "/api/v1/rdapps/publishRemoteAppByUtil")
def publish(req):
    out = []
    for p in (req.json or {}).get("data") or []:
        h = S.get("collectionhosts", p.get("collectionHostId"))
        if not h:
            return fail("collection host %s not found" % p.get("collectionHostId"))
        out.append(view(S.put("apps", dict(p, displayName=p.get("alias") or p.get("fullName"), collectionHosts=h.get("collectionHostName"),
                                           collectionName=h.get("collectionHostName"), createTime=now_str(), appType=0,
                                           connectionMode="RemoteApp", userNames=[], teamIds=[]))))
    return ok(out)


@route("DELETE", "/api/v1/rdapps/deleteApp")
def delete_app(req):
    return ok() if S.drop("apps", (req.json or {}).get("deleteAppId")) else fail("not found")


@route("GET", "/api/v1/rdapps/all")
def all_apps(req):
    found = [view(a) for a in S.all("apps")]
    return ok(found, page=page(found))


@route("GET", "/api/v1/rdapps/all/status")
def apps_status(req):
    return ok([dict(view(a), runningUsers=running(a["id"])) for a in S.all("apps")])


@route("GET", "/api/v1/rdapps/getAppByUserName/([^/]+)")
def user_apps(req, name):
    return ok([view(a) for a in S.all("apps") if name in a.get("userNames", [])])


@route("GET", "/api/v1/rdapps/(\\d+)")
def app_detail(req, aid):
    a = S.get("apps", aid)
    return ok(dict(view(a), collectionHost=view(S.get("collectionhosts", a.get("collectionHostId")) or {}))) if a else fail("not found")


@route("POST", "/api/v1/rdapps/(assignRemoteAppUser|unAssignUserRemoteApp)")
def assign_apps(req, what):
    body = req.json or {}
    for aid in csv(body.get("appIds")):
        a = S.get("apps", aid)
        if not a:
            return fail("app %s not found" % aid)
        for key, names in (("userNames", csv(body.get("userNames"))), ("teamIds", csv(body.get("teamIds")))):
            keep = [n for n in a[key] if n not in names]
            a[key] = keep + names if what == "assignRemoteAppUser" else keep
    return ok()


@route("POST", "/api/v1/rdapps/(\\d+)/logoffSession")
def logoff(req, aid):
    for c in S.all("appConnections", user=caller(req)):
        if str(c.get("appId")) == aid and not c.get("endTime"):
            c["endTime"] = now_str()
    return ok()


@route("POST", "/api/v1/rdservers/(\\d+)/dir")
def server_dir(req, hid):
    h = S.get("collectionhosts", hid)
    if not h:
        return fail("not found")
    path = req.param("path") or "/"
    return ok((h.get("dirs") or {}).get(path) or {"name": path.rstrip("/").split("/")[-1], "fullName": path, "type": "dir", "children": []})


# ---- remote views ---------------------------------------------------------------------------
@route("POST", "/api/v1/guacamole/connectRdApp")
def view_app(req):
    a = S.get("apps", req.param("appId"))
    if not a:
        return fail("not found")
    return guac("appConnections", req, appId=a["id"], appDisplayName=a.get("displayName"), appAlias=a.get("alias"), startMs=now_ms())


@route("POST", "/api/v1/guacamole/connectRdServer")
def view_server(req):
    h = S.get("collectionhosts", req.param("rdServerId"))
    return guac("serverConnections", req, rdServerId=h["id"]) if h else fail("not found")


@route("POST", "/api/v1/guacamole/connectRdPool")
def view_pool(req):
    pool = S.get("pools", req.param("poolId"))
    if not pool or caller(req) not in pool.get("users", []):
        return fail("无权使用该桌面池")
    busy = [c.get("desktopId") for c in S.all("desktopConnections") if not c.get("endTime")]
    d = next((d for d in S.all("desktops", poolId=pool["id"]) if d.get("online") and busy.count(d["id"]) < int(d.get("maxConn") or 1)), None)
    if not d:
        return fail("桌面池无可用桌面")
    return guac("desktopConnections", req, desktopId=d["id"], poolId=pool["id"], desktopName=d.get("hostName"))


@route("POST", "/api/v1/requests/service/vdiconnect")
def view_vm(req):
    p = params(req)
    v = S.get("vms", p.get("deviceid"))
    if not v:
        return fail("云工作站不存在")
    return guac("vmConnections", req, vmId=v["id"], vmIp=v.get("ipaddress"), vmName=v.get("name"))


# ---- desktop pools and desktops ---------------------------------------------------------------
def pool_view(p):
    ds = S.all("desktops", poolId=p["id"])
    return dict(view(p), desktopCount=len(ds), connCount=len([c for c in S.all("desktopConnections", poolId=p["id"]) if not c.get("endTime")]))


def as_int(v):
    return int(v) if v not in (None, "") else None


@route("GET", "/api/v1/rdpools/all")
def pools(req):
    found = [pool_view(p) for p in S.all("pools")]
    return ok(found, page=page(found))


@route("POST", "/api/v1/rdpools/")
def create_pool(req):
    p = S.put("pools", {"name": req.param("name"), "note": req.param("note"), "maxConnPerUser": as_int(req.param("maxConnPerUser")),
                        "templateId": as_int(req.param("templateId")), "users": []})
    return ok(pool_view(p))


@route("PUT", "/api/v1/rdpools/(\\d+)")
def update_pool(req, pid):
    p = S.get("pools", pid)
    if not p:
        return fail("not found")
    p.update(maxConnPerUser=as_int(req.param("maxConnPerUser")), note=req.param("note"))
    return ok(pool_view(p))


@route("DELETE", "/api/v1/rdpools/(\\d+)")
def delete_pool(req, pid):
    if S.all("desktops", poolId=int(pid)):
        return fail("桌面池中还有桌面")
    return ok() if S.drop("pools", pid) else fail("not found")


@route("GET", "/api/v1/rdpools/(\\d+)/users/detail")
def pool_users(req, pid):
    p = S.get("pools", pid)
    return ok([{"teamId": 0, "teamName": "", "userInTeam": ",".join(p["users"]), "userNotTeam": ""}]) if p else fail("not found")


@route("POST", "/api/v1/rdpools/(\\d+)/users/")
def pool_set_users(req, pid):
    p = S.get("pools", pid)
    if not p:
        return fail("not found")
    keep = csv(req.param("addUsers")) if "addUsers" in req.form else p["users"]
    drop = csv(req.param("deleteUsers"))
    p["users"] = [u for i, u in enumerate(keep) if u not in drop and u not in keep[:i]]
    return ok()


@route("GET", "/api/v1/rdesktops/all")
def desktops(req):
    found = [view(d) for d in S.all("desktops") if not req.query.get("poolId") or str(d.get("poolId")) == req.query["poolId"]]
    return ok(found, page=page(found))


def desktop_form(req, d):
    for k in ("hostName", "ipAddress", "adminUser", "adminPwd", "note"):
        d[k] = req.param(k)
    d.update(maxConn=as_int(req.param("maxConn")), poolId=as_int(req.param("poolId")))
    if not S.get("pools", d["poolId"]):
        return fail("桌面池不存在")
    return ok(view(S.put("desktops", d)))


@route("POST", "/api/v1/rdesktops/")
def create_desktop(req):
    return desktop_form(req, {"pstate": "on", "online": True, "status": "active"})


@route("PUT", "/api/v1/rdesktops/(\\d+)")
def update_desktop(req, did):
    d = S.get("desktops", did)
    return desktop_form(req, d) if d else fail("not found")


@route("DELETE", "/api/v1/rdesktops/(\\d+)")
def delete_desktop(req, did):
    return ok() if S.drop("desktops", did) else fail("not found")


@route("POST", "/api/v1/rdesktops/(\\d+)/(poweron|poweroff)")
def desktop_power(req, did, what):
    d = S.get("desktops", did)
    if not d:
        return fail("not found")
    d.update(pstate="on" if what == "poweron" else "off", online=what == "poweron")
    return ok(view(d))


# ---- NAT ----------------------------------------------------------------------------------------
@route("POST", "/api/v1/nat/")
def create_nat(req):
    return ok(S.put("nats", {"innerIp": req.param("innerIp"), "outterIp": req.param("outterIp"), "note": req.param("note")}))


@route("DELETE", "/api/v1/nat/(\\d+)")
def delete_nat(req, nid):
    return ok() if S.drop("nats", nid) else fail("not found")


@route("GET", "/api/v1/nat/")
def nats(req):
    found = S.all("nats")
    return ok(found, page=page(found))
