#!/usr/bin/env python3
"""Stand-in for the F/T sensor (a device this machine lacks), on 127.0.0.1 only. It answers RDT
requests on UDP 49152 with records of the wrench and status given on its command line, at the rate
last set, applies the bias, and serves netftapi2.xml and the filter and rate settings over HTTP on
port 80, printing each setting it receives.
Usage: sensor.py [Fx Fy Fz Tx Ty Tz, in counts] [--status HEX]"""
import argparse
import socket
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

CPF, CPT = 1000000, 1000  # counts per N and per Nm
PAGES = {"/setting.cgi": "setuserfilter", "/comm.cgi": "comrdtrate"}

parser = argparse.ArgumentParser()
parser.add_argument("wrench", type=int, nargs="*", default=[1000000, 2000000, 3000000, 400, 500, 600])
parser.add_argument("--status", default="0")
args = parser.parse_args()
status = int(args.status, 16)
settings = {"setuserfilter": "0", "comrdtrate": "500"}
bias = [0] * 6
streams = {}  # peer -> the token of its running stream


def stream(sock, peer, count, token):
    sequence = 0
    while streams.get(peer) is token and (count == 0 or sequence < count):
        sequence += 1
        counts = [w - b for w, b in zip(args.wrench, bias)]
        sock.sendto(struct.pack(">3I6i", sequence, sequence, status, *counts), peer)
        time.sleep(1.0 / int(settings["comrdtrate"]))


def rdt():
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("127.0.0.1", 49152))
    while True:
        request, peer = sock.recvfrom(8)
        header, command, count = struct.unpack(">HHI", request)
        if command == 2:
            streams[peer] = object()
            threading.Thread(target=stream, args=(sock, peer, count, streams[peer]), daemon=True).start()
        elif command == 0:
            streams.pop(peer, None)
        elif command == 0x42:
            bias[:] = args.wrench
            print("bias", flush=True)


class Pages(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        value = parse_qs(url.query).get(PAGES.get(url.path))
        if url.path == "/netftapi2.xml":
            body = "<netft><cfgcpf>%d</cfgcpf><cfgcpt>%d</cfgcpt>%s</netft>" % (
                CPF, CPT, "".join("<%s>%s</%s>" % (k, v, k) for k, v in settings.items()))
        elif value:
            key = PAGES[url.path]
            settings[key] = value[0]
            print("%s=%s" % (key, settings[key]), flush=True)
            body = "<html>OK</html>"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "text/xml")
        self.end_headers()
        self.wfile.write(body.encode())

    def log_message(self, *args):
        pass


threading.Thread(target=rdt, daemon=True).start()
server = HTTPServer(("127.0.0.1", 80), Pages)
print("sensor ready", flush=True)
server.serve_forever()
