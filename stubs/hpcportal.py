"""Stand-in for the HPC job portal (the server ParaOSHelper and NewParaOSHelper call; base = ParaCloud.intranet).

A plain stand-in: it runs no job and commands no cluster. It keeps in memory what it is told (users,
apps, app assignments, roles, submitted jobs, the JOB audit log) and answers from that. Apps, roles and
job state changes (what the real scheduler would report) are told through POST /_stub/<name>
(collections: apps, roles, jobs, users). Admin login: HPC_ADMIN / HPC_ADMIN_PASSWORD.
Passwords sent to /as/user may come encoded as Base64 (EncodeUtils.encodeWebPassword); login accepts
the plain password or its Base64 form.
"""
import base64
import json
import os
import secrets
from datetime import datetime

from common import App, Reply, csv, fail, now_ms, now_str, ok, page

app = App("hpcportal")
S = app.store
sessions, otps = {}, {}  # token -> user name, one-time code -> user name
S.put("users", {"username": os.environ.get("HPC_ADMIN", "admin"), "password": os.environ.get("HPC_ADMIN_PASSWORD", "admin"), "roleId": "1"})


def token_of(req):
    for raw in (req.headers.get("PARA_ATOKEN"), req.headers.get("cookie")):
        for part in (raw or "").split(";"):
            part = part.strip()
            t = part[len("PAA_TOKEN="):] if part.startswith("PAA_TOKEN=") else part
            if t in sessions:
                return t


def caller(req):
    return sessions.get(token_of(req))


def route(method, pattern, auth=True):
    def deco(fn):
        def guarded(req, *a):
            if auth and not caller(req):
                return fail("unauthorized", 401)
            return fn(req, *a)
        return app.route(method, pattern)(guarded)
    return deco


def user(name):
    return S.first("users", username=name)


def check(name, password):
    u = user(name)
    b64 = base64.b64encode((password or "").encode()).decode()
    return u if u and not u.get("disable") and u.get("password") in (password, b64) else None


def user_view(u):
    return {"id": u["id"], "username": u["username"], "userName": u["username"], "uid": u["username"], "roleId": u.get("roleId"),
            "email": u.get("email"), "disable": bool(u.get("disable")), "createdDate": u.get("createdDate"),
            "userSecurityLevel": u.get("userSecurityLevel")}


@route("POST", "/api/user/login", auth=False)
def login(req):
    body = req.json or {}
    u = check(body.get("username"), body.get("password"))
    if not u:
        return fail("用户名或密码错误", 401)
    t = secrets.token_urlsafe(24)
    sessions[t] = u["username"]
    out = dict(user_view(u), token=t, atoken=t, ret=True)
    return Reply(body=json.dumps(out).encode(), headers={"Set-Cookie": "PAA_TOKEN=%s; Path=/; HttpOnly" % t})


@route("POST", "/api/otp/user/login", auth=False)
def otp(req):
    body = req.json or {}
    u = check(body.get("username"), body.get("password"))
    if not u:
        return fail("用户名或密码错误", 401)
    code = secrets.token_hex(16)
    otps[code] = u["username"]
    return {"code": code}


@route("GET", "/api/otp/user/login/redirect", auth=False)
def otp_redirect(req):
    name = otps.pop(req.query.get("code"), None)
    if not name:
        return fail("invalid code", 401)
    t = secrets.token_urlsafe(24)
    sessions[t] = name
    return Reply(302, b"", headers={"Location": req.query.get("redirect") or "/", "Set-Cookie": "PAA_TOKEN=%s; Path=/" % t})


# ---- users and roles ----------------------------------------------------------------------
@route("POST", "/as/user")
def create_user(req):
    body = req.json or {}
    if user(body.get("userName")):
        return dict(user_view(user(body["userName"])), success=False, msg="用户已存在")
    u = S.put("users", {"username": body.get("userName"), "password": body.get("password"), "roleId": None, "createdDate": now_ms()})
    return dict(user_view(u), success=True)


@route("DELETE", "/as/user")
def delete_user(req):
    u = user(req.query.get("userName"))
    return ok() if u and S.drop("users", u["id"]) else fail("用户不存在")


@route("POST", "/as/user/password")
def password(req):
    body = req.json or req.form
    u = user(body.get("userName") or body.get("username") or caller(req))
    if not u or u["password"] != body.get("oldPassword"):
        return fail("旧密码错误")
    u["password"] = body.get("newPassword")
    return ok()


@route("GET", "/as/user/paging/list")
def users(req):
    found = [user_view(u) for u in S.all("users")]
    return ok(found, page=page(found))


@route("GET", "/permission/roles/")
def roles(req):
    found = S.all("roles")
    return ok(found, page=page(found))


@route("POST", "/api/admin/user/assign/role")
def assign_role(req):
    body = req.json or {}
    u = user(body.get("uid"))
    if not u:
        return fail("用户不存在", 400)
    u["roleId"] = body.get("roleId")
    return ok()


# ---- apps and assignments -------------------------------------------------------------------
def legacy(a):
    return dict(a, code=a.get("appCode"), name=a.get("appName"), type=a.get("appType"), renderType=a.get("appRenderType"),
                iconPath=a.get("appIconUrl"), description=a.get("appDesc"))


@route("GET", "/api/app/list")
def apps(req):
    found = S.all("apps")
    return {"data": found, "page": int(req.query.get("page") or 0), "size": len(found), "total": len(found), "totalPage": 1}


@route("GET", "/pcp/app/page")
def apps_legacy(req):
    found = [legacy(a) for a in S.all("apps")]
    return ok(found, page=page(found))


def assign(app_id, name):
    a, u = S.get("apps", app_id), user(name)
    if not a or not u:
        return None
    return S.first("assignments", appId=a["id"], username=name) or S.put("assignments", {
        "appId": a["id"], "appCode": a.get("appCode"), "username": name, "userId": str(u["id"]), "status": "normal",
        "installed": True, "createTime": now_ms(), "updateTime": now_ms()})


@route("POST", "/api/admin/app/assign")
def assign_new(req):
    body = req.json or {}
    done = [assign(body.get("appId"), n) for n in body.get("uids") or []]
    return ok() if all(done) else fail("应用或用户不存在", 400)


@route("GET", "/api/admin/app/assigned")
def assigned(req):
    return {"userApps": S.all("assignments", appCode=req.query.get("appCode"))}


@route("DELETE", "/api/admin/app/assigned")
def unassign_new(req):
    for i in csv(req.query.get("userAppIds")):
        S.drop("assignments", i)
    return ok()


@route("POST", "/pcp/app/bind/user")
def bind(req):
    return ok() if assign(req.query.get("appId"), req.query.get("userName")) else fail("应用或用户不存在")


@route("DELETE", "/pcp/app/bind/user")
def unbind(req):
    for a in S.all("assignments", username=req.query.get("userName")):
        if str(a["appId"]) == req.query.get("appId"):
            S.drop("assignments", a["id"])
    return ok()


@route("GET", "/pcp/app/bind/user")
def user_binds(req):
    return ok(S.all("assignments", username=req.query.get("userName")))


@route("GET", "/pcp/users/apps")
def users_apps(req):
    return ok([{"userId": str(u["id"]), "userName": u["username"], "bindInfo": [
        {"installed": a["installed"], "id": a["appId"], "appName": (S.get("apps", a["appId"]) or {}).get("appName"), "status": a["status"]}
        for a in S.all("assignments", username=u["username"])]} for u in S.all("users")])


# ---- jobs and audit log ---------------------------------------------------------------------
@route("POST", "/api/job/submit")
def submit(req):
    body, who = req.json or {}, caller(req)
    job = S.put("jobs", dict(body, uid=who, jobId=secrets.token_hex(8), done=False, jobStatus="PENDING", status="PENDING",
                             outPutPathTmp=None, jobSecurityLevel=body.get("jobSecurityLevel") or "PUBLIC", submitTime=now_ms()))
    job["rawJobId"] = str(job["id"])
    out = body.get("outputPath") or "%s/%s/%s/output" % (body.get("basePath") or "/home", who, body.get("jobName") or job["rawJobId"])
    job["outPutPath"] = "%s:%s" % (body.get("queue") or "cluster", out)
    S.put("audit", {"createdDate": now_str(), "updatedDate": now_str(), "uid": who, "username": who, "type": "SUBMIT",
                    "typeDesc": "提交作业", "success": True, "description": "submit job %s" % job.get("jobName"), "ip": req.client,
                    "level": "INFO", "jobId": job["jobId"], "jobSecurityLevel": job["jobSecurityLevel"], "appCode": job.get("appCode"),
                    "auditModel": "JOB"})
    return {"success": True, "code": 200, "msg": "", "data": {k: job[k] for k in ("jobId", "rawJobId", "jobStatus", "outPutPath")}}


def paged(req, items):
    n, size = int(req.query.get("page") or 1), int(req.query.get("size") or 20)
    return {"page": n, "size": size, "total": len(items), "totalPage": (len(items) + size - 1) // size,
            "data": items[(n - 1) * size:n * size]}


@route("GET", "/api/admin/job/list")
def jobs(req):
    since = req.query.get("submitStart")
    t0 = datetime.fromisoformat(since.replace(" ", "+")).timestamp() * 1000 if since else 0
    return paged(req, [j for j in S.all("jobs") if j["submitTime"] >= t0])


@route("GET", "/api/admin/audit/log")
def audit(req):
    q = req.query
    found = [a for a in S.all("audit") if a.get("auditModel") in csv(q.get("models")) and
             (not q.get("usernameSearch") or a.get("username") == q["usernameSearch"]) and
             a["createdDate"] >= q.get("beginDate", "") and a["createdDate"][:len(q.get("endDate", "9"))] <= q.get("endDate", "9")]
    return paged(req, sorted(found, key=lambda a: -int(a["id"])))
