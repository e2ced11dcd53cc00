"""Runs every HTTP/WebSocket stand-in of outside servers in one process, each on its own 127.0.0.1 port.

Ports can be changed with STUB_PORT_<NAME> (e.g. STUB_PORT_CLOUDOS=18001).
"""
import os
import sys
import threading

sys.dont_write_bytecode = True  # keep the source folder clean
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import cloudos, gateway, hpcportal, masterdata, quota, router3de, wechat, wisedisk, wiseboard  # noqa: E402

PORTS = {"cloudos": 18001, "hpcportal": 18002, "wisedisk": 18003, "router3de": 18004, "quota": 18005,
         "masterdata": 18006, "wiseboard": 18007, "wechat": 18008, "gateway": 3000}

if __name__ == "__main__":
    for mod in (cloudos, hpcportal, wisedisk, router3de, quota, masterdata, wiseboard, wechat, gateway):
        name = mod.app.name
        port = int(os.environ.get("STUB_PORT_" + name.upper(), PORTS[name]))
        mod.app.serve(port)
        print("stand-in %s on 127.0.0.1:%d" % (name, port), flush=True)
    threading.Event().wait()
