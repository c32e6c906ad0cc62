/*
 * Runs the built bundle in polyscope.PolyScope and checks, through typed commands, the page
 * components, node titles and generated script. Each test gets its hosts from start, which loads
 * stubs/polyscope.properties, sets enabled to false unless the daemon is wanted, and runs the
 * commands in order; quit stops every host after the test. The bundle and bundle.version system
 * properties and the FT_USB_ROOT environment variable must be set.
 */
package com.ur.urcap.ATI_FT.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.SelectDropDownList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import polyscope.PolyScope;

/**
 * What the installation screen and the two program nodes do, run on the built bundle in the
 * PolyScope stand-in the way a user runs them.
 */
public class PluginIT {
	/**
	 * Every host a test starts, so quit can stop its daemon and delete its temporary folder even
	 * after a failed assertion.
	 */
	private final List<PolyScope> hosts = new ArrayList<PolyScope>();

	private PolyScope start(String version, boolean daemon, String... commands) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/polyscope.properties")) {
			settings.load(in);
		}
		if (!daemon) {
			settings.setProperty("enabled", "false");
		}
		// The bundle property must name the built jar or classes folder; if it is unset, new File
		// throws NullPointerException.
		PolyScope host = new PolyScope(new File(System.getProperty("bundle")), settings, version);
		hosts.add(host);
		run(host, commands);
		return host;
	}

	private static void run(PolyScope host, String... commands) throws Exception {
		for (String command : commands) {
			host.run(command);
		}
	}

	private static String text(PolyScope host, String id) {
		return host.component(id).getText();
	}

	private static void awaitText(PolyScope host, String id, String text) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds, since the label may change some time
		// after the command; the assertion after the loop shows the last text seen.
		for (int i = 0; i < 100 && !text.equals(text(host, id)); i++) {
			Thread.sleep(100);
		}
		assertEquals(text, text(host, id));
	}

	@After
	public void quit() throws Exception {
		for (PolyScope host : hosts) {
			host.quit();
		}
	}

	@Test
	public void communicationSettingsReachThePreamble() throws Exception {
		// The installation preamble writes the typed address and baud rate as quoted strings on
		// consecutive lines.
		PolyScope host = start("5.11", false, "installation", "set netFTIP 127.0.0.3", "set serialBaudRate 9600");
		assertTrue(host.script().contains("sensor_address = \"127.0.0.3\"\nsensor_baud = \"9600\"\n"));
	}

	@Test
	public void mountingSettingsReachThePreambleAndNoNumberReadsAsZero() throws Exception {
		PolyScope host = start("5.11", false, "installation", "set sensorMass 0.5", "set sensorOffsetX 0.1", "set sensorOffsetZ -0.02",
				"set sensorCOGY abc");
		// A value that is not a number, here abc for the COG's Y, is written as 0.0, the same as
		// the unset offset Y.
		assertTrue(host.script().contains("sensorMass = 0.5\nsensorOffset = [0.1, 0.0, -0.02]\nsensorCOG = [0.0, 0.0, 0.0]\n"));
	}

	@Test
	public void daemonStartsOnLoadAndTheButtonsStopAndStartIt() throws Exception {
		PolyScope host = start("5.11", true, "installation");
		// Loading the installation with the daemon enabled starts it, and only the button for the
		// opposite action is enabled.
		awaitText(host, "lblDaemonStatus", "FT Daemon running.");
		assertFalse(host.component("btnEnableDaemon").isEnabled());
		assertTrue(host.component("btnDisableDaemon").isEnabled());
		run(host, "press btnDisableDaemon");
		awaitText(host, "lblDaemonStatus", "FT Daemon stopped.");
		assertTrue(host.component("btnEnableDaemon").isEnabled());
		assertFalse(host.component("btnDisableDaemon").isEnabled());
		run(host, "press btnEnableDaemon");
		awaitText(host, "lblDaemonStatus", "FT Daemon running.");
	}

	@Test
	public void copyLogReportsCopiedFailedAndTheException() throws Exception {
		File usb = new File(System.getenv("FT_USB_ROOT")), stick = new File(usb, "stick");
		// Removing the stick folder makes the first copy fail; once it exists the copy succeeds
		// and the log lands there, and with the daemon stopped the XML-RPC call itself fails.
		new File(stick, "ft_daemon.log").delete();
		stick.delete();
		usb.mkdirs();
		PolyScope host = start("5.11", true, "installation", "press btnCopyLogFile");
		assertEquals("Log Failed to Copy", text(host, "lblCopyLogStatus"));
		stick.mkdir();
		run(host, "press btnCopyLogFile");
		assertEquals("Log Successfully Copied", text(host, "lblCopyLogStatus"));
		assertTrue(new File(stick, "ft_daemon.log").isFile());
		run(host, "press btnDisableDaemon", "press btnCopyLogFile");
		assertEquals("XmlRpcException in Copying Log", text(host, "lblCopyLogStatus"));
	}

	@Test
	public void tabsSwitchTheVisibleSettings() throws Exception {
		PolyScope host = start("5.11", false, "installation", "press btnMounting");
		assertTrue(host.component("mounting").isVisible());
		assertFalse(host.component("communication").isVisible());
		run(host, "press btnCommunication");
		assertFalse(host.component("mounting").isVisible());
		assertTrue(host.component("communication").isVisible());
	}

	@Test
	public void versionLabelShowsTheBundlesImplementationVersion() throws Exception {
		PolyScope host = start("5.11", false, "installation");
		assertEquals("Version " + System.getProperty("bundle.version"), text(host, "lblVersion"));
	}

	@Test
	public void sensorNodeKeepsItsChoiceInTheTitleAndScript() throws Exception {
		PolyScope host = start("5.11", false, "insert FT Sensor");
		// A new FT Sensor node starts Enabled, starting streaming and enabling the sensor input;
		// Disable switches the input to False and stops streaming.
		assertEquals("FT Sensor: Enabled", host.title());
		assertTrue(host.script().contains("ati_ftsensor.start_streaming()\nend\n"));
		assertTrue(host.script().contains("ft_rtde_input_enable(True, sensor_mass = sensorMass"));
		run(host, "press Disable");
		assertEquals("FT Sensor: Disabled", host.title());
		assertTrue(host.script().contains("ft_rtde_input_enable(False, sensor_mass = sensorMass"));
		assertTrue(host.script().contains("ati_ftsensor.stop_streaming()"));
		// Bias is chosen on node 1, an options node becomes node 2 and node 1 is reopened, so the
		// title shows node 1 kept its choice; bias_sensor then replaces stop_streaming.
		run(host, "press Bias", "insert FT Sensor: Options", "open 1");
		assertEquals("FT Sensor: Bias", host.title());
		assertTrue(host.script().contains("ati_ftsensor.bias_sensor()"));
		assertFalse(host.script().contains("stop_streaming"));
	}

	@Test
	public void enableCommandFollowsTheSoftwareVersion() throws Exception {
		// The boundaries: 3.13 and 5.8 still use enable_external_ft_sensor, while 3.14 and 5.9 use
		// ft_rtde_input_enable.
		String[][] cases = { { "3.13", "enable_external_ft_sensor(True" }, { "3.14", "ft_rtde_input_enable(True" },
				{ "5.8", "enable_external_ft_sensor(True" }, { "5.9", "ft_rtde_input_enable(True" } };
		for (String[] versionAndCommand : cases) {
			assertTrue(versionAndCommand[0], start(versionAndCommand[0], false, "insert FT Sensor").script().contains(versionAndCommand[1]));
		}
	}

	@Test
	public void loggingLevelWritesSetLoggingLevel() throws Exception {
		PolyScope host = start("5.11", false, "insert FT Sensor: Options");
		// Before any choice the options node writes level 3; selecting index 1 writes 1.
		assertTrue(host.script().contains("ati_ftsensor.set_logging_level(3)"));
		run(host, "select LoggingLevel 1");
		assertTrue(host.script().contains("ati_ftsensor.set_logging_level(1)"));
	}

	@Test
	public void eachSensorLoadsItsFiltersAndKeepsItsOwnFilterAndStatus() throws Exception {
		// NetFT offers 14 filters and Axia 10; switching sensor reloads the list, clears the
		// selection and swaps the status and visible panel, yet each sensor gets back its own
		// filter index and status, with 00000008 as Axia's default.
		PolyScope host = start("5.11", false, "insert FT Sensor: Options", "press NetFTStatusBits");
		SelectDropDownList filter = (SelectDropDownList) host.component("Filter");
		assertEquals(14, filter.getItemCount());
		assertTrue(host.component("divStatusNetFT").isVisible());
		assertFalse(host.component("divStatusAxia").isVisible());
		run(host, "select Filter 2", "set Status 80010000", "press AxiaStatusBits");
		assertEquals(10, filter.getItemCount());
		assertEquals(-1, filter.getSelectedIndex());
		assertEquals("00000008", text(host, "Status"));
		assertFalse(host.component("divStatusNetFT").isVisible());
		assertTrue(host.component("divStatusAxia").isVisible());
		run(host, "select Filter 3", "press NetFTStatusBits");
		assertEquals(2, filter.getSelectedIndex());
		assertEquals("80010000", text(host, "Status"));
		run(host, "press AxiaStatusBits");
		assertEquals(3, filter.getSelectedIndex());
	}

	@Test
	public void filterWritesTheSensorsCode() throws Exception {
		PolyScope host = start("5.11", false, "insert FT Sensor: Options", "press NetFTStatusBits");
		// No set_filter line until a filter is chosen: NetFT index 2 writes 12 and survives
		// reload, index 1 writes 0, index 0 writes none again, and Axia index 3 writes 2.
		assertFalse(host.script().contains("set_filter"));
		run(host, "select Filter 2", "reload");
		assertTrue(host.script().contains("ati_ftsensor.set_filter(12)"));
		run(host, "open 1", "select Filter 1");
		assertTrue(host.script().contains("ati_ftsensor.set_filter(0)"));
		run(host, "select Filter 0");
		assertFalse(host.script().contains("set_filter"));
		run(host, "press AxiaStatusBits", "select Filter 3");
		assertTrue(host.script().contains("ati_ftsensor.set_filter(2)"));
		run(host, "select Filter 0");
		assertFalse(host.script().contains("set_filter"));
	}

	@Test
	public void typedStatusIsAcceptedOrReverted() throws Exception {
		PolyScope host = start("5.11", false, "insert FT Sensor: Options", "press NetFTStatusBits", "set Status 80010000");
		// Typing 80010000 on NetFT selects bits 16 and 31 but not 17, and the value is written as
		// the acceptable status.
		assertTrue(((InputCheckBox) host.component("StatusBit_16NetFT")).isSelected());
		assertFalse(((InputCheckBox) host.component("StatusBit_17NetFT")).isSelected());
		assertTrue(((InputCheckBox) host.component("StatusBit_31")).isSelected());
		assertTrue(host.script().contains("ati_ftsensor.set_acceptable_status(\"80010000\")"));
		// Each of these typed values, among them one a digit short and one with a non-hex
		// character, is refused and the field returns to the last accepted 80010000.
		for (String invalid : new String[] { "00010000", "80040000", "8001000", "8001000g" }) {
			run(host, "set Status " + invalid);
			assertEquals(invalid, "80010000", text(host, "Status"));
		}
		run(host, "press AxiaStatusBits", "set Status 80020000");
		// Axia refuses 80020000 and keeps its default 00000008; c8010008 is accepted and selects
		// the Axia boxes for bits 3, 16 and 27.
		assertEquals("00000008", text(host, "Status"));
		run(host, "set Status c8010008");
		assertTrue(((InputCheckBox) host.component("StatusBit_3Axia")).isSelected());
		assertTrue(((InputCheckBox) host.component("StatusBit_16Axia")).isSelected());
		assertTrue(((InputCheckBox) host.component("StatusBit_27Axia")).isSelected());
		assertTrue(host.script().contains("ati_ftsensor.set_acceptable_status(\"c8010008\")"));
	}

	@Test
	public void checkBoxesSetAndClearTheirBits() throws Exception {
		PolyScope host = start("5.11", false, "insert FT Sensor: Options", "press NetFTStatusBits", "press StatusBit_17NetFT");
		// Each press toggles one bit: bit 17 alone gives 00020000, then adding 16 and dropping 17
		// gives 00010000, which is written; on Axia, bit 27 pressed on its default gives 48000008.
		assertEquals("00020000", text(host, "Status"));
		run(host, "press StatusBit_16NetFT", "press StatusBit_17NetFT");
		assertEquals("00010000", text(host, "Status"));
		assertTrue(host.script().contains("ati_ftsensor.set_acceptable_status(\"00010000\")"));
		run(host, "press AxiaStatusBits", "press StatusBit_27Axia");
		assertEquals("48000008", text(host, "Status"));
	}

	@Test
	public void rdtRateWritesSetRdtrateAndIgnoresNonIntegers() throws Exception {
		PolyScope host = start("5.11", false, "insert FT Sensor: Options", "set RDTRate 1000", "set RDTRate fast");
		// The non-integer fast is ignored, so the script keeps the last valid rate of 1000.
		assertTrue(host.script().contains("ati_ftsensor.set_rdtrate(1000)"));
	}
}
