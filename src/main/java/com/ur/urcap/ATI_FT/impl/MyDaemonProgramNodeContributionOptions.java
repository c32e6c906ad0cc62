package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Img;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

public class MyDaemonProgramNodeContributionOptions implements ProgramNodeContribution {
	private final DataModel model;
	private final URCapAPI api;


	/*** GUI items ***/
	private Properties props;
	@Img(id = "logoImage")
	private ImgComponent logoImage;
	@Select(id = "LoggingLevel")
	private SelectDropDownList loggingLevel;
	@Select(id = "Filter")
	private SelectDropDownList filter;
	@Input(id = "Status")
	private InputTextField Status;
	@Input(id = "NetFTStatusBits")
	private InputRadioButton NetFTStatusBits;
	@Input(id = "AxiaStatusBits")
	private InputRadioButton AxiaStatusBits;
	@Div(id = "divStatusNetFT")
	private DivComponent divStatusNetFT;
	@Div(id = "divStatusAxia")
	private DivComponent divStatusAxia;
	@Input(id = "StatusBit_31")
	private InputCheckBox StatusBit_31;
	@Input(id = "StatusBit_16NetFT")
	private InputCheckBox StatusBit_16NetFT;
	@Input(id = "StatusBit_17NetFT")
	private InputCheckBox StatusBit_17NetFT;
	// Axia80 bits
	@Input(id = "StatusBit_16Axia")
	private InputCheckBox StatusBit_16Axia;
	@Input(id = "StatusBit_27Axia")
	private InputCheckBox StatusBit_27Axia;
	@Input(id = "StatusBit_3Axia")
	private InputCheckBox StatusBit_3Axia;
	@Input(id = "RDTRate")
	private InputTextField RDTRate;

	public MyDaemonProgramNodeContributionOptions(URCapAPI api, DataModel model) {
		this.api = api;
		this.model = model;
		
		//use a config file to choose the header image
		// get our config file
		props = new Properties();
		try (InputStream configFile =
		    this.getClass().getResourceAsStream("/com/ur/urcap/ATI_FT/impl/config.properties")) {
			props.load(configFile); // load the config file
		} catch (IOException e) {
			e.printStackTrace();
			// If the config cannot be read, the ATI logo is used.
			props.setProperty("imageType", "ATI");// default config
		}


	}
	
	/*** Check to make sure status is in hex format ***/
	private boolean checkFormat(String status){
		String hex_chars = "0123456789abcdef";
		long statusBit =-1;
		
		// The status must be exactly eight hex digits. A value like "1234567" is rejected before
		// it is parsed.
		if(status.length() != 8) return false;
		
		try{ 	
			statusBit = Long.parseLong(status, 16);   
		}catch(Exception ex){ 	
			System.out.println(ex.getStackTrace()); 
		}
		
		// Only zero or a value above 0x80000000 passes, so bit 31 must be set together with at
		// least one other bit. "80010000" passes, while "00010000" and "80000000" fail. A parse
		// failure leaves -1 here, which this check also rejects.
		if((statusBit!=0) && (statusBit<=2147483648L)) return false;
		
		for(int i=0; i<status.length();i++){
			if(!hex_chars.contains(""+status.toLowerCase().charAt(i)))
				return false;
		}
		return true;
	}
	
	/*** Checks for allowable bits status bits to be checked ***/
	private boolean maskableStatus(String status){
		
		// For the Axia80, any combination of bits 31, 30, 27, 16 and 3 is allowed. "80010000"
		// passes, but "80020000" fails because bit 17 is outside the mask 0xC8010008. For the
		// NetFT, only the four exact strings below are accepted.
		if(AxiaStatusBits.isSelected()){
			// 0xC8010008- 31,30,27,16 and 3 are the only bits that can be selected on the axia80
			if((Long.parseLong(status, 16) & ~Long.parseLong("c8010008",16)) == 0) return true;  // the ~ inverts the bits, setting them all to one except the ones we can select
			else return false;     
		}
		else if(!status.equalsIgnoreCase("00000000") && 
				!status.equalsIgnoreCase("80010000") && 
				!status.equalsIgnoreCase("80020000") && 
				!status.equalsIgnoreCase("80030000") ) return false;

		return true;
	}

	/*** User chooses a different logging level ***/
	@Select(id = "LoggingLevel")
	public void onLoggingLevelChange(SelectEvent event) {
		// The count is 4 only after openView has added the four levels. The index 0..3 is stored
		// directly as the level.
		if (event.getEvent() == SelectEvent.EventType.ON_SELECT && loggingLevel.getItemCount() == 4) 
			setLoggingLevel(loggingLevel.getSelectedIndex());
	}
	
	/*** User chooses a filter ***/
	@Select(id = "Filter")
	public void onFilterChange(SelectEvent event) {
		// The item count shows which list is loaded: 10 means the blank entry plus nine Axia80
		// filters. The one-item "Please Select a Sensor" placeholder matches neither count, so
		// nothing is stored for it.
		if (event.getEvent() == SelectEvent.EventType.ON_SELECT && 
			filter.getItemCount() == 10) // If we're using the axia80, the item count is 10.  Netft it's 14
				setAxiaFilterIndex(filter.getSelectedIndex());
		
		else if (event.getEvent() == SelectEvent.EventType.ON_SELECT && 
			filter.getItemCount() == 14)
				setNetFTFilterIndex(filter.getSelectedIndex());
	}
	
	/*** User chooses the Axia80 sensor with status bits ***/
	@Input(id = "AxiaStatusBits")
	public void onAxiaStatusBitsChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE){
			
			if(AxiaStatusBits.isSelected()){ //AXIA Selected
				// Records that a sensor was chosen, so openView restores that sensor instead of
				// the placeholder.
				if(!getIsRadioButtonSelected()) setIsRadioButtonSelected(true);
				setIsAxiaSelected(true);
				loadFilterDropdown(true);
				filter.selectItemAtIndex(getAxiaFilterIndex()); // Select the previous filter that we chose before switching sensors
				//Show status bits for Axia
				divStatusAxia.setVisible(true);
				Status.setText(getAxiaStatus());
				
				// Grab the bits from the status we just set and set the check box for status bits
				long status = Long.parseLong(getAxiaStatus(), 16);
			
				if(((status>>3) & 1L) == 1) StatusBit_3Axia.setSelected(true); //Bit 3 for the 'Force Compensation Collision' bit in the Axia80
				else StatusBit_3Axia.setSelected(false);
				if(((status>>16) & 1L) == 1) StatusBit_16Axia.setSelected(true); // '1' is the only one that matters in Axia (bits 17-24)
				else StatusBit_16Axia.setSelected(false);
				if(((status>>27) & 1L) == 1) StatusBit_27Axia.setSelected(true); // OUT of RANGE
				else StatusBit_27Axia.setSelected(false);
				if(((status>>30) & 1L) == 1) StatusBit_27Axia.setSelected(true); // RESERVED BIT
				// logic for drawing the com checkbox
				long axiabusy = 2147483656L; // when the Axia80 is just busy 0x80000008
				if(((status>>31) & 1L) == 1 && status != axiabusy) StatusBit_31.setSelected(true); 
				else StatusBit_31.setSelected(false);
			}
			else{
				divStatusAxia.setVisible(false);
				// When this radio button is deselected, the current text is saved as the Axia80
				// status before the other sensor's value replaces it.
				setAxiaStatus(Status.getText());
			}
		}
	}
	
	
	/*** User selected the NetFT ***/
	@Input(id = "NetFTStatusBits")
	public void onNetFTStatusBitsChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE){
			
			if(NetFTStatusBits.isSelected()){ // NETFT Selected
				if(!getIsRadioButtonSelected()) setIsRadioButtonSelected(true);
				setIsAxiaSelected(false);
				loadFilterDropdown(false);
				filter.selectItemAtIndex(getNetFTFilterIndex()); // Select the previous filter that we chose before switching sensors
				
				//Show status bits for NetFT
				divStatusNetFT.setVisible(true);
				Status.setText(getNetFTStatus());
				
				// Grab the bits from the status we just set and set the check box for status bits
				long status = Long.parseLong(getNetFTStatus(), 16);
				
				if(((status>>16) & 1L) == 1) StatusBit_16NetFT.setSelected(true);
				else StatusBit_16NetFT.setSelected(false);
				if(((status>>17) & 1L) == 1) StatusBit_17NetFT.setSelected(true);
				else StatusBit_17NetFT.setSelected(false);
				if(((status>>31) & 1L) == 1) StatusBit_31.setSelected(true);
				else StatusBit_31.setSelected(false);
			}
			else{
				divStatusNetFT.setVisible(false);
				setNetFTStatus(Status.getText());
			}
		}
	}
	
	
	/*** Only accepts a typed status in hex format with allowed bits ***/
	@Input(id = "Status")
	public void onStatusChange(InputEvent event) {
		
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE){
			// Make sure its either netFT or Axia with status bits selected
			if( checkFormat(Status.getText()) && maskableStatus(Status.getText())){
				if( NetFTStatusBits.isSelected()){
					setNetFTStatus(Status.getText());

					long status = Long.parseLong(getNetFTStatus(), 16);
					
					if(((status>>16) & 1L) == 1L) StatusBit_16NetFT.setSelected(true);
					else StatusBit_16NetFT.setSelected(false);
					if(((status>>17) & 1L) == 1L) StatusBit_17NetFT.setSelected(true);
					else StatusBit_17NetFT.setSelected(false);
					if(((status>>31) & 1L) == 1L) StatusBit_31.setSelected(true);
					else StatusBit_31.setSelected(false);
					}
				if(AxiaStatusBits.isSelected()){
					setAxiaStatus(Status.getText());
					long status = Long.parseLong(getAxiaStatus(), 16);
					
					if(((status>>3) & 1L) == 1) StatusBit_3Axia.setSelected(true); //Bit 3 
					else StatusBit_3Axia.setSelected(false);
					if(((status>>16) & 1L) == 1) StatusBit_16Axia.setSelected(true); // '1' is the only one that matters in Axia (bits 17-24)
					else StatusBit_16Axia.setSelected(false);
					if(((status>>27) & 1L) == 1) StatusBit_27Axia.setSelected(true); // OUT of RANGE
					else StatusBit_27Axia.setSelected(false);
					if(((status>>30) & 1L) == 1) StatusBit_27Axia.setSelected(true); // RESERVED BIT
					// logic for drawing the com checkbox
					long axiabusy = 2147483656L;
					if(((status>>31) & 1L) == 1 && axiabusy != status) StatusBit_31.setSelected(true);
					else StatusBit_31.setSelected(false);
				}
			}
			else{ // off limits - keep the status as it was before invalid value was punched
				// An invalid entry is replaced with the last stored status of the current sensor,
				// so the stored value never holds rejected text.
				if(getIsAxiaSelected()) Status.setText(getAxiaStatus());// Revert back to old value defined then
    			else Status.setText(getNetFTStatus());
			}
		}		
	}
	
	
	@Input(id = "StatusBit_31")
	public void onStatusBit31Change(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE)
			statusBitChange(31,StatusBit_31.isSelected());
	}
	
	// For Axia3 bit
	@Input(id = "StatusBit_3Axia")
	public void onStatusBit3AxiaChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE)
			statusBitChange(3,StatusBit_3Axia.isSelected());
	}
	

	@Input(id = "StatusBit_17NetFT")
	public void onStatusBit17NetFTChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE)
			statusBitChange(17,StatusBit_17NetFT.isSelected());
	}
	
	// Both NetFT and Axia have 16 bit
	@Input(id = "StatusBit_16NetFT")
	public void onStatusBit16NetFTChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE)
			statusBitChange(16,StatusBit_16NetFT.isSelected());
	}
	
	// Axia 27 bit
	@Input(id = "StatusBit_27Axia")
	public void onStatusBit27AxiaChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE){
			// One checkbox drives both bit 27 and bit 30, so they are always set or cleared
			// together.
			statusBitChange(27,StatusBit_27Axia.isSelected());
			statusBitChange(30,StatusBit_27Axia.isSelected());
		}
	}
	// Axia Bit 16
	@Input(id = "StatusBit_16Axia")
	public void onStatusBit16AxiaChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE)
			statusBitChange(16,StatusBit_16Axia.isSelected());
	}
	
	
	/*** Changes the hex value of the status according to which bit has been changed ***/
	private void statusBitChange(int bitPos, boolean checked){
		long status;

		// Bits are applied to the stored status of the current sensor, not to the text field.
		if(getIsAxiaSelected()) 
			status = Long.parseLong(getAxiaStatus(),16);
		else
			 status = Long.parseLong(getNetFTStatus(),16);
		
		// Shift the bit to the appropriate position and set or clear it in the status
		long bit = (1L << bitPos);
		if( checked){
			status |= bit;
		}
		else{
			// XOR with all ones inverts the mask to clear one bit. For bit 3 it becomes ...FFF7.
			bit ^= 0xFFFFFFFFFFFFFFFFL;
			status &= bit;
			}
    	String newStatus = Long.toHexString(status);
    	
    	// Keeps only the last eight hex digits when the string is longer.
    	if(newStatus.length()>8) newStatus = newStatus.substring(8);
    	// Left-pads with zeros, so 8 becomes "00000008".
    	newStatus = String.format("%1$8s", newStatus).replace(' ', '0'); // add zeros to string so it will always be 8 long
	    	
        if(getIsAxiaSelected()){
        	setAxiaStatus(newStatus);
    		Status.setText(newStatus);
    		if(((status>>3) & 1L) == 0){
    			// Checking the out-of-range bits also checks the collision-bit (bit 3) checkbox
    			// when bit 3 is clear.
    			if((bitPos==27 || bitPos==30) && (checked==true)) StatusBit_3Axia.setSelected(true);// changed bit was an OUT of RANGE and it was flipped to TRUE
    		}
    		// Unchecking bit 3 while bit 27 is set puts the bit 3 checkbox back on.
    		if(((status>>27) & 1L) == 1 && bitPos == 3 && !checked) StatusBit_3Axia.setSelected(true);// changed bit was the collision bit and it was flipped to FALSE
    		long axiabusy = 2147483656L;
            // Exactly 0x80000000 or 0x80000008 clears the com checkbox. Any other value except 0
            // and 8 checks it.
            if((2147483648L == status)||(axiabusy== status)) StatusBit_31.setSelected(false); // clear the com status
    		if(status != 0 && status != 8 && status != 2147483648L && status != axiabusy) StatusBit_31.setSelected(true);
        }
        else{
	        setNetFTStatus(newStatus);
	        Status.setText(newStatus);
     
	        // The NetFT has no busy value, so only exactly 0x80000000 clears the com checkbox
	        // here.
	        if(2147483648L== status) {StatusBit_31.setSelected(false); }// clear the com status
	        if(status != 0 && status != 8 && status != 2147483648L) StatusBit_31.setSelected(true);
        }
	}
	
	
	/*** User has changed the RDTRate ***/
	@Input(id = "RDTRate")
	public void onRDTRateChange(InputEvent event) {
		if( event.getEventType() == InputEvent.EventType.ON_CHANGE)
			try{
				// Non-integer text is ignored and the stored rate stays as it was.
				setRDTRate(Integer.parseInt(RDTRate.getText()));
			}catch ( NumberFormatException nfe ){
				//do nothing
			}
	}
	
	// ******************************* Set Methods ************************* //
	public void setLoggingLevel(int level){
		model.set("LOGGING_LEVEL", level);
		
	}
	
	public int getLoggingLevel(){
		// The default 3 matches "Info" at index 3 of the logging list.
		return model.get("LOGGING_LEVEL", 3); // 3 is the highest (Info) level
	}
	
	// default (initial) status for NETFT
	public void setNetFTStatus(String status){
		model.set("NETFT_STATUS", status);
		
	}
	
	public String getNetFTStatus(){
		return model.get("NETFT_STATUS", "00000000"); 
	}
	
	
	// default (initial) status for Axia80
	public void setAxiaStatus(String status){
		model.set("AXIA_STATUS", status);
	}
	
	public String getAxiaStatus(){
		// The Axia80 default has only bit 3 set.
		return model.get("AXIA_STATUS", "00000008"); //0x00000008
	}
	
	public void setRDTRate(int rate){
		model.set("RDT_RATE", rate);
		
	}
	
	public int getRDTRate(){
		return model.get("RDT_RATE", 500); // Default rate
	}
	
	public int getNetFTFilterIndex() {
		// -1 means no filter has been chosen yet for this sensor.
		return model.get("NETFT_FILTER_IDX", -1);
	}

	public void setNetFTFilterIndex(int netFTFilterIndex) {
		model.set("NETFT_FILTER_IDX", netFTFilterIndex);
	}
	
	public int getAxiaFilterIndex() {
		return model.get("AXIA_FILTER_IDX", -1);
	}

	public void setAxiaFilterIndex(int axiaFilterIndex) {
		model.set("AXIA_FILTER_IDX", axiaFilterIndex);
	}
	
	public boolean getIsRadioButtonSelected(){
		return model.get("RADIO_SELECTED", false);
	}
	
	public void setIsRadioButtonSelected(boolean radioButtonSelected){
		model.set("RADIO_SELECTED", radioButtonSelected);
	}
	
	// Axia80 is the default sensor
	public boolean getIsAxiaSelected(){
		// Until a radio button has been used, the Axia80 status is the one that is read and
		// written.
		return model.get("AXIA_SELECTED", true);
	}
	
	public void setIsAxiaSelected(boolean isSelected){
		model.set("AXIA_SELECTED", isSelected);
	}
	
	// Load the filters depending on the sensor the user selected
	private void loadFilterDropdown(Boolean isAxia){
		
		// If the right list is already loaded, it returns early so the current selection is kept.
		if((isAxia && filter.getItemCount()==10) || (!isAxia && filter.getItemCount()==IIR_FILTER.values().length+1))
			return;
		else if(!isAxia && filter.getItemCount()==IIR_FILTER.values().length+1) // This is for when we want the NetFT filters to show up instead of axia
			setNetFTFilterIndex(filter.getSelectedIndex());
		else if(isAxia && filter.getItemCount()==10) // Vice versa
			setAxiaFilterIndex(filter.getSelectedIndex());
		
		filter.removeAllItems();
		// The blank entry at index 0 shifts every filter by one. generateScript subtracts that
		// offset for the Axia80 list.
		filter.addItem("");
		if(!isAxia){ // If we are dealing with the NETFT filters
			for(IIR_FILTER fil:IIR_FILTER.values()) {
				filter.addItem(fil);
			}
			filter.selectItemAtIndex(getNetFTFilterIndex());
		}
		else{
			filter.addItem("None");
			filter.addItem("117 Hz");
			filter.addItem("45.5 Hz");
			filter.addItem("21.2 Hz");
			filter.addItem("10.2 Hz");
			filter.addItem("4.98 Hz");
			filter.addItem("2.54 Hz");
			filter.addItem("1.17 Hz");
			filter.addItem("0.683 Hz");
			filter.selectItemAtIndex(getAxiaFilterIndex());
		}
	}

	public void openView() {
		
		// The guard stops items being added again each time the view is reopened.
		if(loggingLevel.getItemCount()<4){ // Load data is done here in whatever order you add it
			loggingLevel.addItem("None");
			loggingLevel.addItem("Error");
			loggingLevel.addItem("Warning");
			loggingLevel.addItem("Info");
		}
		
      	//Get image for header
        try{
        	// The config's imageType chooses the logo: "ATI" selects icon.png, and any other value
        	// selects icon2.png.
        	if(props.getProperty("imageType").equalsIgnoreCase("ATI"))
        		logoImage.setImage(ImageIO.read(this.getClass().getResource("/com/ur/urcap/ATI_FT/impl/icon.png")));
        	else
        		logoImage.setImage(ImageIO.read(this.getClass().getResource("/com/ur/urcap/ATI_FT/impl/icon2.png")));

        }catch(IOException e){
        	e.printStackTrace();
        }
		
		loggingLevel.selectItemAtIndex(getLoggingLevel());       
		RDTRate.setText(String.valueOf(getRDTRate()));
		
		if(getIsRadioButtonSelected()){
			if(!getIsAxiaSelected()){
				NetFTStatusBits.setSelected();
			
				loadFilterDropdown(false);
				
				divStatusNetFT.setVisible(true);
				divStatusAxia.setVisible(false);	
			}
			else{
				AxiaStatusBits.setSelected();

				loadFilterDropdown(true);
				
				divStatusNetFT.setVisible(false);
				divStatusAxia.setVisible(true);	
			}
		}
		else{ //no sensor selected yet - hide the status bits
			// The placeholder gives an item count of 1, which onFilterChange ignores.
			filter.removeAllItems();
			filter.addItem("Please Select a Sensor");
			divStatusAxia.setVisible(false);
			divStatusNetFT.setVisible(false);
		}
	}

	public void closeView() {
	}

	public boolean isDefined() {
		// This node counts as defined exactly when the installation node does.
		return this.getInstallation().isDefined();
	}

	public String getTitle() {
		return "FT Sensor: Options";
	}

	public void generateScript(ScriptWriter writer) {
		// The logging level and RDT rate are always written first, whichever sensor is selected.
		writer.appendLine(getInstallation().getXMLRPCVariable()+".set_logging_level("+getLoggingLevel()+")");
		writer.appendLine(getInstallation().getXMLRPCVariable()+".set_rdtrate("+getRDTRate()+")");
		
		if(getIsAxiaSelected()){
			writer.appendLine(getInstallation().getXMLRPCVariable()+".set_acceptable_status(\""+getAxiaStatus()+"\")");
			// Dropdown index 1 ("None") becomes filter 0. The blank entry (0) or an unset index
			// (-1) goes negative and no set_filter line is written.
			int axiaFilter = getAxiaFilterIndex()-1;
			if (axiaFilter < 0) return;
			
			writer.appendLine(getInstallation().getXMLRPCVariable()+".set_filter("+axiaFilter+")");
		}
		else{
			writer.appendLine(getInstallation().getXMLRPCVariable()+".set_acceptable_status(\""+getNetFTStatus()+"\")");
			// Index 0 (the blank entry) or -1 (unset) writes no filter line.
			if(getNetFTFilterIndex()<=0) return;
			// The stored index counts the blank entry, so it maps to IIR_FILTER value index-1 without
			// the dropdown, which is empty until the view opens.
			// The script receives the filter's idx(), not its position in the dropdown.
			writer.appendLine(getInstallation().getXMLRPCVariable()+".set_filter("+IIR_FILTER.values()[getNetFTFilterIndex()-1].idx()+")");
		}
	}
	
	private MyDaemonInstallationNodeContribution getInstallation() {
		return (MyDaemonInstallationNodeContribution) api.getInstallationNode(MyDaemonInstallationNodeContribution.class);
	}
}
