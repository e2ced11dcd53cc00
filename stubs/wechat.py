"""Stand-in for the WeChat official-account API, the subset weixin-java-mp 4.4.0 calls for this service
(point WxMpHostConfig apiHost/openHost/mpHost at it): access token, oauth2 access token and user info,
user info, temporary QR code ticket, template message.

A small working replacement: apps are registered on first token request (or told: /_stub/apps
{"appid", "secret"}); WeChat users and the oauth2 codes a user's consent would give are told through
/_stub/users {"openid", "nickname", "headimgurl", "unionid"} and /_stub/codes {"code", "openid"};
tokens, QR tickets and sent template messages are kept in memory.
"""
import html
import json
import secrets

from common import App, Reply, now_ms

app = App("wechat")
S = app.store
tokens = {}  # access token -> appid or ("user", openid)


def err(code, msg):
    return {"errcode": code, "errmsg": msg}


def appid_of(req):
    t = tokens.get(req.query.get("access_token"))
    return t if isinstance(t, str) else None


def wx_user(openid):
    return S.first("users", openid=openid)


@app.route("GET", "/cgi-bin/token")
def token(req):
    q = req.query
    a = S.first("apps", appid=q.get("appid")) or S.put("apps", {"appid": q.get("appid"), "secret": q.get("secret")})
    if not q.get("appid") or a["secret"] != q.get("secret"):
        return err(40125, "invalid appsecret")
    t = secrets.token_urlsafe(32)
    tokens[t] = a["appid"]
    return {"access_token": t, "expires_in": 7200}


@app.route("GET", "/sns/oauth2/access_token")
def oauth2_token(req):
    c = S.first("codes", code=req.query.get("code"))
    if not c or c.get("used"):
        return err(40029, "invalid code")
    c["used"] = True
    t = secrets.token_urlsafe(32)
    tokens[t] = ("user", c["openid"])
    u = wx_user(c["openid"]) or {}
    return {"access_token": t, "expires_in": 7200, "refresh_token": secrets.token_urlsafe(32), "openid": c["openid"],
            "scope": "snsapi_userinfo", "unionid": u.get("unionid")}


@app.route("GET", "/sns/userinfo")
def oauth2_userinfo(req):
    t, u = tokens.get(req.query.get("access_token")), wx_user(req.query.get("openid"))
    if t != ("user", req.query.get("openid")) or not u:
        return err(40001, "invalid credential")
    return dict({"sex": 0, "province": "", "city": "", "country": "", "privilege": []}, **{k: v for k, v in u.items() if k != "id"})


@app.route("GET", "/cgi-bin/user/info")
def user_info(req):
    if not appid_of(req):
        return err(40001, "invalid credential")
    u = wx_user(req.query.get("openid"))
    if not u:
        return err(40003, "invalid openid")
    return dict({"subscribe": 1, "language": "zh_CN", "subscribe_time": now_ms() // 1000, "qr_scene": 0, "qr_scene_str": ""},
                **{k: v for k, v in u.items() if k != "id"})


@app.route("POST", "/cgi-bin/qrcode/create")
def qrcode(req):
    if not appid_of(req):
        return err(40001, "invalid credential")
    body = req.json or {}
    ticket = secrets.token_urlsafe(24)
    S.put("tickets", {"ticket": ticket, "appid": appid_of(req), "scene": (body.get("action_info") or {}).get("scene"),
                      "expire_seconds": body.get("expire_seconds"), "created": now_ms()})
    return {"ticket": ticket, "expire_seconds": body.get("expire_seconds"), "url": "http://%s/q/%s" % (req.headers.get("Host", "127.0.0.1"), ticket)}


@app.route("GET", "/cgi-bin/showqrcode")
def show_qrcode(req):  # the picture a browser loads for a ticket: the ticket's scene as SVG text
    t = S.first("tickets", ticket=req.query.get("ticket"))
    if not t:
        return Reply(404, b"")
    svg = '<svg xmlns="http://www.w3.org/2000/svg" width="240" height="40"><text x="4" y="24">%s</text></svg>' % html.escape(json.dumps(t["scene"]))
    return Reply(body=svg.encode(), ctype="image/svg+xml")


@app.route("POST", "/cgi-bin/message/template/send")
def template_send(req):
    if not appid_of(req):
        return err(40001, "invalid credential")
    body = req.json or {}
    if not wx_user(body.get("touser")):
        return err(40003, "invalid openid")
    m = S.put("messages", dict(body, appid=appid_of(req), sent=now_ms()))
    return {"errcode": 0, "errmsg": "ok", "msgid": m["id"]}
