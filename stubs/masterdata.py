"""Stand-in for the master-data API (MainDataBaseHelper; base = norvalio.3rdSystem.mainDataBase.url).

A small working replacement of GetDataForJson (header apikey = MASTERDATA_KEY): rows of the tables
HTORGANIZATION and HTEMPLOYEE are told through POST /_stub/HTORGANIZATION and /_stub/HTEMPLOYEE;
accessMethod "all" answers every row, "increment" the rows told since the previous increment read.
"""
import json
import os

from common import App, Reply

app = App("masterdata")
S = app.store
KEY = os.environ.get("MASTERDATA_KEY", "local-mdm-key")
read_upto = {}  # table -> number of rows already handed out


@app.route("POST", "/api/mdm/mdc/AccessToDictionaryDataService/v1.0/mdc-api/GetDataForJson")
def get_data(req):
    if req.headers.get("apikey") != KEY:
        return Reply(401, b'{"code": 401, "msg": "invalid apikey"}')
    p = json.loads(req.param("params") or "{}")
    table = p.get("tableCode")
    rows = S.all(table)  # in the order told
    start = read_upto.get(table, 0) if p.get("accessMethod") == "increment" else 0
    read_upto[table] = len(rows)
    rows = rows[start:]
    return {"code": 200, "msg": "success", "datas": [{k: v for k, v in r.items() if k != "id"} for r in rows]}
