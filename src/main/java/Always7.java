/*
 * Drives the MIDlet's screens, settings and activation. The constructor builds the option list and
 * info form, loads stored settings, then builds the setting form from them. startApp shows either
 * an activation form or the splash menu, depending on LicenseStore.checkLicense. The commandAction
 * methods route the commands: Start hands the current settings to a new WebCamCanvas, Setting and
 * Set edit and persist them, and Activate checks the typed code. Settings live in a five-record
 * store named MySetting, which is read once at construction and rewritten whole on each Set, while
 * logMessage collects debug text that showLog displays.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Always7 extends MIDlet implements CommandListener, ItemCommandListener {

	private WebCamCanvas viewer;
	private Command selectCommand;
	private List optionList;
	/**
	 * Set in the constructor and shared statically so the static helpers showLog and deleteSetting
	 * can switch screens.
	 */
	public static Display display;
	private static Form infoForm; //for debug
	/**
	 * Each logMessage call appends one line, and nothing in this class clears it, so showLog shows
	 * every line logged so far.
	 */
	private static StringBuffer logBuffer = new StringBuffer(); //for debug
	private SplashCanvas menuScreen;
	
	/* Default Setting */
	private String host = "203.0.113.10";
	/**
	 * These defaults stay in effect unless readSetting finds exactly five records in MySetting.
	 */
	private int directPort = 3333;
	private int httpPort = 81;
	private long updateDelay = 500;
	/**
	 * Passed to the viewer as its drop ratio; the setting field holds at most two characters.
	 */
	private int diffRatio = 10; //percent
	/* End Default Setting */
	
	//Commands
	private Command activateCommand = new Command("Activate", Command.ITEM, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private Command linkCommand = new Command("Link", Command.ITEM, 2);
	private Command setCommand = new Command("Set", Command.BACK, 2);
	private Command okCommand = new Command("Ok", Command.OK, 3);
	
	//Setting Form
	private Form settingForm;
	private TextField hostField, directPortField, httpPortField, updateDelayField, diffRatioField;
	
	//Activation Form
	private Form activationForm;
	private TextField activationField;
	/**
	 * Result of LicenseStore.checkLicense: OK and TRIAL skip activation, and any other value is
	 * shown on the activation form and passed to LicenseStore.toDigits.
	 */
	private static String pid;
	public static LicenseStore licenseManager = null;
		
	/**
	 * Builds the list, info and setting forms. An exception stops construction at that step and is
	 * only recorded through logMessage, so the later screens stay unbuilt.
	 */
	public Always7() {
		
		try { 
			Image start_icon = Image.createImage("/icons/command.png");
			Image setting_icon = Image.createImage("/icons/setting.png");
			Image about_icon = Image.createImage("/icons/about.png");
			
			selectCommand = new Command("Select", Command.ITEM, 1);
			optionList = new List("OPTIONS", Choice.IMPLICIT);
			optionList.append("Start", start_icon);
			optionList.append("Setting", setting_icon);
			optionList.append("About", about_icon);
			
			// On an IMPLICIT list, choosing an entry fires selectCommand, and commandAction reads
			// the entry from getSelectedIndex.
			optionList.setSelectCommand(selectCommand);
			optionList.setCommandListener(this);
			optionList.addCommand(selectCommand);
			optionList.addCommand(exitCommand);	
			
			//infoForm for display message and debug
			infoForm = new Form("INFO");
			// infoForm and display are set before the settings are read because readSetting's error
			// path shows infoForm on display.
			infoForm.addCommand(okCommand);
			infoForm.setCommandListener(this);
			display = Display.getDisplay(this);
			
			//Load Setting
			readSetting();
			
			//Build settingForm
			settingForm = new Form("WebCam Setting -");
			hostField = new TextField("Host Name Or IP : ", host, 25, TextField.ANY);
			// The max sizes cap input: ports and delay at four characters, so 8080 fits but 10000
			// does not, and the ratio at two.
			directPortField = new TextField("Direct Conn Port: ", "" + directPort, 4, TextField.NUMERIC);
			httpPortField = new TextField("HTTP   Conn Port: ", "" + httpPort, 4, TextField.NUMERIC);
			updateDelayField = new TextField("UpdateDelay (ms): ", "" + updateDelay, 4, TextField.NUMERIC);
			diffRatioField = new TextField("DropDiffRatio(%): ", "" + diffRatio, 2, TextField.NUMERIC);
			settingForm.append(hostField);
			settingForm.append(directPortField);
			settingForm.append(httpPortField);
			settingForm.append(updateDelayField);
			settingForm.append(diffRatioField);
			settingForm.addCommand(setCommand);
			settingForm.setCommandListener(this);
		} catch (Exception e) {
            logMessage("ERROR: " + e.toString());
        }
	}	

	/**
	 * Method of midlet.startApp
	 */
	public void startApp() {	
		// Created before the license check so that both the direct path and a later successful
		// activation can show it.
		menuScreen = new SplashCanvas(display, optionList);
		
		//==========Activation Process=========
		//checkLicense
		pid = LicenseStore.checkLicense(true);
		// Unless pid is OK or TRIAL, the activation form replaces the menu, and the menu appears
		// only after a matching code is entered.
		if (pid != "OK" && pid != "TRIAL") {
			activationForm = new Form("Activation");
			// NUMERIC with max size 8, matching the eight-character check in the Activate handler.
			activationField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
			activationForm.append(activationField);
			activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
			activationForm.append("Like this product? Buy the activation code from http://www.vendor.example/ and we'll " +
					"also send you the WebCam Server and Client package so that you " + 
					"can setup your own webcam server and view your own webcam video " +
					"either from PC via http applet or view it from your mobile phone.");
			
			activationForm.addCommand(activateCommand);
			activationForm.addCommand(exitCommand);
			activationForm.setCommandListener(this);
			display.setCurrent(activationForm);
		} else {
			//=====End of Activation Process=======
		
			display.setCurrent(menuScreen);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) { 
		display = null;
		System.gc();
	}
	
	/**
	 * Handles the About screen's hyperlink: linkCommand asks the platform to open the web address,
	 * ignores any failure, then ends the MIDlet.
	 */
	public void commandAction(Command c, Item item) {
	
		if (c == linkCommand) {
			try {
				platformRequest("http://www.vendor.example");
			} catch (Exception e) {
			}
			// Exits unconditionally, whatever platformRequest returned about needing the MIDlet to
			// close first.
			destroyApp(true);
			notifyDestroyed();
		} else if (c == linkCommand) {
			try {
				LicenseStore.resetTrial();
				platformRequest(null);
			} catch (Exception e) {
			}
			destroyApp(true);
			notifyDestroyed();
		}	
	}
	
	public void commandAction(Command command, Displayable displayable){
     
		if (command == selectCommand) {
			// Dispatch matches the entry's label, so these strings must stay equal to the ones
			// appended in the constructor.
			String selection = optionList.getString(optionList.getSelectedIndex());
			
			if ("Start".equals(selection)) {
				// A new canvas is made on each Start with the current setting values, so edits
				// from Setting apply from the next Start; menuScreen supplies the screen size.
				viewer = new WebCamCanvas(optionList, 
						host, directPort, httpPort, updateDelay, diffRatio, //Setting
						menuScreen.width, menuScreen.height);
				display.setCurrent(viewer);
			} else if ("Setting".equals(selection)) {
				display.setCurrent(settingForm);
			} else if ("About".equals(selection)) {
				
				//=================================
				Form aboutForm = new Form("About");
				StringItem aboutItem; 
				
				aboutItem = new StringItem(null, "WebCam v1.0\n");
				aboutItem.setLayout(Item.LAYOUT_CENTER);
				aboutForm.append(aboutItem);
				aboutForm.append(new StringItem(null, "Nov 15, 2009\n"));
				aboutForm.append(SplashCanvas.logo);

				StringItem atLink = new StringItem(null, "\nhttp://www.vendor.example\n", StringItem.HYPERLINK);
				atLink.setItemCommandListener(this);
				atLink.setDefaultCommand(linkCommand);
				aboutForm.append(atLink);

				aboutForm.append(new StringItem(null, "=================\n"));
				aboutForm.append(new StringItem(null, "Please check HostName (or IP)" + 
				", DirectPort, or HTTPPort in the setting menu. Press 5 key go back " +
				"to previous page. Press # key to debug."));
				
				aboutForm.addCommand(backCommand);
				aboutForm.setCommandListener(this);
				display.setCurrent(aboutForm);
				//=================================
			}
		} else if (command == okCommand) {
			display.setCurrent(optionList);
		} else if (command == backCommand) {
			display.setCurrent(optionList);
		} else if (command == setCommand) {
			// An empty or non-numeric field changes and saves nothing: an alert shows over the form.
			try {
				// Numbers are parsed into locals first, so a failure leaves every field unchanged.
				// diffRatio, parsed last, can go straight into its field because nothing can fail
				// after it. For example, a delay of 5x fails at parseLong and nothing is saved.
				int newDirectPort = Integer.parseInt(directPortField.getString());
				int newHttpPort = Integer.parseInt(httpPortField.getString());
				long newUpdateDelay = Long.parseLong(updateDelayField.getString());
				diffRatio = Integer.parseInt(diffRatioField.getString());
				host = hostField.getString();
				directPort = newDirectPort;
				httpPort = newHttpPort;
				updateDelay = newUpdateDelay;
			} catch (NumberFormatException e) {
				Alert a = new Alert("WebCam Setting", "Ports, UpdateDelay and DropDiffRatio should be numbers", null, AlertType.ERROR);
				a.setTimeout(3000);
				// A timed alert returns to the screen that was current before it, the setting
				// form, after three seconds.
				display.setCurrent(a);
				return;
			}
			
			//Write into rms
			saveSetting();
			display.setCurrent(optionList);
		} else if (command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (command == activateCommand) {
			
			// size counts characters, so fewer than eight digits is rejected before any
			// comparison; the field's max size keeps longer input out.
			if (activationField.size() != 8) {
				Alert a = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
				a.setTimeout(3000);
				display.setCurrent(a);
				return;
			} 
			
			String code = activationField.getString();
			boolean flag = false;
			String key;
			
			// The expected code is LicenseStore.toDigits(pid), compared as text; only on a match
			// is the license stored and the menu shown.
			key = LicenseStore.toDigits(pid);
			if (code.equals(key)) {
				LicenseStore.saveLicense(pid, key, 5);
				flag = true;
			}
			
			if (flag) {
				display.setCurrent(menuScreen);
			} else {
				Alert a = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
				a.setTimeout(2000);
				// After two seconds the alert returns to the activation form, so another code can
				// be tried.
				display.setCurrent(a);
			}
		}
		
	}
	
	//=========Debug========================
	/*for debug only */
	public static void logMessage(String s) {
		logBuffer.append(s + "\n");     
	}
	
	/*for debug only */
	public static void showLog() {
		infoForm.deleteAll();
		infoForm.append(logBuffer.toString());
		display.setCurrent(infoForm);
	}
	
	/**
	 *  Delete MySetting record store 
	 */
	private static void deleteSetting() {
		// listRecordStores returns null when this MIDlet owns no record stores, so there is
		// nothing to delete.
		if (RecordStore.listRecordStores() == null)
		     return;
		
		try {
			RecordStore.deleteRecordStore("MySetting");
		} catch (Exception e) {
			infoForm.deleteAll();
			infoForm.append("deleteSetting Error - Exception:\n" + e.toString());
			display.setCurrent(infoForm);
		}	     
	}

	
	/**
	 *  Read values from Settings and set to variable
	 */
	private void readSetting() {
		 
		RecordStore rs = null;
		
		try {
  		     // Created if absent, so a first run gets an empty store whose count of 0 keeps every
  		     // default.
  		     rs = RecordStore.openRecordStore("MySetting", true);
  		     // Record IDs start at 1, and saveSetting adds to a fresh store in this order, so IDs
  		     // 1 to 5 are host, directPort, httpPort, updateDelay and diffRatio. Any other count
  		     // is ignored.
  		     if (rs.getNumRecords() == 5) {
		          host = new String(rs.getRecord(1));
		          directPort = Integer.parseInt(new String(rs.getRecord(2)));
		          httpPort = Integer.parseInt(new String(rs.getRecord(3)));
		          updateDelay = Long.parseLong(new String(rs.getRecord(4)));
		          diffRatio = Integer.parseInt(new String(rs.getRecord(5)));
  		     }
  		     rs.closeRecordStore();
  		     logMessage("webcamHostname: " + host);
  		     logMessage("webcamDirectPort: " + directPort);
  		     logMessage("webcamHttpPort: " + httpPort);
  		     logMessage("optUpdateDelay: " + updateDelay);
  		     logMessage("optDiffRatio: " + diffRatio);
  		     
		} catch (Exception e) {
	        // Fields parsed before the failing record keep their stored values; the rest keep
	        // their defaults. The store is closed so that saveSetting can delete it.
	        try {
	        	// rs is null if openRecordStore itself failed; the resulting exception is
	        	// swallowed here.
	        	rs.closeRecordStore();
	        } catch (Exception ce) {
	        }
	        infoForm.deleteAll();
		    infoForm.append("readSetting Error - Exception:\n" + e.toString());
		    display.setCurrent(infoForm);
		}
	}
	
	
	/**
	 *  Save values from settingForm into persistent storage 
	 */
	private void saveSetting() {

		RecordStore rs = null;
		try {
			
			// Deleting and recreating the store makes record IDs restart at 1, which readSetting
			// relies on; adding to the old store would give IDs 6 to 10.
			deleteSetting(); 
			byte[] tempStorage;
	      
	    	rs = RecordStore.openRecordStore("MySetting", true);
	   
	    	tempStorage = host.getBytes();
	    	rs.addRecord(tempStorage, 0, tempStorage.length);
	   
	    	// Numbers are stored as decimal text; for example, port 3333 is stored as the four
	    	// bytes of "3333".
	    	tempStorage = (directPort + "").getBytes();
	    	rs.addRecord(tempStorage, 0, tempStorage.length);
	      
	    	tempStorage = (httpPort + "").getBytes();
	    	rs.addRecord(tempStorage, 0, tempStorage.length);
	   
	    	tempStorage = (updateDelay + "").getBytes();
	    	rs.addRecord(tempStorage, 0, tempStorage.length);
	   	      
	    	tempStorage = (diffRatio + "").getBytes();
	    	rs.addRecord(tempStorage, 0, tempStorage.length);
	   	      
	    	rs.closeRecordStore();
		} catch (Exception e){
            try {
            	rs.closeRecordStore();
            } catch (Exception ce) {
            }
            // A failure after the delete can leave fewer than five records, in which case the next
            // readSetting keeps the defaults.
            infoForm.deleteAll();
            infoForm.append("saveSetting Error - Exception:\n" + e.toString());
            display.setCurrent(infoForm);
        }
     }	

	
}
