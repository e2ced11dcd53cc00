"""Stand-in for the 3DE router's user service (WiseRouterHelper; base = norvalio.wiseRouter.url).

A small working replacement of GET /exec/3de: name=add|del|mod|list keeps 3DE users and their product
grants in memory.
"""
import secrets

from common import App, now_ms

app = App("router3de")
S = app.store


def result(success, msg="", data=None):
    return {"success": success, "msg": msg, "data": data}


def view(u):
    return {k: u.get(k) for k in ("username", "password", "platpwd", "email", "phone", "groupId", "remark", "authorization",
                                  "createTime", "prods")}


@app.route("GET", "/exec/3de")
def exec_3de(req):
    q = req.query
    name, prod = q.get("user"), q.get("prod")
    u = S.first("users", username=name)
    cmd = q.get("name")
    if cmd == "list":
        return result(True, data=[view(x) for x in S.all("users") if not name or x["username"] == name])
    if cmd == "add":
        if u:
            return result(False, "用户 %s 已存在" % name, view(u))
        u = S.put("users", {"username": name, "email": q.get("email"), "password": secrets.token_urlsafe(9),
                            "authorization": False, "prods": [], "createTime": now_ms()})
        u["platpwd"] = u["password"]
        return result(True, data=view(u))
    if not u:
        return result(False, "用户 %s 不存在" % name)
    if cmd == "mod" and prod:
        u["prods"] = [p for p in u["prods"] if p != prod] + [prod]
    elif cmd == "del" and prod:
        u["prods"] = [p for p in u["prods"] if p != prod]
    elif cmd == "del":
        S.drop("users", u["id"])
        return result(True, data=view(u))
    else:
        return result(False, "unknown command")
    u["authorization"] = bool(u["prods"])
    return result(True, data=view(u))
