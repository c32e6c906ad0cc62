"""The daemon's calls, made over XML-RPC as the nodes' script makes them, with the sensor and robot
controller stand-ins of stubs/ running beside it."""
import os
import queue
import shutil
import subprocess
import sys
import tempfile
import threading
import time
import unittest
import xmlrpc.client

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..")
DAEMON = os.path.join(ROOT, "src/main/resources/com/ur/urcap/ATI_FT/impl/daemon/ft_daemon.py")
WRENCH = "1.000 2.000 3.000 0.400 0.500 0.600"


class DaemonTest(unittest.TestCase):
    def start(self, *command, env=None):
        process = subprocess.Popen(command, stdout=subprocess.PIPE, text=True, env=env)
        self.addCleanup(process.stdout.close)
        self.addCleanup(process.wait)
        self.addCleanup(process.kill)
        lines = queue.Queue()
        threading.Thread(target=lambda: [lines.put(line) for line in process.stdout], daemon=True).start()
        return lines

    def expect(self, lines, text):
        """The first line that holds text; fails when none comes within 5 s."""
        deadline = time.time() + 5
        while True:
            line = lines.get(timeout=max(0.01, deadline - time.time()))
            if text in line:
                return line
            self.assertLess(time.time(), deadline, "no line holds " + text)

    def start_all(self, *sensor, version="5.11"):
        self.folder = tempfile.mkdtemp()
        self.addCleanup(shutil.rmtree, self.folder)
        shutil.copy(DAEMON, self.folder)
        self.sensor = self.start(sys.executable, os.path.join(ROOT, "stubs/sensor.py"), *sensor)
        self.controller = self.start(sys.executable, os.path.join(ROOT, "stubs/controller.py"), version)
        self.expect(self.sensor, "ready")
        self.expect(self.controller, "ready")
        self.start(os.path.join(self.folder, "ft_daemon.py"), env=dict(os.environ, FT_USB_ROOT=os.path.join(self.folder, "usb")))
        self.daemon = xmlrpc.client.ServerProxy("http://127.0.0.1:47405/RPC2")
        self.await_running(False)
        self.assertEqual(self.daemon.set_sensor_address("127.0.0.1", "115200"), "127.0.0.1")

    def await_running(self, running):
        for _ in range(50):
            try:
                if self.daemon.is_running() == running:
                    return
            except OSError:
                pass
            time.sleep(0.1)
        self.fail("is_running never answered %s" % running)

    def test_address_reachable_and_unreachable(self):
        self.start_all()
        self.assertEqual(self.daemon.set_sensor_address("127.0.0.2", "115200"), "")

    def test_stream_reaches_the_controller_in_n_and_nm_then_stops(self):
        self.start_all()
        self.assertTrue(self.daemon.start_streaming())
        self.assertTrue(self.daemon.is_running())
        self.expect(self.controller, "ft_raw_wrench " + WRENCH)
        self.assertTrue(self.daemon.stop_streaming())
        self.assertFalse(self.daemon.is_running())

    def test_older_controller_gets_external_force_torque(self):
        self.start_all(version="5.8")
        self.daemon.start_streaming()
        self.expect(self.controller, "external_force_torque " + WRENCH)

    def test_bias_zeroes_the_sensor(self):
        self.start_all()
        self.assertTrue(self.daemon.bias_sensor())
        self.expect(self.sensor, "bias")
        self.daemon.start_streaming()
        self.expect(self.controller, "ft_raw_wrench 0.000 0.000 0.000 0.000 0.000 0.000")

    def test_filter_and_rate_reach_the_sensor(self):
        self.start_all()
        self.assertTrue(self.daemon.set_filter(12))
        self.expect(self.sensor, "setuserfilter=12")
        self.assertTrue(self.daemon.set_rdtrate(1000))
        self.expect(self.sensor, "comrdtrate=1000")
        self.daemon.set_sensor_address("127.0.0.2", "115200")
        self.assertFalse(self.daemon.set_filter(12))

    def test_unacceptable_status_ends_the_stream_and_stops_the_robot_unless_overridden(self):
        self.start_all("--status", "00020000")
        self.assertTrue(self.daemon.set_acceptable_status("80020000"))
        self.daemon.start_streaming()
        self.expect(self.controller, "ft_raw_wrench " + WRENCH)
        self.daemon.stop_streaming()
        self.daemon.set_acceptable_status("80010000")
        self.daemon.start_streaming()
        self.await_running(False)
        time.sleep(0.5)
        self.assertNotIn("dashboard", "".join(self.controller.queue))
        self.assertTrue(self.daemon.override_communication_error_stop(False))
        self.daemon.start_streaming()
        self.expect(self.controller, "dashboard: stop")
        self.assertFalse(self.daemon.is_running())

    def test_logging_level_and_copy_to_usb(self):
        self.start_all()
        log = os.path.join(self.folder, "ft_daemon.log")
        self.assertTrue(self.daemon.set_logging_level(0))
        self.daemon.set_sensor_address("127.0.0.2", "0")
        self.daemon.set_logging_level(1)
        self.daemon.set_sensor_address("127.0.0.3", "0")
        with open(log) as text:
            text = text.read()
        self.assertNotIn("127.0.0.2", text)
        self.assertIn("ERROR Sensor at 127.0.0.3", text)
        self.assertNotIn("INFO Sensor address 127.0.0.3", text)
        self.assertFalse(self.daemon.copy_log_file())
        os.makedirs(os.path.join(self.folder, "usb", "stick"))
        self.assertTrue(self.daemon.copy_log_file())
        self.assertTrue(os.path.isfile(os.path.join(self.folder, "usb", "stick", "ft_daemon.log")))


if __name__ == "__main__":
    unittest.main()
