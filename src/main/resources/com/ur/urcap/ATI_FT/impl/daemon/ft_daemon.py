#!/usr/bin/env python3
"""F/T sensor daemon. Serves XML-RPC on 127.0.0.1:47405 to the installation screen and the robot
program, asks the sensor for records over its RDT interface (UDP 49152) and its settings over HTTP,
and sends each record on to the robot controller's RTDE F/T input in N and Nm."""
import logging
import os
import shutil
import socket
import struct
import threading
import urllib.request
import xml.etree.ElementTree as ET
from xmlrpc.server import SimpleXMLRPCServer

LOG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "ft_daemon.log")
CONTROLLER = "127.0.0.1"
LEVELS = {0: logging.CRITICAL + 1, 1: logging.ERROR, 2: logging.WARNING, 3: logging.INFO}
# The sensor sits on the robot's own network: no proxy is ever in between.
HTTP = urllib.request.build_opener(urllib.request.ProxyHandler({}))

logging.basicConfig(filename=LOG, level=logging.INFO, format="%(asctime)s %(levelname)s %(message)s")
log = logging.getLogger()


def rdt_request(command, count=0):
    return struct.pack(">HHI", 0x1234, command, count)


def rtde_send(sock, kind, payload=b""):
    sock.sendall(struct.pack(">HB", 3 + len(payload), ord(kind)) + payload)


def rtde_receive(stream):
    size, kind = struct.unpack(">HB", stream.read(3))
    return stream.read(size - 3)


class Daemon:
    """The calls of the plug-in; names that begin with _ are not served."""

    def __init__(self):
        self.address, self.baud = "", ""
        self.cpf = self.cpt = 1.0
        self.acceptable = 0
        self.override = True
        self.running = False
        self.stream = None

    def _rdt(self, command, count=0):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.settimeout(1.0)
        sock.connect((self.address, 49152))
        sock.send(rdt_request(command, count))
        return sock

    def _http(self, page):
        with HTTP.open("http://%s/%s" % (self.address, page), timeout=2) as answer:
            return answer.status, answer.read()

    def set_sensor_address(self, address, baud):
        self.address, self.baud = address, baud
        log.info("Sensor address %s, baud %s", address, baud)
        try:
            with self._rdt(2, 1) as sock:
                sock.recv(36)
            settings = ET.fromstring(self._http("netftapi2.xml")[1])
            self.cpf = float(settings.findtext("cfgcpf"))
            self.cpt = float(settings.findtext("cfgcpt"))
            return address
        except Exception as e:
            log.error("Sensor at %s not reachable: %s", address, e)
            return ""

    def start_streaming(self):
        if self.running:
            return True
        rtde = socket.create_connection((CONTROLLER, 30004), timeout=2)
        replies = rtde.makefile("rb")
        rtde_send(rtde, "V", struct.pack(">H", 2))
        rtde_receive(replies)
        # Controllers before 5.9 / 3.14 know only the older input.
        for name in ("ft_raw_wrench", "external_force_torque"):
            rtde_send(rtde, "I", name.encode())
            setup = rtde_receive(replies)
            if setup[1:] != b"NOT_FOUND":
                break
        rtde_send(rtde, "S")
        rtde_receive(replies)
        sock = self._rdt(2)
        self.running = True
        self.stream = (sock, rtde, threading.Thread(target=self._forward, args=(sock, rtde, setup[0]), daemon=True))
        self.stream[2].start()
        log.info("Streaming to %s", name)
        return True

    def _forward(self, sock, rtde, recipe):
        try:
            while self.running:
                record = struct.unpack(">3I6i", sock.recv(36))
                if record[2] & ~self.acceptable:
                    raise ValueError("status %08x" % record[2])
                wrench = [c / self.cpf for c in record[3:6]] + [c / self.cpt for c in record[6:9]]
                rtde_send(rtde, "U", struct.pack(">B6d", recipe, *wrench))
        except Exception as e:
            if not self.running:
                return
            log.error("Communication error: %s", e)
            self._end()
            if not self.override:
                log.warning("Stopping the robot program")
                with socket.create_connection((CONTROLLER, 29999), timeout=2) as dashboard:
                    dashboard.recv(1024)
                    dashboard.sendall(b"stop\n")
                    dashboard.recv(1024)

    def _end(self):
        self.running = False
        sock, rtde, thread = self.stream
        try:
            sock.send(rdt_request(0))
        except OSError:
            pass
        sock.close()
        rtde.close()

    def is_running(self):
        return self.running

    def stop_streaming(self):
        if self.running:
            self._end()
            self.stream[2].join()
            log.info("Streaming stopped")
        return True

    def bias_sensor(self):
        self._rdt(0x42).close()
        return True

    def _setting(self, page):
        try:
            return self._http(page)[0] == 200
        except Exception as e:
            log.error("Sensor setting %s failed: %s", page, e)
            return False

    def set_filter(self, code):
        return self._setting("setting.cgi?setuserfilter=%d" % code)

    def set_rdtrate(self, rate):
        return self._setting("comm.cgi?comrdtrate=%d" % rate)

    def set_acceptable_status(self, status):
        self.acceptable = int(status, 16)
        return True

    def override_communication_error_stop(self, override):
        self.override = bool(override)
        return True

    def set_logging_level(self, level):
        log.setLevel(LEVELS[level])
        return True

    def copy_log_file(self):
        root = os.environ.get("FT_USB_ROOT", "/media")
        copied = False
        for folder in sorted(os.listdir(root)) if os.path.isdir(root) else []:
            folder = os.path.join(root, folder)
            if os.path.isdir(folder):
                try:
                    shutil.copy(LOG, folder)
                    copied = True
                except OSError as e:
                    log.error("Copy of the log to %s failed: %s", folder, e)
        return copied


if __name__ == "__main__":
    server = SimpleXMLRPCServer(("127.0.0.1", 47405), logRequests=False)
    server.register_instance(Daemon())
    log.info("Daemon started")
    server.serve_forever()
