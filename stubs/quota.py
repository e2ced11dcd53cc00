"""Stand-in for the storage system's quota API (SugonStorageHelper; base = norvalio.sugonStorage.url).

A small working replacement of GET /quota/list (Basic auth QUOTA_USER / QUOTA_PASSWORD): a user's hard
threshold is the one told through POST /_stub/quotas {"name": user, "limit": bytes}, else QUOTA_DEFAULT_BYTES;
used capacity is measured in the user's folder <QUOTA_DAV_ROOT>/<user> of the local WebDAV server.
"""
import base64
import os

from common import App, Reply

app = App("quota")
S = app.store
USER, PASSWORD = os.environ.get("QUOTA_USER", "quota"), os.environ.get("QUOTA_PASSWORD", "quota")
DAV_ROOT = os.environ.get("QUOTA_DAV_ROOT", "/tmp/norvalio-stubs/dav")
DEFAULT = int(os.environ.get("QUOTA_DEFAULT_BYTES", str(100 << 30)))


def used(name):
    return sum(os.path.getsize(os.path.join(r, f)) for r, _, fs in os.walk(os.path.join(DAV_ROOT, name)) for f in fs)


@app.route("GET", "/quota/list")
def quota_list(req):
    auth = "Basic " + base64.b64encode(("%s:%s" % (USER, PASSWORD)).encode()).decode()
    if req.headers.get("Authorization") != auth:
        return Reply(401, b'{"err_no": 401, "err_msg": "unauthorized"}')
    name = req.query.get("searchValue")
    if not name or not os.path.isdir(os.path.join(DAV_ROOT, name)) and not S.first("quotas", name=name):
        return {"err_no": 0, "err_msg": "", "result": {"isExact": True, "limit": 0, "quotas": []}}
    limit = (S.first("quotas", name=name) or {}).get("limit", DEFAULT)
    return {"err_no": 0, "err_msg": "", "result": {"isExact": True, "limit": 1, "quotas": [
        {"name": name, "logical_hard_threshold": limit, "logical_used_capacity": used(name)}]}}
