/*
 * Runs a started Android service that connects over Bluetooth to a paired OBD-II serial adapter,
 * configures it and then keeps reading engine RPM, reporting all progress and readings through
 * broadcast intents. bluetoothStateMachine finds and enables the adapter and picks a bonded
 * device, either by the saved name or by a name that appears under PICKED_DEVICE_NAME in shared
 * preferences. It then opens an RFCOMM socket, publishes its streams in static fields and starts
 * obdStateMachine. obdStateMachine queues one command per step on the CommandQueue, executes it,
 * and reads the reply from lastResult when resultReady is set. It moves through adapter setup,
 * protocol selection (saved, manual, or a cycle through twelve protocols) and then RPM polling.
 * Each machine does only its current state's work per call, scheduleBluetoothState and
 * scheduleObdState post the task objects paired with them, and onDestroy stops both before closing
 * the queue, streams and socket.
 */
package com.symeria.SoundRacerFree;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * onBind returns null, so the service can only be started and stopped, never bound. Many fields
 * are static, so the adapter, socket, streams, queue and last RPM keep their values across service
 * instances in one process until they are reassigned.
 */
public class ObdService extends Service{

	// Debug logging tag
	String logTag = "TestLogging " + this.getClass().getSimpleName() + ", ";
	/**
	 * Every Log.d call in this class checks this flag first, so with false no log strings are
	 * built.
	 */
	Boolean debugLogging = false;

	/**
	 * Holds the return of cancelDiscovery from Bluetooth state 17; it is only logged.
	 */
	boolean discoveryCanceled;
	
	// Serial Port Profile UUID
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Bluetooth stuff
	private static Date startTime = new Date(System.currentTimeMillis());
	/**
	 * Set in Bluetooth state 10 and used without a null check in states 11, 14 and 17, which are
	 * reachable only after state 10 found an adapter; stopOBDConnection checks it because it can
	 * run before state 10 ever did.
	 */
	private static BluetoothAdapter bluetoothAdapter;
	/**
	 * Device to connect to: state 14 sets it when a bonded device's name equals lastUsedBtDevice,
	 * states 0 and 13 clear it, and state 20 dereferences it, so it must be non-null by then.
	 */
	private static BluetoothDevice remoteDevice = null;

	public static AtomicBoolean bluetoothReady = new AtomicBoolean(false);
	
	/**
	 * Both socket streams are published here by doStartDataCommThread; stopOBDConnection closes
	 * and nulls them.
	 */
	public static OutputStream outputStream = null;
    public static InputStream inputStream = null;
    /**
     * Reply timeout in milliseconds, public static so other classes can read it. The OBD states
     * overwrite it per command: 5000 for the reset and for protocols 3 and 4, 2000 for most setup
     * steps and other protocols, and 800 once RPM polling starts.
     */
    public static int btTimeout = 1499;

    // Bluetooth
	private static BluetoothSocket bluetoothSocket;
	// Background communication handling
	private static CommandQueue elmConnection;

	
	// bluetooth state machine variables	
	int btState;
	/**
	 * Keeps onStartCommand from posting the Bluetooth task again on repeated start commands. State
	 * 99 stops the task but leaves this true, so a later start command on the same instance does
	 * not restart the search; onDestroy and stopOBDConnection clear it.
	 */
	boolean btStateMachineOn = false;

	int bluetoothState = 0;
	
	boolean serviceRunning = false;
	
	public String packageName;
	
	/**
	 * Name the Bluetooth machine matches against bonded devices: loaded from
	 * LAST_REMOTE_DEVICE_NAME in state 12 and replaced by a freshly picked name in state 16.
	 */
	String lastUsedBtDevice;
	/**
	 * Latest value read from PICKED_DEVICE_NAME in state 16; null means nothing has been picked
	 * yet.
	 */
	String pickedDevice;
	public String prefFileName;

	
	/**
	 * Set true at class load and again by doStartDataCommThread before OBD polling is posted; this
	 * class never sets it false.
	 */
	public static AtomicBoolean serviceInitiating = new AtomicBoolean(true);
	
	boolean commThreadStarted = false;

	/**
	 * Both handlers are built in onCreate with the no-argument constructor, so they use the Looper
	 * of the thread running onCreate, which for a Service is the main thread; runnables posted
	 * through them run there.
	 */
	private Handler btHandler;
	private Handler obdHandler;
	/**
	 * The field initializers hand this service to the task objects before onCreate runs. The
	 * schedule methods post these objects, and the two onStop methods call requestStop and remove
	 * any pending post.
	 */
	private LoopingTask btStateRunnable = new ThrottleUpTask(this);
	private LoopingTask obdStateRunnable = new ThrottleDownTask(this);

	/**
	 * Last computed RPM, clamped to 900..6500 by OBD state 82; being static, it keeps its value
	 * across instances.
	 */
	private static int rpmValue = 0;
	private static String displayText = "--";
	private static Boolean pendingFlag = false;

	/**
	 * Wraps one command id in an ObdCommand job and appends it to the queue; nothing is sent until
	 * executeQueue runs, which is why every OBD step calls sendCommand and then executeQueue in
	 * the same call.
	 */
	private void sendCommand(ObdCommandId thisCommand) {
		ObdCommand obdCommand = new ObdCommand(thisCommand);
		elmConnection.enqueue(new ObdCommandJob(obdCommand));
	}
	
	//*************************************************************************
	//************************  onCreate  *************************************	
	@Override
	public IBinder onBind(Intent intent) {
	    // Returning null refuses every bind request.
	    return null;
	  }

	@Override
	public void onCreate() {
		// onCreate only prepares state; nothing connects until onStartCommand posts the Bluetooth
		// task.
		if (debugLogging) Log.d(logTag, "OBDService onCreate");
			
		packageName = getApplicationContext().getPackageName();
		// Every preference read and write in this class uses this file name, for example package
		// "a.b" gives "a.b_SRPREFERENCES", so the helpers rely on onCreate having run first.
		prefFileName = packageName + "_SRPREFERENCES";
		
		if (debugLogging) Log.d(logTag, "OBDService onCreate, PREF_FILE_NAME: " + prefFileName);
		
		// Set up handlers for the data timing
		btHandler = new Handler();
		// The command queue below is static, so each new service instance replaces the queue left
		// by an earlier one.
		obdHandler =  new Handler();
		// Set up the OBD connection
		elmConnection = new CommandQueue(this);

		return;
	}
	
	/**
	 * MODE_MULTI_PROCESS makes getSharedPreferences reload the file when it changed on disk, so
	 * repeated reads such as the polling in Bluetooth state 16 can see values written from another
	 * process.
	 */
	int prefMode = MODE_MULTI_PROCESS;
	
	//******************************************************************************
	//************************  onStartCommand  ************************************
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (debugLogging) Log.d(logTag, "OBDService onStartCommand");
		

		// Each start command resets the display state, but the Bluetooth task is posted only on
		// the first start for this instance, 50 ms later, because btStateMachineOn stays true
		// afterwards.
		pendingFlag = false;
		displayText = defaultDisplay;
		serviceRunning = true;

		// start state machines on service start
		if(btStateMachineOn == false) {
			btStateMachineOn = true;
			if (debugLogging) Log.d(logTag, "OBDService onStartCommand bluetoothStateMachineOn: " + btStateMachineOn);
			scheduleBluetoothState(50);
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until a new start command arrives.
		return START_NOT_STICKY;
	}

	//************************  onDestroy  *****************************************	
		@Override
	  public void onDestroy() {

		if (debugLogging) Log.d(logTag, "OBDService onDestroy ************************************");
			
		// Both machines are stopped first, so any pending posts of their tasks are removed before
		// stopOBDConnection closes the streams and socket they use.
		commThreadStarted = false;
		obdStateMachineOn = false;
		onStopOBDStateMachine();
		
		serviceRunning = false;
		btStateMachineOn = false;
	    onStopBluetoothStateMachine();	
		
		if (debugLogging) Log.d(logTag, "OBDService onDestroy statemachines stopped");

		if (debugLogging) Log.d(logTag, "OBDService onDestroy stopOBDConnection");
		
		// Make sure we're not doing discovery anymore
	    stopOBDConnection();
		this.stopSelf();
	  }
	
	//****************************************************************************************
	//**************************  Preferences **************************************************
	private static String defaultDisplay = "--";
	
	//  saveLastUsedRemoteDevice
	private void saveLastUsedRemoteDevice(String name) {

		// Written only after a socket connects in Bluetooth state 20, so the name state 12 reads
		// back is the last device that actually connected. commit writes synchronously and its
		// boolean result is ignored.
		if (debugLogging) Log.d(logTag, "OBDService setLastUsedRemoteBTDevice name: " + name);
		
		SharedPreferences prefs = this.getSharedPreferences(prefFileName,prefMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LAST_REMOTE_DEVICE_NAME", name );
		editor.commit();
		
	}

	//*************************************************************
	//  savePickedDevice
	private void savePickedDevice(String name) {

		// States 13 and 15 call this with null; putString with a null value removes the key, so
		// getPickedDevice returns its null default and state 16 waits for a fresh pick.
		if (debugLogging) Log.d(logTag, "OBDService setPickedDevice name: " + name);
		
		SharedPreferences prefs = this.getSharedPreferences(prefFileName,prefMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PICKED_DEVICE_NAME", name );
		editor.commit();
		
	}
	
	//*************************************************************
	//  saveLastObdProtocol
	private void saveLastObdProtocol(String name) {

		// Stores the protocol code of the step whose first RPM reply contained "410C"; OBD state
		// 41 reads it back on the next connection to try that protocol first.
		if (debugLogging) Log.d(logTag, "OBDService setLastUsedObdProtocol");
		
		SharedPreferences prefs = this.getSharedPreferences(prefFileName,prefMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LAST_OBD_PROTOCOL", name );
		editor.commit();
		
	}
	
	//*************************************************************
	//  saveElmVersion
	private void saveElmVersion(String version) {

		// Receives the reset reply after OBD state 21 has stripped the prompt, the echo and
		// control characters.
		if (debugLogging) Log.d(logTag, "OBDService setElmVersion");
		
		SharedPreferences prefs = this.getSharedPreferences(prefFileName,prefMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ELM_VERSION", version );
		editor.commit();
		
	}	

	//*************************************************************
	//  getSelectedProtocolFactor
	private String getSelectedProtocolFactor() {
		// Returns the raw PROTOCOL_FACTOR text, "10" when unset. Callers parse it into maxTries
		// and keep the previous maxTries when parsing fails. State 63 escalates only from 10, 40
		// or 80, so any other value leaves it with no matching branch once all twelve protocols
		// are done.
		String returnValue = "10";
		SharedPreferences prefs = this.getSharedPreferences(prefFileName, prefMode);
		returnValue = prefs.getString("PROTOCOL_FACTOR","10");
		if (debugLogging) Log.d(logTag, "OBDService getSelectedProtocolFactor factor: " + returnValue);
		return returnValue;
	}	
	
	//*************************************************************
	//  getLastUsedRemoteDevice
	private String getLastUsedRemoteDevice() {

		// null until a connection has succeeded once; then state 14 cannot match any bonded device
		// and moves to the picker in state 15.
		String returnValue = null;
		
		SharedPreferences prefs = this.getSharedPreferences(prefFileName, prefMode);
		returnValue = prefs.getString("LAST_REMOTE_DEVICE_NAME", null);
		
		if (debugLogging) Log.d(logTag, "OBDService getLastUsedRemoteBTDevice lastRemoteDevice: " + returnValue);
		
		return returnValue;
	
	}

	//*************************************************************
	//  getPickedDevice
	private String getPickedDevice() {
		// Polled by Bluetooth state 16 on every call until it returns a non-null name.
		String returnValue = null;
		SharedPreferences prefs = this.getSharedPreferences(prefFileName, prefMode);
		returnValue = prefs.getString("PICKED_DEVICE_NAME", null);
		if (debugLogging) Log.d(logTag, "OBDService getPickedDevice pickedDevice: " + returnValue);
		return returnValue;
	}	
	
	//*************************************************************
	//  getLastUsedObdProtocol
	private String getLastUsedObdProtocol() {


		// Returns null on first use, which sends OBD state 41 to manual selection in state 51.
		String returnValue = null;
		
		SharedPreferences prefs = this.getSharedPreferences(prefFileName, prefMode);
		returnValue = prefs.getString("LAST_OBD_PROTOCOL", null);
		

		if (debugLogging) Log.d(logTag, "OBDService getLastUsedObdProtocol lastProtocol: " + returnValue);
		return returnValue;
	
	}	
	
	//*************************************************************
	//  getProtocolPreference
	String selectedProtocol = "0";
	/**
	 * Reads the manual choice stored under "protocol", default "0", and also stores it in
	 * selectedProtocol, which states 52 and 53 inspect; "0" makes state 51 go to the automatic
	 * cycle.
	 */
	private String getProtocolPreference() {
		SharedPreferences prefs = this.getSharedPreferences(prefFileName, prefMode);
		selectedProtocol = prefs.getString("protocol","0");
		if(selectedProtocol == null) selectedProtocol = prefs.getString("protocol","0");
		return selectedProtocol;
	
		
	}	
	
	//********************************************************************************
	//********************************************************************************
	//*************************************************************
	//  closeBluetoothSocket
		private void closeBluetoothSocket() {
			// Close errors are swallowed so teardown always continues; the caller nulls the field,
			// not this method.
			if (bluetoothSocket != null) {
				try {
					bluetoothSocket.close();
				} catch (IOException e) {}
			}

		}

		//*************************************************************
		//  closeStreams
			private void closeStreams() {
				// Each stream is closed in its own try, so a failure closing the output stream
				// still lets the input stream close.
				if (outputStream != null) {
					try {
						outputStream.close();						
					} catch (IOException e) {}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {}
				}

			}	
		//****************************************************************
		//****************************************************************
		//************************  doStartDataCommThread  ***********************************************
		private void doStartDataCommThread() throws IOException {
			
				// Requires the socket connected by Bluetooth state 20; without one it throws, and
				// state 20 reacts by returning to state 13 to list devices again.
				if (bluetoothSocket == null) {
					throw new IOException("No active BlueTooth-Socket!");
		      
				}

			// The shared streams are cleared first so that, if fetching new ones fails, no streams
			// from an earlier socket stay published.
			outputStream = null;
			inputStream = null;
			
			// Set up the input and output streams
			OutputStream tmpOut = null;
			InputStream tmpIn = null;

			// Get the OutputStream and InputStream
			try {
				tmpOut = bluetoothSocket.getOutputStream();
				tmpIn = bluetoothSocket.getInputStream();
			} catch (IOException e) {
				throw new IOException("Failed to get IOStreams from BT-Device");
		      
			}
			// The streams are published only after both were obtained.
			inputStream = tmpIn;
			outputStream = tmpOut;

		// Start OBDII polling
			try {
				// Posts the OBD task 50 ms out without setting obdStateMachineOn, so Bluetooth
				// state 50 posts it again unless that flag is already true. If posting throws, the
				// connection is torn down and the service stops itself.
				serviceInitiating.set(true);
				commThreadStarted = true;
				scheduleObdState(50);
			} catch (Exception e) {
				// In case of failure, stop this service.
				stopOBDConnection();
				this.stopSelf();
			}
			if (debugLogging) Log.d(logTag,  "OBDService doStartDataCommThread serviceInitiating: " + serviceInitiating);
			
		}

		//**********************  stopOBDConnection  ****************************************
		private void stopOBDConnection() {

			// Tears down in order: stop the Bluetooth task, stop discovery, empty the command
			// queue and clear its running flag, close streams then socket, and null the shared
			// handles. It does not remove pending OBD posts; onDestroy calls onStopOBDStateMachine
			// before this for that.
			if (debugLogging) Log.d(logTag, "OBDService stopOBDConnection onStopBluetoothStateMachine");
			
			onStopBluetoothStateMachine();
			btStateMachineOn = false;
			obdStateMachineOn = false;

			if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();

			// Removing events from running OBD queue
			elmConnection.queue.removeAll(elmConnection.queue);
			// The line above empties the queue, because removeAll with the collection's own
			// contents removes every element.
			elmConnection.running.set(false);

			// Shutting down running OBD command
			elmConnection.running.set(false);
			// Close the communication with the device
			closeStreams();
			closeBluetoothSocket();
		    outputStream = null;
			inputStream = null;	
		    // With remoteDevice and the socket nulled, a new connection must go through device
		    // selection and state 20 again.
		    remoteDevice = null;
			bluetoothSocket = null;
			
		}
		
		
  	// ******************************************************************************	
    //**********************   BLUETOOTH STATE MACHINE  ***********************************************
		
  	public void onStopBluetoothStateMachine() {
  		// requestStop goes to the task and removeCallbacks drops any post still pending; state 99
  		// calls this from inside the machine, and teardown calls it too.
  		btStateRunnable.requestStop();
		btHandler.removeCallbacks(btStateRunnable);
		if (debugLogging) Log.d(logTag, "OBDService, onStopBluetoothStateMachine");				
  	}
  	
  	/**
  	 * Shared by every broadcast in the class; each send builds a new Intent and stores it here, so
  	 * the field holds only the most recent one.
  	 */
  	public static Intent broadcastIntent;

  	//**************************************************************************************
  	public void bluetoothStateMachine() {
  		// Runs the work of one state per call and leaves the next state in btState, so it only
  		// advances when called again. The usual path is 0, 10, 11, 12, 13, 14, 17, 20, 50, 99,
  		// with 15 and 16 as the detour when no saved name matches. Most states block the calling
  		// thread with SystemClock.sleep, 6 s in state 11 and several seconds in state 20.
  		switch (btState) {
  		case 0: // Starting
  			if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 0, Starting");			
  			// A fresh start forgets any earlier device and waits 4 s before checking for an
  			// adapter.
  			remoteDevice = null;
  			btState = 10;	
  			SystemClock.sleep(4000);
  			break;
  		//********************************
  		case 10: // Check Bluetooth availibility
  			if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine, State 10, Check Bluetooth availibility");			
  			// getDefaultAdapter returns null on hardware without Bluetooth; that case ends the
  			// machine in state 99 after a broadcast.
  			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  			if (bluetoothAdapter == null) {//Bluetooth not supported
  				if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine BluetoothAdapter not available");			

  				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  				broadcastIntent.putExtra("OBD-II MESSAGE", "NO BLUETOOTH SUPPORT");
  				sendBroadcast(broadcastIntent);
  				SystemClock.sleep(400);
  				btState = 99;
  			} else {   			
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine BluetoothAdapter available");			
  				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  				broadcastIntent.putExtra("OBD-II MESSAGE", "BLUETOOTH AVAILABLE");
  				sendBroadcast(broadcastIntent); 
  				
  				SystemClock.sleep(400);
  				btState = 11;	  
  				}

  			break;	
 
  			//***********************************
  			case 11: // Start Bluetooth
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 11, Start Bluetooth");			

  				// Only an adapter that is off gets enabled; any other state, including turning on,
  				// goes straight to 12. enable() returns before the radio is on, so a successful
  				// request is followed by a 6 s wait, and a refused request ends the machine in 99.
  				if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
  					if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine Start Bluetooth if State off");			
  					if (bluetoothAdapter.enable()) {
  						broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  						broadcastIntent.putExtra("OBD-II MESSAGE", "ENABLING BLUETOOTH");
  						sendBroadcast(broadcastIntent);
  						
  						if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 11, Wait 6000 ms");			
  						SystemClock.sleep(6000);
  						btState = 12;				
  					} else {
  						broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  						broadcastIntent.putExtra("OBD-II MESSAGE", "BLUETOOTH NOT ENABLED");
  						sendBroadcast(broadcastIntent);
  						SystemClock.sleep(400);
  						btState = 99;
  					}

  				} else {			
  					btState = 12;				
  				}

  				break;
  				//************************************
   			case 12: // Get last BT device

  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 12, Get last BT device");			
  				
  				// null when nothing has connected before; see state 14.
  				lastUsedBtDevice = getLastUsedRemoteDevice();
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, lastUsedBtAdapter: " + lastUsedBtDevice);			
  				btState = 13;	  				
  				break;
  				//************************************
  			case 13: // Clear device list
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 13, Clear device list");			

  				// Tells receivers to clear their device list before state 14 sends one entry per
  				// bonded device, and clears any stored pick so state 16 later waits for a new one.
  				broadcastIntent = new Intent(ObdCommandId.OBDII_BT_ACTION_CLEARLIST.getValue());
  				sendBroadcast(broadcastIntent);
  				SystemClock.sleep(400);
  				remoteDevice = null;
  				savePickedDevice(null);
  				btState = 14;	
  				break;
   				//************************************
  			case 14: // Fill paired devices list
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 14, Fill paired devices list");			

  				// Broadcasts each bonded name with a 400 ms pause. A name equal to
  				// lastUsedBtDevice selects that device and state 17, and once remoteDevice is set,
  				// later devices no longer push the state to 15. Example: bonded A and B, last used
  				// B: A sets 15, then B sets remoteDevice and 17. With two devices of the same name
  				// the later one is kept; with no bonded devices the loop never runs and the state
  				// stays 14.
  				Set<BluetoothDevice> btDevices =  bluetoothAdapter.getBondedDevices();
  				for(BluetoothDevice pairedDevice : btDevices) {  					
  					broadcastIntent = new Intent(ObdCommandId.OBDII_BT_ACTION_FOUND.getValue());
  					broadcastIntent.putExtra("DEVICE_NAME", pairedDevice.getName());
  					sendBroadcast(broadcastIntent);
  					if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, pairedDevice:  " + pairedDevice.getName());

  					SystemClock.sleep(400);
  					if(lastUsedBtDevice != null) {
  						if (lastUsedBtDevice.equals(pairedDevice.getName()))	{

  							remoteDevice = pairedDevice; 				
  							if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 14, SET PAIRED : "
  									+ pairedDevice.getName() + " DEVICE: " + remoteDevice);	
  							btState = 17;				
  						}
  					}
  					if (remoteDevice == null) {
  						if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 14, NOT IN LIST: "
  								+ pairedDevice.getName() + " DEVICE: " + remoteDevice);	
  						btState = 15;		
  					}

  				} // for-loop
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 14, bluetoothState: " + btState + " SSSSSSSSSSSSSSSSSSSSSSSSS");	
  				break;		
  				//******************************************************
  			case 15: // Show dialog to pick device
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 15, Show dialog to pick device");			

  				// The special name "ALLpairedDevice" in a FOUND broadcast requests the pick
  				// dialog; state 16 then reads the choice from PICKED_DEVICE_NAME.
  				pickedDevice = null;
  				savePickedDevice(null);
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 15, SHOW DIALOG");	
  				broadcastIntent = new Intent(ObdCommandId.OBDII_BT_ACTION_FOUND.getValue());
  				broadcastIntent.putExtra("DEVICE_NAME", "ALLpairedDevice");
  				sendBroadcast(broadcastIntent);
  				SystemClock.sleep(400);
  				btState = 16;	   	
  				//************************************************
  				break;
   				// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
  			case 16: // Get the picked device
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 16, Get the picked device");			

  				// Re-enters itself each call until the preference holds a name. A picked name
  				// becomes lastUsedBtDevice and the machine goes back to 13, which re-lists devices
  				// so state 14 can match the new name.
  				pickedDevice = getPickedDevice(); 	
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 16, PICKED DEVICE: " + pickedDevice);	
  				SystemClock.sleep(400);
  				if(pickedDevice == null) {
  					btState = 16;
  				} else {
  					// There is a new picked device
  					if(pickedDevice != null) {
  						lastUsedBtDevice = pickedDevice;
  						broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  						broadcastIntent.putExtra("OBD-II MESSAGE", "SELECTED ADAPTER " + lastUsedBtDevice);
  						sendBroadcast(broadcastIntent);
  						SystemClock.sleep(400);
  						btState = 13;		
  					}
  				}
  				break;


  				//***********************************************
  			case 17: // Cancel discovery
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 17, Cancel discovery");			

  				// Discovery is cancelled before connecting because an ongoing discovery slows an
  				// RFCOMM connect.
  				discoveryCanceled = bluetoothAdapter.cancelDiscovery();
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 17, adapterDiscovery: " + discoveryCanceled);	
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine State 17, DISCOVERY CANCELED");	
  				btState = 20;
  				break;

  				//*************************************************
  			case 20: // Start Bluetooth connection

  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 20, Start Bluetooth connection");			
  				if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, remoteDevice: " + remoteDevice);	
  				bluetoothSocket = null;
  				// Declare temporary BluetoothSocket
  				BluetoothSocket tempSocket = null;
  				// Creates an RFCOMM socket for the serial-port service on remoteDevice; a creation
  				// failure leaves tempSocket null, which the next block turns into the same failure
  				// path as a refused connect.
  				try {
  					// Get a temporary BluetoothSocket
  					tempSocket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, tempSocket: " + tempSocket);	
  					broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  					broadcastIntent.putExtra("OBD-II MESSAGE", "TRYING TO CONNECT");
  					sendBroadcast(broadcastIntent);
  					
  					SystemClock.sleep(400);
  					SystemClock.sleep(2000);
  				} catch (IOException io) {
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, tempSocket IOException" + io);	
  					broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  					broadcastIntent.putExtra("OBD-II MESSAGE", "TEMP SOCKET ERROR");
  					sendBroadcast(broadcastIntent);
  					
  					SystemClock.sleep(400);
  				}

  				// socketConnected decides the outcome: on failure the socket is closed and the
  				// machine returns to state 15 for a new pick.
  				boolean socketConnected = false;
  				// Connect to the remote device via the BluetoothSocket
  				try {
  					// Blocking connect; with no socket created the connect fails as well
  					if (tempSocket == null) throw new IOException("TEMP SOCKET ERROR");
  					tempSocket.connect();
  					socketConnected = true;
  					SystemClock.sleep(2000);
  				} catch (IOException ex) {
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, IOException: " + ex);	
  					broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  					broadcastIntent.putExtra("OBD-II MESSAGE", "FAILED TO CONNECT");
  					sendBroadcast(broadcastIntent);
  					
  					SystemClock.sleep(400);
  					// Close the unconnectable socket
  					if (tempSocket != null) try {
  						// The failed socket is closed so it does not hold the connection attempt
  						// open; close errors are only reported.
  						tempSocket.close();
  						SystemClock.sleep(2000);
  					} catch (IOException e) {
  						if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, tempSocket.close IOException: " + e);
 						broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  						broadcastIntent.putExtra("OBD-II MESSAGE", "NOT CLOSING SOCKET");
  						sendBroadcast(broadcastIntent);
  						
  						SystemClock.sleep(400);
  					}
  				}
  				// On success start the communication, otherwise let the user pick a device again
  				if (socketConnected) {
  					String status = "Connected to remote device";
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, status: " + status);	
  					// Only a connected socket becomes the shared bluetoothSocket, and only then is
  					// the device name saved for the next start.
  					bluetoothSocket = tempSocket;
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, activeBluetoothSocket: " + bluetoothSocket);	
  					
  					saveLastUsedRemoteDevice(remoteDevice.getName()); 
  					SystemClock.sleep(400);
  

  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, remoteDevice Name: " + remoteDevice.getName());	
  					
  					// btState is set to 50 before starting the OBD side so that a stream failure
  					// can override it with 13, sending the machine back to list devices.
  					btState = 50;	
  					try {
  						doStartDataCommThread();
  						SystemClock.sleep(2000);
  					} catch (IOException e) { if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, doStartDataCommThread IOException: " + e);	
  					broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  					broadcastIntent.putExtra("OBD-II MESSAGE", "NOT STARTING COMM THREAD");
  					sendBroadcast(broadcastIntent);

  					SystemClock.sleep(400);
  					
  					btState = 13;	
  					} 

  				} else {
  					// A failed connect goes to the picker in state 15 rather than retrying the
  					// same device.
  					String status = "Failed to connect to remote device -- " + remoteDevice.getName();
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine State 20, status: " + status);	
  					btState = 15;	
  				}	
  				//***************************************
  				break;		  				
  				//*************************************************
  			case 50: // Start OBD statemachine 

  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 50, Start OBD statemachine");			
  				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  				broadcastIntent.putExtra("OBD-II MESSAGE", "BLUETOOTH CONNECTED");
  				sendBroadcast(broadcastIntent);
  				
  				SystemClock.sleep(400);
  				
  				// The name shown is read back from preferences, so it is the one just saved in
  				// state 20.
  				String connectedDevice = getLastUsedRemoteDevice();
  				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
  				broadcastIntent.putExtra("OBD-II MESSAGE", "CONNECTED TO " + connectedDevice);
  				sendBroadcast(broadcastIntent);

  				SystemClock.sleep(400);
  				
  				// This flag covers only posts made here, not the one in doStartDataCommThread.
  				if(!obdStateMachineOn ) {
  					obdStateMachineOn = true;
  					// Start OBDII data acquisition
  					scheduleObdState(50); 	
  					if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine obdStateMachineOn: " + obdStateMachineOn);	
  				}

  				// State 99 stops this machine on the next call; the OBD machine keeps running.
  				btState = 99;
  				if (debugLogging) Log.d(logTag, "OBDService bluetoothStateMachine Ending");	  			
  				break;	   	
  				//**********************************************
  			case 99: // End BTSM
  				if (debugLogging) Log.d(logTag, "OBDService, bluetoothStateMachine, State 99, End BTSM");			

  				// btState stays 99, so any further call repeats this stop.
  				onStopBluetoothStateMachine();

  				break;	   				  	  				  				  				
  		}
  	}

  	//*************************************************************************
  	//***********************  OBD STATE MACHINE   ********************************************
  	
  	boolean obdStateMachineOn = false;
  	/**
  	 * Current OBD step, 0 on each new service instance.
  	 */
  	int obdState = 0;
  	
  	/**
  	 * Same pattern as onStopBluetoothStateMachine, for the OBD task.
  	 */
  	public void onStopOBDStateMachine() {
  		obdStateRunnable.requestStop();
		obdHandler.removeCallbacks(obdStateRunnable);
		if (debugLogging) Log.d(logTag, "OBDService, onStopOBDStateMachine");				
  	}
  	
  	/**
  	 * Cleared before every command. Each state reads lastResult only if this is true once
  	 * executeQueue returns; otherwise obdState is left unchanged and the same step runs again on
  	 * the next call.
  	 */
  	public static AtomicBoolean resultReady = new AtomicBoolean(false);
  	/**
  	 * Reply text of the latest command, valid only when resultReady is true.
  	 */
  	String lastResult = "";
  	boolean spareFlag = false;
  	
  	/**
  	 * Protocol description taken from the "AT DP" reply; it is sent in the working-protocol
  	 * broadcast once RPM is read.
  	 */
  	String workingProtocolText = "";
  	/**
  	 * Code loaded from LAST_OBD_PROTOCOL in state 41; " " stands for none saved.
  	 */
  	String lastProtocol = "";
  	
  	
  		/**
  		 * Counts RPM attempts: states 43 and 53 count every call, state 63 only replies without an
  		 * error marker; states 51, 61 and 63 reset it.
  		 */
  		int tries = 0;
  		String defaultFactor = "10";
  		/**
  		 * Attempt limit, loaded from PROTOCOL_FACTOR; state 63 raises it from 10 to 40 to 80
  		 * across full cycles.
  		 */
  		int maxTries = 10;
  		/**
  		 * Position 1..12 in the fixed protocol order of state 61; 13 means the cycle is finished.
  		 */
  		int autoProtocolIndex = 1;
  		
  	
  	/**
  	 * Each call runs one step: it queues one adapter command, executes the queue, and chooses the
  	 * next step from the reply text. Replies containing "?", "TIMEOUT" or "STOPPED" mostly repeat
  	 * the step, the last two after a 100 or 200 ms sleep. Path: 0, setup 21 to 27, then 41
  	 * (saved), 51 (manual) or 61 (automatic), describe (42, 52, 62), slow or fast init for
  	 * protocols 3, 4 and 5, first RPM (43, 53, 63), then 71, 81 and endless polling in 82.
  	 */
  	public void obdStateMachine() {
  		
		// Clearing on entry keeps a flag left from the previous call from being read as this
		// step's reply.
		resultReady.set(false);
		String cleanResult;
		
		//*************************************************************
		switch (obdState) {
		case 0:

			if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 0, Starting");			
			
			// The reset gets the longest timeout, 5000 ms.
			btTimeout = 5000;
			if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 0, BTtimeoutData: " + btTimeout);				
			if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 0, activeBluetoothSocket: " + bluetoothSocket);				

			resultReady.set(false);
					
			obdState = 21;				
			
		//****************************************************	
		break;
		case 21:
			if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 21, OBD Reset");	

			resultReady.set(false);
			sendCommand(ObdCommandId.OBDII_COMMAND_RESET);
			elmConnection.executeQueue();
		
			// Only a reply containing "ELM" counts as a successful reset. It is cleaned of ">",
			// the "AT Z" echo and every Unicode control character (\p{C}, which covers CR and LF)
			// before being saved; any other reply, or none, repeats the reset.
			if (resultReady.get()) {
				
				cleanResult = lastResult;
				if (cleanResult.indexOf("ELM") != -1) {
					obdState = 23;
					cleanResult = cleanResult.replace(">","");
					cleanResult = cleanResult.replace("AT Z", "");
				    cleanResult = cleanResult.replaceAll("\\p{C}", "");
					if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 21, cleanResult: " + cleanResult);	
					saveElmVersion(cleanResult);
				} else if (cleanResult.indexOf("?") != -1) {
					obdState = 21;
			 	} else {
			 			obdState = 21;

			 	} //no version found
			} // Result not ready

			if (!resultReady.get()) {
				if (debugLogging) Log.d(logTag, "OBDService obdStateMachine State 21, " + "No result ready");	
			}  

		break;
		case 23:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 23, OBD Line feed off");	

				// Setup commands from here use 2000 ms, which states 24 to 27 inherit.
				btTimeout = 2000;
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 23, BTtimeoutData: " + btTimeout);	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_LINEFEEDOFF);
				elmConnection.executeQueue();
			
				if (resultReady.get()) {
				 cleanResult = lastResult; 
					// A reply still containing "ELM" is ignored and the step repeats; otherwise
					// "OK" advances to 24.
					if (cleanResult.indexOf("ELM") == -1) {
						if (cleanResult.indexOf("OK") != -1) {
							obdState = 24;				
						} else if (cleanResult.indexOf("?") != -1) {
							obdState = 23;
						} else {
							obdState = 23;
						}
					}// Result not relevant in this state function
					
				} // Result not ready
			  
			break;
			//****************************************************	
			case 24:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 24, 205ms timeout");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_TIMEOUT_205);
				elmConnection.executeQueue();
			
				if (resultReady.get()) {					
					cleanResult = lastResult; 
					// A reply containing "L0" is ignored, as "ELM" is in state 23; otherwise "OK"
					// advances.
					if (cleanResult.indexOf("L0") == -1) {
						if (cleanResult.indexOf("OK") != -1) {
							obdState = 25;				
						} else if (cleanResult.indexOf("?") != -1) {
							obdState = 24;
						} else {
							obdState = 24;
						}
					}// Result not relevant in this state function

				}  // Result not ready
				
			break;
			//****************************************************
			case 25:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 25, Headers off");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_HEADERS_OFF);
				elmConnection.executeQueue();
				if (resultReady.get()) {
					cleanResult = lastResult; 
					// A reply containing "ST" is ignored; otherwise "OK" advances to 26.
					if (cleanResult.indexOf("ST") == -1) {
						if (cleanResult.indexOf("OK") != -1) {
							obdState = 26;				
						} else if (cleanResult.indexOf("?") != -1) {
							obdState = 25;
						}else {
							obdState = 25;
						}
					}// Result not relevant in this state function
					
				} // Result not ready
			  
			break;
			//****************************************************	
			case 26:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 26, Space off");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_SPACE_OFF);
				elmConnection.executeQueue();
		
			
				if (resultReady.get()) {
					cleanResult = lastResult; 
					// A reply containing "H0" is ignored; otherwise "OK" advances to 27.
					if (cleanResult.indexOf("H0") == -1) {
						if (cleanResult.indexOf("OK") != -1) {
							obdState = 27;				
						} else if (cleanResult.indexOf("?") != -1) {
							obdState = 26;
						}else {
							obdState = 26;
						} 
					} // Result not relevant in this state function

				} // Result not ready				

			break;	
			//****************************************************	
			case 27:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 27, Keyword Checks off");	


				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_KEYWORD_OFF);
				elmConnection.executeQueue();
			
				if (resultReady.get()) {
					cleanResult = lastResult; 
					// A reply containing "S0" is ignored. "OK" ends setup and resets
					// autoProtocolIndex so any later automatic search starts with the first
					// protocol.
					if (cleanResult.indexOf("S0") == -1) {
						if (cleanResult.indexOf("OK") != -1) {
							obdState = 41;	
							autoProtocolIndex = 1;
						} else if (cleanResult.indexOf("?") != -1) {
							obdState = 27;
						}else {
							obdState = 27;
						} 
					} // Result not relevant in this state function

				} // Result not ready
				
			break;
			//****************************************************	
			case 41: // Last protocol
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 41, Last protocol");	

				resultReady.set(false);
				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
				broadcastIntent.putExtra("OBD-II MESSAGE", "TURN OBD SIGN RED");
				sendBroadcast(broadcastIntent);
				
				// null means no protocol worked before, so the step goes to manual selection. "0"
				// jumps to the automatic cycle without sending anything; codes "1" to "9" and "A"
				// to "C" queue the matching protocol command, with 5000 ms for 3 and 4; any other
				// text, including the " " placeholder, goes to 51.
				lastProtocol = getLastUsedObdProtocol();
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 41, lastProtocol: " + lastProtocol);	
				if(lastProtocol == null) { // No saved protocol, go to manual protocol
					lastProtocol = " ";
					obdState = 51;
				}
				
				if("0".equals(lastProtocol)) {// Auto-protocol in use
					btTimeout = 2000;
					try {
				        maxTries = Integer.parseInt(getSelectedProtocolFactor());
				    } catch(NumberFormatException nfe) {
				    }
					
					obdState = 61;
					autoProtocolIndex = 1;
				} else if("1".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_1);
				} else if("2".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_2);
				} else if("3".equals(lastProtocol)) {
					btTimeout = 5000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_3);
				} else if("4".equals(lastProtocol)) {
					btTimeout = 5000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_4);
				}  else if("5".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_5);
				} else if("6".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_6);
				} else if("7".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_7);
				} else if("8".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_8);
				} else if("9".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_9);
				}  else if("A".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_A);
				} else if("B".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_B);
				} else if("C".equals(lastProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_C);
				}  else {
					obdState = 51; // Manual protocol
				}


				// When 61 or 51 was chosen above, this step queued nothing; if a result is still
				// reported, the checks below replace that choice with 42 or 41.
				elmConnection.executeQueue();
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// "OK" advances to describe; anything else repeats 41, which rereads the
					// preference and resends the command.
					if (cleanResult.indexOf("OK") != -1) {
						obdState = 42;	
					} else if (cleanResult.indexOf("?") != -1) {
						obdState = 41;
					} else if (cleanResult.indexOf("TIMEOUT") != -1) {
						obdState = 41;
						SystemClock.sleep(100);
					} else if (cleanResult.indexOf("STOPPED") != -1) {
						obdState = 41;
						SystemClock.sleep(200);
					} else {
						obdState = 41;
					}
				} // Result not ready

			break;	
			//****************************************************	
			case 42:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 42, Describe protocol");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_DESCRIBE);
				elmConnection.executeQueue();
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// A reply still containing "AT SP" belongs to the protocol command and is
					// ignored. An "AT DP" reply is stripped of ">" and the echo and kept as
					// workingProtocolText; protocol 3 or 4 then goes to slow init (44), 5 to fast
					// init (45), and any other protocol straight to the RPM test (43).
					if (cleanResult.indexOf("AT SP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 42;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 42;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 42;
							SystemClock.sleep(200);
						} else if (cleanResult.indexOf("AT DP") != -1) {
							obdState = 43;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT DP", "");
								workingProtocolText = cleanResult;
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 42, cleanResult: " + cleanResult);	
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 42, lastProtocol: " + lastProtocol);	
								if ("3".equals(lastProtocol) || "4".equals(lastProtocol)) obdState = 44;
								if ("5".equals(lastProtocol) ) obdState = 45;
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 42, obdState: " + obdState);	
							}

							broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
							broadcastIntent.putExtra("OBD-II MESSAGE", "LAST OBD PROTOCOL:\n" + cleanResult);
							sendBroadcast(broadcastIntent);
		  					
							broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
							broadcastIntent.putExtra("OBD-II MESSAGE", "TURN OBD SIGN YELLOW");
							sendBroadcast(broadcastIntent);

						} else {
							obdState = 42;
						} 
					} // Result not relevant in this state function

				} // Result not ready

			break;	
			//****************************************************	
			case 43:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 43 Get first RPM");					
				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_RPM);
				elmConnection.executeQueue();
		
				// tries grows on every call, reply or not, and is not reset on the path from 41,
				// so it continues from its current value. After more than maxTries calls, a reply
				// without 410C and without an error marker switches to manual selection.
				tries++;
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 43 tries: " + tries + " XXXXXXXXXXXXXXXXXXXXXX");	
				if (resultReady.get()) {
					
					String result = lastResult;
					
					// Remove carriage return now.
			        result = result.trim();
			        
			    	// Remove spaces now.
			        result = result.replaceAll(" ", "");

					// Trimming and removing spaces lets a spaced reply such as "41 0C 1A F8" match
					// "410C". A match means the protocol works: it is saved, the working protocol
					// is broadcast, and polling begins through 71.
					if (result.indexOf("410C") != -1) {					
						obdState = 71;
						saveLastObdProtocol(lastProtocol);
						broadcastIntent = new Intent(ObdCommandId.OBDII_WORKING_PROTOCOL.getValue());
						broadcastIntent.putExtra("WORKING PROTOCOL", workingProtocolText);
						sendBroadcast(broadcastIntent);
  					
						
					} else if (result.indexOf("?") != -1) {
						obdState = 43;
					} else if (result.indexOf("TIMEOUT") != -1) {
						obdState = 43;
						SystemClock.sleep(100);
					} else  if (result.indexOf("STOPPED") != -1) {
						obdState = 43;
						SystemClock.sleep(200);
					} else if (tries > maxTries ){
						obdState = 51;
					}
				} // Result not ready

			break;
			//********************************
			case 44:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 44, Set to slow initialization");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_SLOW_INIT);
				elmConnection.executeQueue();
		
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// A reply still containing "AT DP" is ignored; any other reply without an
					// error marker counts as accepted and returns to 43 for the RPM test.
					if (cleanResult.indexOf("AT DP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 44;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 44;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 44;
							SystemClock.sleep(200);
						} else {

							obdState = 43;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT SI", "");
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 44, cleanResult: " + cleanResult);	
							}
						}					
					} // Result not relevant in this state function

				} // Result not ready

			break;

			//****************************************************
			case  45:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 45, Set to fast initialization");	


				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_FAST_INIT);
				elmConnection.executeQueue();
		
				if (resultReady.get()) {
				
					// Same as state 44 for the fast-init command.
					cleanResult = lastResult; 
					if (cleanResult.indexOf("AT DP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 45;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 45;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 45;
							SystemClock.sleep(200);
						} else {

							obdState = 43;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT FI", "");
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 45, cleanResult: " + cleanResult);	
							}
						}					
					} // Result not relevant in this state function

				}  // Result not ready

			break;
			//****************************************************
			//****************************************************
			case 51: // MANUAL PROTOCOL
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 51, Manual protocol");	

				resultReady.set(false);
				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
				broadcastIntent.putExtra("OBD-II MESSAGE", "TURN OBD SIGN RED");
				sendBroadcast(broadcastIntent);
				
				// Resets tries, rereads the "protocol" preference and sends the chosen protocol
				// command. "0" or null selects the automatic cycle at index 1 with maxTries from
				// PROTOCOL_FACTOR; the code chain after it starts with a separate if, so that
				// choice queues no command.
				tries = 0;
				selectedProtocol = getProtocolPreference();
				
				if("0".equals(selectedProtocol) || selectedProtocol == null) {// Auto-protocol in use
					btTimeout = 2000;
					try {
				        maxTries = Integer.parseInt(getSelectedProtocolFactor());
				    } catch(NumberFormatException nfe) {
				    }
					
					obdState = 61;
					autoProtocolIndex = 1;
				} if("1".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_1);
				} else if("2".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_2);
				} else if("3".equals(selectedProtocol)) {
					btTimeout = 5000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_3);
				} else if("4".equals(selectedProtocol)) {
					btTimeout = 5000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_4);
				}  else if("5".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_5);
				} else if("6".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_6);
				} else if("7".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_7);
				} else if("8".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_8);
				} else if("9".equals(selectedProtocol)) {
					btTimeout = 2000;

					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_9);
				}  else if("A".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_A);
				} else if("B".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_B);
				} else if("C".equals(selectedProtocol)) {
					btTimeout = 2000;
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_C);
				}  


				elmConnection.executeQueue();
				// "OK" leads to 52; every other reply repeats 51.
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					if (cleanResult.indexOf("OK") != -1) {
						obdState = 52;	
					} else if (cleanResult.indexOf("?") != -1) {
						obdState = 51;
					} else if (cleanResult.indexOf("TIMEOUT") != -1) {
						obdState = 51;
						SystemClock.sleep(100);
					} else if (cleanResult.indexOf("STOPPED") != -1) {
						obdState = 51;
						SystemClock.sleep(200);
					} else {
						obdState = 51;
					}
				} // Result not ready

			break;	
			//****************************************************	
			case 52:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 52, Describe protocol");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_DESCRIBE);
				elmConnection.executeQueue();
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// Same routing as state 42, using selectedProtocol: 54 for protocol 3 or 4, 55
					// for 5, otherwise 53, with a "MANUAL OBD PROTOCOL" message.
					if (cleanResult.indexOf("AT SP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 52;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 52;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 52;
							SystemClock.sleep(200);
						} else if (cleanResult.indexOf("AT DP") != -1) {
							obdState = 53;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT DP", "");
								workingProtocolText = cleanResult;
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 52, cleanResult: " + cleanResult);	
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 52, selectedProtocolValueInList: " + selectedProtocol);	
								if ("3".equals(selectedProtocol) || "4".equals(selectedProtocol)) obdState = 54;
								if ("5".equals(selectedProtocol) ) obdState = 55;
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 52, obdState: " + obdState);	
							}

							broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
							broadcastIntent.putExtra("OBD-II MESSAGE", "MANUAL OBD PROTOCOL:\n" + cleanResult);
							sendBroadcast(broadcastIntent);
		  					
							broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
							broadcastIntent.putExtra("OBD-II MESSAGE", "TURN OBD SIGN YELLOW");
							sendBroadcast(broadcastIntent);

						} else {
							obdState = 52;
						} 
					} // Result not relevant in this state function

				}  // Result not ready

			break;			
			//****************************************************	
			case 53:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 53 Get first RPM");					
				resultReady.set(false);
	
				sendCommand(ObdCommandId.OBDII_COMMAND_RPM);
				elmConnection.executeQueue();
				// Like 43, but the saved code is selectedProtocol and, after more than maxTries
				// calls without 410C, the search moves on to the automatic cycle (61) instead of
				// manual. maxTries is reread from the preference on each such reply, so a changed
				// factor applies at once.
				tries++;
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 53 tries: " + tries + " XXXXXXXXXXXXXXXXXXXXXX");	
				if (resultReady.get()) {
					
					String result = lastResult;
					
					// Remove carriage return now.
			        result = result.trim();
			        
			    	// Remove spaces now.
			        result = result.replaceAll(" ", "");			
					
					if (result.indexOf("410C") != -1) {					
						obdState = 71;
						saveLastObdProtocol(selectedProtocol);
						broadcastIntent = new Intent(ObdCommandId.OBDII_WORKING_PROTOCOL.getValue());
						broadcastIntent.putExtra("WORKING PROTOCOL", workingProtocolText);
						sendBroadcast(broadcastIntent);						
						
					} else if (result.indexOf("?") != -1) {
						obdState = 53;
					} else if (result.indexOf("TIMEOUT") != -1) {
						obdState = 53;
						SystemClock.sleep(100);
					} else  if (result.indexOf("STOPPED") != -1) {
						obdState = 53;
						SystemClock.sleep(200);
					} else  {
						
						try {
					        maxTries = Integer.parseInt(getSelectedProtocolFactor());
						} catch(NumberFormatException nfe) {
						}

						if (tries > maxTries ){
							obdState = 61;
							autoProtocolIndex = 1;
						} 
					}
				} // Result not ready

			break;

			//****************************************************
			case 54:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 54, Set to slow initialization");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_SLOW_INIT);
				elmConnection.executeQueue();
		
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// A reply containing "AT DP" is ignored; any other reply without an error
					// marker returns to 53.
					if (cleanResult.indexOf("AT DP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 54;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 54;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 54;
							SystemClock.sleep(200);
						} else {

							obdState = 53;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT SI", "");
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 54, cleanResult: " + cleanResult);	
							}
						}					
					} // Result not relevant in this state function

				} // Result not ready

			break;

			//****************************************************
			case  55:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 55, Set to fast initialization");	


				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_FAST_INIT);
				elmConnection.executeQueue();
		
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// Same as state 54 for the fast-init command.
					if (cleanResult.indexOf("AT DP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 55;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 55;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 55;
							SystemClock.sleep(200);
						} else {

							obdState = 53;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT FI", "");
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 55, cleanResult: " + cleanResult);	
							}
						}					
					} // Result not relevant in this state function

				} // Result not ready

			break;
			//****************************************************
			case 61: // AUTO PROTOCOL
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 61, Auto protocol");	
				resultReady.set(false);
				broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
				broadcastIntent.putExtra("OBD-II MESSAGE", "TURN OBD SIGN RED");
				sendBroadcast(broadcastIntent);
				
				// Tries protocols in the fixed order 6, 7, 8, 9, A, B, C, 1, 2, 5, 4, 3 by
				// autoProtocolIndex and records the code in selectedProtocol, so the describe and
				// RPM steps know which init to use and what to save; 4 and 3 get 5000 ms.
				tries = 0;

				if(autoProtocolIndex == 1) {
					btTimeout = 2000;
					selectedProtocol = "6";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_6);
				}
				else if (autoProtocolIndex == 2) {
					btTimeout = 2000;
					selectedProtocol = "7";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_7);
				} else if (autoProtocolIndex == 3) {
					btTimeout = 2000;
					selectedProtocol = "8";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_8);
				}  else if (autoProtocolIndex == 4) {
					btTimeout = 2000;
					selectedProtocol = "9";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_9);
				} else if (autoProtocolIndex == 5) {
					btTimeout = 2000;
					selectedProtocol = "A";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_A);
				}  else if (autoProtocolIndex == 6) {
					btTimeout = 2000;
					selectedProtocol = "B";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_B);
				}  else if (autoProtocolIndex == 7) {
					btTimeout = 2000;
					selectedProtocol = "C";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_C);
				} else if (autoProtocolIndex == 8) {
					btTimeout = 2000;
					selectedProtocol = "1";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_1);
				} else if (autoProtocolIndex == 9) {
					btTimeout = 2000;
					selectedProtocol = "2";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_2);
				}  else if (autoProtocolIndex == 10) {
					btTimeout = 2000;
					selectedProtocol = "5";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_5);
				}  else if (autoProtocolIndex == 11) {
					btTimeout = 5000;
					selectedProtocol = "4";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_4);
				} else if (autoProtocolIndex == 12) {
					btTimeout = 5000;
					selectedProtocol = "3";
					sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_3);
				}
				
				// Past index 12 no command is queued and the step moves to 63, where maxTries
				// escalates.
				if (autoProtocolIndex > 12) {
					obdState = 63; //order cycle ended
				}

				elmConnection.executeQueue();
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// Only "OK" advances; unlike the manual steps, any other reply retries the
					// same index.
					if (cleanResult.indexOf("OK") != -1) {
						obdState = 62;	
					} else if (cleanResult.indexOf("STOPPED") != -1) {
						obdState = 61;
						SystemClock.sleep(200);
					} else if (cleanResult.indexOf("TIMEOUT") != -1) {
						obdState = 61;
						SystemClock.sleep(100);
					} else {
						obdState = 61;
					}
				} // Result not ready

			break;	
			//****************************************************	
			case 62:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 62, Describe protocol");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_PROTOCOL_DESCRIBE);
				elmConnection.executeQueue();
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// Same routing as state 42, using selectedProtocol; the message reports the
					// position, for example "3 OF 12 AUTO OBD PROTOCOLS" for index 3, which is
					// protocol 8.
					if (cleanResult.indexOf("AT SP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 62;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 62;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 62;
							SystemClock.sleep(200);
						} else if (cleanResult.indexOf("AT DP") != -1) {
							obdState = 63;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT DP", "");
								workingProtocolText = cleanResult;
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 62, cleanResult: " + cleanResult);	
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 62, selectedProtocolValueInList: " + selectedProtocol);	
								if ("3".equals(selectedProtocol) || "4".equals(selectedProtocol)) obdState = 64;
								if ("5".equals(selectedProtocol) ) obdState = 65;
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 62, obdState: " + obdState);	
							}

							broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
							broadcastIntent.putExtra("OBD-II MESSAGE", autoProtocolIndex + " OF 12 AUTO OBD PROTOCOLS" + "\n" + cleanResult);
							sendBroadcast(broadcastIntent);
		  					
							broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
							broadcastIntent.putExtra("OBD-II MESSAGE", "TURN OBD SIGN YELLOW");
							sendBroadcast(broadcastIntent);

						} else {
							obdState = 62;
						} 
					} // Result not relevant in this state function

				}  // Result not ready

			break;			
			
			//****************************************************	
			case 63:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 63 Get first RPM");					
				
				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_RPM);
				elmConnection.executeQueue();
				
				// After all twelve protocols, maxTries escalates: 10 becomes 40 and the cycle
				// restarts at index 1, 40 becomes 80 likewise, and at 80 the step stays in 63 and
				// broadcasts "MAIL OBD REPORT" on every call. The RPM command is still sent, so a
				// late 410C reply can still end the search.
				if (autoProtocolIndex > 12) { //order cycle completed
					if (maxTries == 80) {
						obdState = 63; // all combinations tried many times
						broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_MSG.getValue());
						broadcastIntent.putExtra("OBD-II MESSAGE", "MAIL OBD REPORT");
						sendBroadcast(broadcastIntent);		
					} else if (maxTries == 40) {
						tries = 0;
						maxTries = 80;
						autoProtocolIndex = 1;
						obdState = 61;
					} else if (maxTries == 10) {
						tries = 0;
						maxTries = 40;
						autoProtocolIndex = 1;
						obdState = 61;
					}
				}
				if (resultReady.get()) {	
					String result = lastResult;

					if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 63, gotResult: " + lastResult);	
					
					// Remove carriage return now.
			        result = result.trim();
			        
			    	// Remove spaces now.
			        result = result.replaceAll(" ", "");			
					
					// 410C saves selectedProtocol, the code of the current index.
					if (result.indexOf("410C") != -1) {					
						obdState = 71;
						saveLastObdProtocol(selectedProtocol);
						broadcastIntent = new Intent(ObdCommandId.OBDII_WORKING_PROTOCOL.getValue());
						broadcastIntent.putExtra("WORKING PROTOCOL", workingProtocolText);
						sendBroadcast(broadcastIntent);
						
					} else if (result.indexOf("?") != -1) {
						obdState = 63;
					} else if (result.indexOf("STOPPED") != -1) {
						obdState = 63;
						SystemClock.sleep(200);
				    } else if (result.indexOf("TIMEOUT") != -1) {
						obdState = 63;
						SystemClock.sleep(100);
					} else if (result.indexOf("?") != -1 && result.indexOf("TIMEOUT") != -1 && result.indexOf("STOPPED") != -1) {
					} else  {

						// Only replies without an error marker count here. With maxTries 10, the
						// tenth such reply makes tries 10 > 9, so tries resets, the index advances
						// and 61 sends the next protocol; that call's progress broadcast then
						// reports "0".
						tries++;
						if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 63 tries: " + tries + ", Protoc.no: " + autoProtocolIndex + " XXXXXXXXXXXXXXXXXXXXXX");	
						if (tries > maxTries - 1 ){
							tries = 0;
							obdState = 61;
							 autoProtocolIndex = autoProtocolIndex +1;
						} 
						String tried = String.valueOf(tries);
						broadcastIntent = new Intent(ObdCommandId.OBDII_TRIED_PROGRESS.getValue());
						broadcastIntent.putExtra("UPDATE TRIED PROGRESS",tried);
						sendBroadcast(broadcastIntent);		

					}
				} // Result not ready

			break;

			//****************************************************
			case 64:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 64, Set to slow initialization");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_SLOW_INIT);
				elmConnection.executeQueue();
		
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// A reply containing "AT DP" is ignored; any other reply without an error
					// marker returns to 63.
					if (cleanResult.indexOf("AT DP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 64;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 64;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 64;
							SystemClock.sleep(200);
						} else {

							obdState = 63;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT SI", "");
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 64, cleanResult: " + cleanResult);	
							}
						}					
					} // Result not relevant in this state function

				} // Result not ready

			break;

			//****************************************************
			case  65:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 65, Set to fast initialization");	

				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_FAST_INIT);
				elmConnection.executeQueue();
		
				if (resultReady.get()) {
				
					cleanResult = lastResult; 
					// Same as state 64 for the fast-init command.
					if (cleanResult.indexOf("AT DP") == -1) {
						if (cleanResult.indexOf("?") != -1) {
							obdState = 65;
						} else if (cleanResult.indexOf("TIMEOUT") != -1) {
							obdState = 65;
							SystemClock.sleep(100);
						} else if (cleanResult.indexOf("STOPPED") != -1) {
							obdState = 65;
							SystemClock.sleep(200);
						} else {

							obdState = 63;
							if (cleanResult != null) {
								cleanResult = cleanResult.replace(">","");
								cleanResult = cleanResult.replace("AT FI", "");
								if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 65, cleanResult: " + cleanResult);	
							}
						}					
					} // Result not relevant in this state function

				} // Result not ready

			break;
			//****************************************************	
			//****************************************************
			case 71:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 71");	
				// 71 and 81 pass straight through, one per call, so polling starts on the third
				// call after the first 410C reply.
				obdState = 81;
			break;
			//****************************************************	
			//****************************************************
			case 81:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 81 Set timeout");					
				// The repeated RPM reads use a shorter 800 ms timeout.
				btTimeout = 800;
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 81, BTtimeoutData: " + btTimeout);
				obdState = 82;
			break;
			//****************************************************	
			case 82:
				if (debugLogging) Log.d(logTag, "OBDService, obdStateMachine, State 82 Get RPMs");					
				resultReady.set(false);
				sendCommand(ObdCommandId.OBDII_COMMAND_RPM);
				elmConnection.executeQueue();
	
				if (resultReady.get()) {
					
					int rpmIndex = -1;
					
					String result = lastResult;
					
					// Remove carriage return now.
			        result = result.trim();
			        
			    	// Remove spaces now.
			        result = result.replaceAll(" ", "");			
					
					rpmIndex = result.indexOf("410C");
	
					// The four hex digits after 410C are the high and low bytes, and the length
					// check ensures both exist before substring. RPM is (high*256 + low)/4 in
					// integer division, clamped to 900..6500. Example: "410C1AF8" gives 26 and
					// 248, so 6904/4 = 1726; "410C0BB8" gives 3000/4 = 750, which is raised to
					// 900.
					if (rpmIndex != -1 && result.length() >= rpmIndex + 8) {
						String highByteText = result.substring(rpmIndex+4,rpmIndex+6);
						String lowByteText = result.substring(rpmIndex+6,rpmIndex+8);						
	
						try {
							int highByte = Integer.parseInt(highByteText, 16);
	
							int lowByte = Integer.parseInt(lowByteText, 16);
	
							rpmValue = (highByte * 256 + lowByte)/4;
							
							if(rpmValue <= 900) rpmValue = 900;
							if(rpmValue >= 6500 ) rpmValue = 6500;
							
							
				 			broadcastIntent = new Intent(ObdCommandId.OBDII_ACTION_RPM.getValue());
				 			broadcastIntent.putExtra("RPM", Integer.toString(rpmValue));

				 			if (debugLogging) Log.d(logTag, "OBDService obdStateMachine try rpmValue: " + rpmValue);		
				 					 			
							sendBroadcast(broadcastIntent);	
							
					
							obdState = 82;
						
						} catch (NumberFormatException nfe) {
							
							// Non-hex characters after 410C are logged and the read repeats.
							if (debugLogging) Log.d(logTag, "OBDService obdStateMachine parsing error catch, result: " + result + "; " + result.length());		
							obdState = 82;
						}
					} else if (result.indexOf("?") != -1) {
						obdState = 82;
					} else if (result.indexOf("TIMEOUT") != -1) {
						obdState = 82;
						SystemClock.sleep(200);
					} else  if (result.indexOf("STOPPED") != -1) {
						obdState = 82;
						SystemClock.sleep(200);
					} else  {
						// Every outcome stays in 82, so polling continues until the task is
						// stopped.
						obdState = 82;
					}
				} // Result not ready

			break;
			//****************************************************
		}
	}

  	//*******************************************************************************
  	//**************************** Common functions *********************************
  	
  	//***************  scheduleBluetoothState *****************************************
	public void scheduleBluetoothState(long scheduleTimeMs) {
		// Queues btStateRunnable on the main-thread handler after the delay;
		// onStopBluetoothStateMachine cancels it if it is still pending.
		btHandler.postDelayed(btStateRunnable, scheduleTimeMs);	
	}

	//***************  scheduleOBDState *****************************************
	public void scheduleObdState(long scheduleTimeMs) {
		// Same for obdStateRunnable; onStopOBDStateMachine cancels a pending post.
		obdHandler.postDelayed(obdStateRunnable, scheduleTimeMs);	
	}
	
}
