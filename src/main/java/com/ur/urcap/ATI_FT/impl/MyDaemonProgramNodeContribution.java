/*
 * Provides a robot program node where the user picks one of three sensor actions (enable, disable
 * or bias), stores that choice in the node's data model under the "running" key, and turns it into
 * URScript. The radio-button handlers write the choice through setRunning. openView, getTitle and
 * generateScript read it back through getRunning. The generated script and the definedness check
 * both rely on the installation node contribution. The controller's software version picks the
 * force/torque input command, and a properties resource picks the logo image.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Img;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

public class MyDaemonProgramNodeContribution implements ProgramNodeContribution {

	private final DataModel model;
	private final URCapAPI api;
	/**
	 * Read once from the controller software version; only ChooseExternalFTEnableCommand uses
	 * them.
	 */
	private final int major, minor;
	/**
	 * Filled from config.properties in the constructor; if loading throws IOException, imageType
	 * is set to "ATI".
	 */
	private Properties props;
	/**
	 * Model key shared by setRunning and getRunning; its stored values are "Enable", "Disable" or
	 * "Bias".
	 */
	private static final String RUNNING = "running";

	@Img(id ="logoImage" )
	private ImgComponent logoImage;
	@Input(id ="Enable")
    private InputRadioButton runningRadioEnable;
	@Input(id ="Disable")
    private InputRadioButton runningRadioDisable;
	@Input(id ="Bias")
    private InputRadioButton runningRadioBias; 
	
  
	/**
	 * Constant names match both the strings stored in the model and the radio-button ids.
	 */
	private enum command {
		Enable, Disable, Bias
	}

	public MyDaemonProgramNodeContribution(URCapAPI api, DataModel model) {
    	this.api = api;
        this.model = model;
        this.major = api.getSoftwareVersion().getMajorVersion();
        this.minor = api.getSoftwareVersion().getMinorVersion();
		
		props = new Properties();
		try (InputStream configFile = getClass().getResourceAsStream("/com/ur/urcap/ATI_FT/impl/config.properties")) { /* Load config.properties from the resources dir. */
        	props.load(configFile);
        } catch (IOException e) {
            e.printStackTrace();
			//fall back on default option.
			props.setProperty("imageType", "ATI");
        }
    }

    @Input(id ="Enable")
    public void onEnableInput(InputEvent event) {
        // The isSelected check means only the button that is now selected writes its command, so a
        // change that clears this button leaves the model untouched.
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE && runningRadioEnable.isSelected()) {
            setRunning(command.Enable);
        }
    }
	
    @Input(id ="Disable")
    public void onDisableInput(InputEvent event) {
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE && runningRadioDisable.isSelected()) {
			setRunning(command.Disable);
        }
    }
	
    @Input(id ="Bias")
    public void onBiasInput(InputEvent event) {
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE && runningRadioBias.isSelected()) {
			setRunning(command.Bias);
        }
	}

    private void setRunning(command newCommand) {
        switch (newCommand) {
        case Enable:
			model.set(RUNNING, "Enable");
            break;
        case Disable:
			model.set(RUNNING, "Disable");
            break;
        case Bias:
			model.set(RUNNING, "Bias");
            break;
        }		
    }
	
    private command getRunning() {
        // A missing key yields "Enable", so a new node starts enabled; any unrecognised stored
        // string also maps to Enable.
        String saved = model.get(RUNNING, "Enable");
		if (saved.equals("Enable"))
			return command.Enable;
		else if (saved.equals("Disable"))
			return command.Disable;
		else if (saved.equals("Bias"))
			return command.Bias;
		else
			return command.Enable; //should not happen, sane fallback
    }
	  
    public void openView() {
        // Restores the radio selection from the model each time the view opens, so the UI matches
        // the saved choice.
        switch (getRunning()) {
        case Enable:
            runningRadioEnable.setSelected();
            break;
        case Disable:
            runningRadioDisable.setSelected();
            break;
        case Bias:
            runningRadioBias.setSelected();
            break;
        }
        // An imageType of "ATI", in any letter case, shows icon.png; any other value shows
        // icon2.png.
        try {
            /* Load the logo image from the resources dir. */
			if (props.getProperty("imageType").equalsIgnoreCase("ATI"))
            	logoImage.setImage(ImageIO.read(getClass().getResource("/com/ur/urcap/ATI_FT/impl/icon.png")));
			else
            	logoImage.setImage(ImageIO.read(getClass().getResource("/com/ur/urcap/ATI_FT/impl/icon2.png")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeView() {
    } 

	public boolean isDefined() {
        // Definedness comes entirely from the installation node, so this node has no settings of
        // its own that can leave it undefined.
        return getInstallation().isDefined();
    }

  	public String getTitle() {
		String title = "FT Sensor";
        // The suffix is added only when defined, e.g. a stored "Disable" gives "FT Sensor:
        // Disabled", while an undefined node shows just "FT Sensor".
        if (isDefined()) {
            switch (getRunning()) {
            case Enable:
				title += ": Enabled";
                break;
            case Disable:
				title += ": Disabled";
                break;
            case Bias:
				title += ": Bias";
                break;
            }
        }
        return title;
    }	
	
	public void generateScript(ScriptWriter writer) { 
		String external_sensor_cmd = ChooseExternalFTEnableCommand();
		
		// Assign the sensor address
		writer.assign("sensor_address", getInstallation().getXMLRPCVariable() + ".set_sensor_address(sensor_address, sensor_baud)");

		writer.appendLine("if (sensor_address == \"\") :");
		writer.appendLine("popup(\"Sensor not reachable. Check tool communication and tool power.\", title = \"Sensor Disconnected\", error = True, blocking = True)");
		writer.appendLine("end");

        switch (getRunning()) {
        case Enable:
			// Streaming starts only if it is not already running, then the script polls every 0.1
			// s until it runs and waits 0.5 s more before clearing the communication-error
			// override and enabling the external sensor input.
			writer.appendLine("if (not " + getInstallation().getXMLRPCVariable() + ".is_running()):");
			writer.appendLine(getInstallation().getXMLRPCVariable() + ".start_streaming()");
			writer.appendLine("end");
			writer.appendLine("while (not " + getInstallation().getXMLRPCVariable() + ".is_running()):");
			writer.appendLine("sleep(0.1)");
			writer.appendLine("end");
			writer.appendLine("sleep(0.5)");
			writer.appendLine(getInstallation().getXMLRPCVariable() + ".override_communication_error_stop(False)");
			writer.appendLine(external_sensor_cmd+"(True, sensor_mass = sensorMass, sensor_measuring_offset = sensorOffset, sensor_cog = sensorCOG)");
            break;
        case Disable:
			// Disable reverses that order: the sensor input is switched off before streaming
			// stops.
			writer.appendLine(external_sensor_cmd+"(False, sensor_mass = sensorMass, sensor_measuring_offset = sensorOffset, sensor_cog = sensorCOG)");
			writer.appendLine("if (" + getInstallation().getXMLRPCVariable() + ".is_running()):");
			writer.appendLine(getInstallation().getXMLRPCVariable() + ".stop_streaming()");
			writer.appendLine("end");
            break;
        case Bias:
			writer.appendLine(getInstallation().getXMLRPCVariable() + ".bias_sensor()");
            break;
        }
    }

	private String ChooseExternalFTEnableCommand() {
		//choose the command by software version: 3.14+ and 5.9+ use ft_rtde_input_enable,
		//older versions use enable_external_ft_sensor.
		if (major == 3 && minor >= 14 || major == 5 && minor >= 9) {
			return "ft_rtde_input_enable";
		}
		else {
			return "enable_external_ft_sensor";
		}
	}

	private MyDaemonInstallationNodeContribution getInstallation() {
        // Looks up the installation node by class on every call, and generateScript calls it
        // repeatedly.
        return (MyDaemonInstallationNodeContribution) api.getInstallationNode(MyDaemonInstallationNodeContribution.class);
    }


}
