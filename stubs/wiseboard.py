"""Stand-in for WiseBoard (WiseBoardHelper; base = norvalio.wiseboard).

A small working replacement: POST /api/login with JSON {"username", "password"} checks the platform
account against the cloud OS stand-in's user directory (WiseBoard shares it) and answers
{"success": true, "data": {"token": ...}} (success false and data null when refused);
GET /cloud/Mytask?embed=...&token=... is the task page the UI embeds with that token.
"""
import html
import secrets

import cloudos
from common import App, Reply

app = App("wiseboard")
tokens = {}  # token -> user name


@app.route("POST", "/api/login")
def login(req):
    name, password = req.param("username"), req.param("password")
    u = cloudos.user(name)
    if not u or u.get("password") != password or not u.get("active", True):
        return {"success": False, "msg": "用户名或密码错误", "data": None}
    token = secrets.token_urlsafe(24)
    tokens[token] = name
    return {"success": True, "msg": "", "data": {"token": token, "username": name}}


@app.route("GET", "/cloud/Mytask")
def my_tasks(req):
    name = tokens.get(req.query.get("token"))
    if not name:
        return Reply(401, b"<html><body>invalid token</body></html>", "text/html;charset=UTF-8")
    tasks = app.store.all("tasks", username=name)
    rows = "".join("<li>%s</li>" % html.escape(str(t.get("title"))) for t in tasks)
    return Reply(body=("<html><body><h1>%s</h1><ul>%s</ul></body></html>" % (html.escape(name), rows)).encode(),
                 ctype="text/html;charset=UTF-8")
