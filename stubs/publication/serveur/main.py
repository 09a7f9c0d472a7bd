# Remplaçant du serveur de jeu local, livré par le canal de mises à jour : il écoute sur
# 127.0.0.1:47100 (connexion du jeu) et sert HTTP sur 127.0.0.1:47080, où GET /bt/arret l'arrête.
# Il écrit les variables BT_* reçues dans logs/env.json (BT_JETON : seulement s'il est donné),
# et s'arrête seul quand le processus du lanceur (premier argument) n'est plus là.
import json
import os
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

fin = threading.Event()


def connexions():
    s = socket.socket()
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind(("127.0.0.1", 47100))
    s.listen()
    s.settimeout(0.5)
    while not fin.is_set():
        try:
            c, _ = s.accept()
            c.close()
        except socket.timeout:
            pass
    s.close()


class Http(BaseHTTPRequestHandler):
    def do_GET(self):
        arret = self.path == "/bt/arret"
        self.send_response(200 if arret else 404)
        self.end_headers()
        self.wfile.write(b"arret" if arret else b"introuvable")
        if arret:
            fin.set()

    def log_message(self, *args):
        pass


def surveiller(pid):
    while not fin.is_set():
        try:
            os.kill(pid, 0)
        except OSError:
            fin.set()
        time.sleep(1)


def main():
    os.makedirs("logs", exist_ok=True)
    env = {k: v for k, v in os.environ.items() if k.startswith("BT_")}
    env["BT_JETON"] = "BT_JETON" in os.environ
    with open("logs/env.json", "w", encoding="utf-8") as f:
        json.dump(env, f, ensure_ascii=False)
    http = HTTPServer(("127.0.0.1", 47080), Http)
    http.timeout = 0.5
    threading.Thread(target=connexions, daemon=True).start()
    if len(sys.argv) > 1 and sys.argv[1].isdigit() and int(sys.argv[1]) > 0:
        threading.Thread(target=surveiller, args=(int(sys.argv[1]),), daemon=True).start()
    while not fin.is_set():
        http.handle_request()
    http.server_close()
    time.sleep(0.6)


main()
