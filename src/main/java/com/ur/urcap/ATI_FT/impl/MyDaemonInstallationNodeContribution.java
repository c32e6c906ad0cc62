/*
 * Backs the installation screen for the force/torque sensor daemon. Field edits are written to the
 * DataModel as text, and the IP address and baud rate are also pushed to the daemon over XML-RPC
 * on the local port 47405. The constructor and the Start/Stop buttons store an enabled flag and
 * then start or stop the daemon to match it. While the view is open, a timer refreshes the button
 * states and status label every second. generateScript writes the XML-RPC handle and the stored
 * settings into the robot program.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.xmlrpc.XmlRpcException;

public class MyDaemonInstallationNodeContribution implements InstallationNodeContribution {
	/**
	 * generateScript uses this as the script global and getXMLRPCVariable returns it, so other
	 * code can refer to the same handle.
	 */
	private static final String XMLRPC_VARIABLE = "ati_ftsensor";
	private static final String ENABLED_KEY = "enabled";
	private static final String NET_FT_IP = "netFTIP";
	private static final String DEFAULT_IP = "192.168.1.1";

	private DataModel model;
	private final MyDaemonDaemonService daemonService;
	private XmlRpcMyDaemonInterface xmlRpcDaemonInterface;

	private Timer uiTimer;
	
	@Input(id = "netFTIP")
	private InputTextField NetFTIPField;

	@Input(id = "sensorMass")
	private InputTextField sensorMass;

	@Input(id = "sensorOffsetX")
	private InputTextField sensorOffsetX;

	@Input(id = "sensorOffsetY")
	private InputTextField sensorOffsetY;

	@Input(id = "sensorOffsetZ")
	private InputTextField sensorOffsetZ;

	@Input(id = "sensorCOGX")
	private InputTextField sensorCOGX;

	@Input(id = "sensorCOGY")
	private InputTextField sensorCOGY;

	@Input(id = "sensorCOGZ")
	private InputTextField sensorCOGZ;

	@Input(id = "btnEnableDaemon")
	private InputButton enableDaemonButton;

	@Input(id = "btnDisableDaemon")
	private InputButton disableDaemonButton;

	@Label(id = "lblDaemonStatus")
	private LabelComponent daemonStatusLabel;

	@Input(id = "btnCopyLogFile")
	private InputButton copyLogFileButton;
	
	@Label(id = "lblCopyLogStatus")
	private LabelComponent CopyLogStatusLabel;

	@Label(id = "lblVersion")
	private LabelComponent lblVersion;
	
	@Input(id = "serialBaudRate")
	private InputTextField serialBaudRate;

	
	
	@Input(id = "btnCommunication")
	private InputButton communicationTabButton;
	
	@Input(id = "btnMounting")
	private InputButton mountingTabButton;
	
	@Div(id = "communication")
	private DivComponent communicationTab;
	
	@Div(id = "mounting")
	private DivComponent mountingTab;
	
	/**
	 * Limits loading of the mounting fields from the model to the first openView; later opens keep
	 * whatever text the fields already hold.
	 */
	private boolean defined = false;

	public MyDaemonInstallationNodeContribution(MyDaemonDaemonService daemonService, DataModel model) {
		this.daemonService = daemonService;
		this.model = model;
		// Host and port match the URL written by generateScript. Applying the status here starts
		// the daemon when the flag is unset or true, so building this object can block for up to
		// five seconds.
		this.xmlRpcDaemonInterface = new XmlRpcMyDaemonInterface("127.0.0.1", 47405);

		applyDesiredDaemonStatus();
	}

	@Input(id = "netFTIP")
	public void onSensorIPChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			// Both field values are passed because setNetFTIP stores both and sends them to the
			// daemon together.
			setNetFTIP(NetFTIPField.getText(), serialBaudRate.getText());
		}
	}
	
	@Input(id = "serialBaudRate")
	public void onSerialBaudRateChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {		
			setBaud(NetFTIPField.getText(), serialBaudRate.getText());
		}
	}

	@Input(id = "sensorMass")
	public void onSensorMassChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorMass(sensorMass.getText());
		}
	}

	@Input(id = "sensorOffsetX")
	public void onSensorOffsetXChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorOffsetX(sensorOffsetX.getText());
		}
	}

	@Input(id = "sensorOffsetY")
	public void onSensorOffsetYChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorOffsetY(sensorOffsetY.getText());
		}
	}

	@Input(id = "sensorOffsetZ")
	public void onSensorOffsetZChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorOffsetZ(sensorOffsetZ.getText());
		}
	}

	@Input(id = "sensorCOGX")
	public void onSensorCOGXChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorCOGX(sensorCOGX.getText());
		}
	}

	@Input(id = "sensorCOGY")
	public void onSensorCOGYChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorCOGY(sensorCOGY.getText());
		}
	}

	@Input(id = "sensorCOGZ")
	public void onSensorCOGZChange(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setSensorCOGZ(sensorCOGZ.getText());
		}
	}

	/**
	 * Setters store the raw text without checking it; the matching getters parse it through
	 * getDouble.
	 */
	public void setSensorMass(String mass) {
		model.set("SENSOR_MASS", mass);
	}

	public double getSensorMass() {
		return getDouble("SENSOR_MASS");
	}

	public void setSensorOffsetX(String offset) {
		model.set("SENSOR_OFFSET_X", offset);
	}

	public double getSensorOffsetX() {
		return getDouble("SENSOR_OFFSET_X");
	}

	public void setSensorOffsetY(String offset) {
		model.set("SENSOR_OFFSET_Y", offset);
	}

	public double getSensorOffsetY() {
		return getDouble("SENSOR_OFFSET_Y");
	}

	public void setSensorOffsetZ(String offset) {
		model.set("SENSOR_OFFSET_Z", offset);
	}

	public double getSensorOffsetZ() {
		return getDouble("SENSOR_OFFSET_Z");
	}

	public void setSensorCOGX(String cog) {
		model.set("SENSOR_COG_X", cog);
	}

	public double getSensorCOGX() {
		return getDouble("SENSOR_COG_X");
	}

	public void setSensorCOGY(String cog) {
		model.set("SENSOR_COG_Y", cog);
	}

	public double getSensorCOGY() {
		return getDouble("SENSOR_COG_Y");
	}

	public void setSensorCOGZ(String cog) {
		model.set("SENSOR_COG_Z", cog);
	}

	public double getSensorCOGZ() {
		return getDouble("SENSOR_COG_Z");
	}

	// The mounting values are stored as typed text, so they are parsed when read. Text that is no
	// number reads as 0.0.
	private double getDouble(String key) {
		try {
			// A key that was never set reads as the default text "0.0", so it also yields 0.0;
			// stored "12.5" yields 12.5.
			return Double.parseDouble(model.get(key, "0.0"));
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	@Input(id = "btnEnableDaemon")
	public void onStartClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			// The flag is stored before it is applied, so the choice persists with the
			// installation and is reapplied when the node is next constructed.
			setDaemonEnabled(true);
			applyDesiredDaemonStatus();
		}
	}

	@Input(id = "btnDisableDaemon")
	public void onStopClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			setDaemonEnabled(false);
			applyDesiredDaemonStatus();
		}
	}

	@Input(id = "btnCopyLogFile")
	public void onCopyClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			try {
				// The daemon reports success as a boolean; transport and unexpected-response
				// failures are shown on the label rather than thrown.
				boolean success = xmlRpcDaemonInterface.CopyLogFile();
				if (success) {
					CopyLogStatusLabel.setText("Log Successfully Copied");
				} else {
					CopyLogStatusLabel.setText("Log Failed to Copy");
				}
			} catch (XmlRpcException e) {
				CopyLogStatusLabel.setText("XmlRpcException in Copying Log");
			} catch (UnknownResponseException e) {
				CopyLogStatusLabel.setText("UnknownResponseException in Copying Log");
			}
		}
	}
	
	@Input(id = "btnCommunication")
	public void onCommClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			mountingTab.setVisible(false);
			communicationTab.setVisible(true);
			
		}
	}
	
	@Input(id = "btnMounting")
	public void onMountingClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {
			mountingTab.setVisible(true);
			communicationTab.setVisible(false);
			
		}
	}
	
	@Override
	public void openView() {
		communicationTab.setVisible(true);
		mountingTab.setVisible(false);
		// The version string comes from the Implementation-Version entry of the package manifest.
		lblVersion.setText("Version "+MyDaemonInstallationNodeContribution.class.getPackage().getImplementationVersion());
		enableDaemonButton.setText("Start Daemon");
		disableDaemonButton.setText("Stop Daemon");
		communicationTabButton.setText("Communication Settings");
		mountingTabButton.setText("Mounting Settings");
		copyLogFileButton.setText("Copy Log to USB");
		CopyLogStatusLabel.setText("");
		
		// IP and baud are reloaded from the model on every open, unlike the mounting fields.
		NetFTIPField.setText(getNetFTIP());
		serialBaudRate.setText(getBaud());
		
		if(!defined){
			sensorMass.setText("" + getSensorMass());
			sensorOffsetX.setText("" + getSensorOffsetX());
			sensorOffsetY.setText("" + getSensorOffsetY());
			sensorOffsetZ.setText("" + getSensorOffsetZ());
			sensorCOGX.setText("" + getSensorCOGX());
			sensorCOGY.setText("" + getSensorCOGY());
			sensorCOGZ.setText("" + getSensorCOGZ());
			defined = true;
		}
		
		// A daemon timer thread fires at once and then every 1000 ms. Each tick hands updateUI to
		// the AWT event queue so the components are changed on that thread. Every open creates a
		// new timer, and closeView cancels it.
		uiTimer = new Timer(true);
		uiTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						updateUI();
					}
				});

			}

		}, 0, 1000);
	}

	private void updateUI() {
		DaemonContribution.State state = getDaemonState();

		// Only the action opposite to the current state is enabled; any state other than RUNNING,
		// ERROR included, enables Start.
		if (state == DaemonContribution.State.RUNNING) {
			enableDaemonButton.setEnabled(false);
			disableDaemonButton.setEnabled(true);
		} else {
			enableDaemonButton.setEnabled(true);
			disableDaemonButton.setEnabled(false);
		}

		String text = "";
		// A state outside these three cases leaves the label blank.
		switch (state) {
		case RUNNING:
			text = "FT Daemon running.";
			break;
		case STOPPED:
			text = "FT Daemon stopped.";
			break;
		case ERROR:
			text = "FT Daemon failed.";
			break;
		default:
			break;
		}

		daemonStatusLabel.setText(text);
	}

	@Override
	public void closeView() {
		// Depends on openView having created uiTimer first.
		uiTimer.cancel();
	}

	@Override
	public boolean isDefined() {
		// Always reports defined, so this node never blocks a program from running.
		return true;
	}

	@Override
	public void generateScript(ScriptWriter writer) {
		/*
		 * Initialize XMLRPC access
		 */
		writer.globalVariable(XMLRPC_VARIABLE, "rpc_factory(\"xmlrpc\", \"http://127.0.0.1:47405/RPC2\")");

		/*
		 * Common daemon setup
		 */
		writer.assign("sensor_address", "\"" + getNetFTIP() + "\"");
		// IP and baud go out as quoted script strings, while mass and vectors go out as numbers.
		// For example, offsets 0, 0 and 0.05 become "[0.0, 0.0, 0.05]".
		writer.assign("sensor_baud", "\"" + getBaud() + "\"");
		writer.assign("sensorMass", "" + getSensorMass());
		writer.assign("sensorOffset", "[" + getSensorOffsetX() + ", " +  getSensorOffsetY() + ", " +  getSensorOffsetZ() + "]");
		writer.assign("sensorCOG", "[" + getSensorCOGX() + ", " +  getSensorCOGY() + ", " +  getSensorCOGZ() + "]");
		
		
	}

	public String getNetFTIP() {
		return model.get(NET_FT_IP, DEFAULT_IP);
	}
	
	public String getBaud() {
		// Defaults to "115200" when no baud rate has been stored.
		return model.get("serialBaudRate", "115200");
	}
	
	private void setBaud(String ip, String baud) {
		// Changing the baud rate goes through the same path as the IP, so both values are stored
		// and resent to the daemon.
		setNetFTIP(ip, baud);
	}
	
	private void setNetFTIP(String ip, String baud) {
		// Values are stored before the daemon call, so the model keeps them even when the call
		// fails; the failure is only logged.
		model.set(NET_FT_IP, ip);
		model.set("serialBaudRate", baud);
		try {
			xmlRpcDaemonInterface.SetIPAddress(ip, baud);
		} catch (Exception e) {
			System.err.println("Could not set the FT address in the daemon process.");
			System.err.println(e.getMessage());
		}
	}

	private void applyDesiredDaemonStatus() {
		if (isDaemonEnabled()) {
			try {
				// Waits up to 5000 ms and then sends IP and baud. A timeout in the wait raises
				// nothing, so the send is still tried; any exception is logged along with the
				// daemon state.
				awaitDaemonRunning(5000);
				xmlRpcDaemonInterface.SetIPAddress(getNetFTIP(), getBaud());
			} catch (Exception e) {
				System.err.println("Could not start the F/T daemon.");
				System.err.println(e.toString());
				System.err.println(daemonService.getDaemon().getState());
			}
		} else {
			daemonService.getDaemon().stop();
		}
	}

	private void awaitDaemonRunning(long timeOutMilliSeconds) throws InterruptedException {
		// Start is requested first. The loop then polls every 100 ms until the daemon reports
		// RUNNING and answers over XML-RPC, or the time runs out; on timeout it returns without
		// signalling.
		daemonService.getDaemon().start();

		// Milliseconds become nanoseconds, so 5000 ms gives 5,000,000,000 ns. nanoTime measures
		// elapsed time independently of wall-clock changes.
		long endTime = System.nanoTime() + timeOutMilliSeconds * 1000l * 1000l;
		while (System.nanoTime() < endTime) {
			if (daemonService.getDaemon().getState() == DaemonContribution.State.RUNNING && xmlRpcDaemonInterface.isReachable()) {
				return;
			}
			Thread.sleep(100);
		}
	}

	private DaemonContribution.State getDaemonState() {
		return daemonService.getDaemon().getState();
	}

	private Boolean isDaemonEnabled() {
		// Defaults to true, so a new installation starts the daemon.
		return model.get(ENABLED_KEY, true);
	}

	private void setDaemonEnabled(Boolean enable) {
		model.set(ENABLED_KEY, enable.booleanValue());
	}

	/*
	 * Name of the script variable that holds the XML-RPC connection to the daemon.
	 */
	public String getXMLRPCVariable() {
		return XMLRPC_VARIABLE;
	}
}
