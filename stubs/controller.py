#!/usr/bin/env python3
"""Stand-in for the robot controller (a host this machine lacks), on 127.0.0.1 only: an RTDE server
on port 30004 (protocol version 2) that prints each F/T wrench it receives, and a dashboard server
on port 29999 that answers `stop` and prints it. It knows the input external_force_torque always,
and ft_raw_wrench from software 5.9 / 3.14 on.
Usage: controller.py [software version, default 5.11]"""
import socketserver
import struct
import sys
import threading

version = tuple(map(int, (sys.argv[1] if len(sys.argv) > 1 else "5.11").split(".")))
inputs = {"external_force_torque"}
if version >= (5, 9) or (3, 14) <= version < (4, 0):
    inputs.add("ft_raw_wrench")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = daemon_threads = True


class Rtde(socketserver.StreamRequestHandler):
    def reply(self, kind, payload):
        self.wfile.write(struct.pack(">HB", 3 + len(payload), ord(kind)) + payload)

    def handle(self):
        names = []
        while True:
            header = self.rfile.read(3)
            if len(header) < 3:
                return
            size, kind = struct.unpack(">HB", header)
            payload, kind = self.rfile.read(size - 3), chr(kind)
            if kind == "V":
                self.reply(kind, bytes([struct.unpack(">H", payload)[0] <= 2]))
            elif kind == "I":
                names = payload.decode().split(",")
                types = ["DOUBLE6" if name in inputs else "NOT_FOUND" for name in names]
                self.reply(kind, bytes([1]) + ",".join(types).encode())
            elif kind in "SP":
                self.reply(kind, b"\x01")
            elif kind == "U":
                print(names[0], " ".join("%.3f" % v for v in struct.unpack(">6d", payload[1:49])), flush=True)


class Dashboard(socketserver.StreamRequestHandler):
    def handle(self):
        self.wfile.write(b"Connected: Dashboard Server\n")
        for line in self.rfile:
            command = line.decode().strip()
            print("dashboard:", command, flush=True)
            self.wfile.write(b"Stopped\n" if command == "stop" else b"could not understand: '%s'\n" % command.encode())


threading.Thread(target=Server(("127.0.0.1", 29999), Dashboard).serve_forever, daemon=True).start()
rtde = Server(("127.0.0.1", 30004), Rtde)
print("controller ready", flush=True)
rtde.serve_forever()
