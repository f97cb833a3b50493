package com.symeria.SoundRacerFree;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * Base for a single OBD exchange: holds one command text and the last response read for it.
 */
public abstract class ObdCommand2 {

	String 			logTag =  "TestLogging " + this.getClass().getSimpleName() + ", ";
	Boolean 		debug = false;
	
	private String 	command = null;
	String 			response = "Nothing for response - OBDCommand";

	volatile boolean stopped = false;
	/**
	 * Default read timeout in ms; execute always replaces it with the caller's value.
	 */
	private int		timeoutMillis = 1498;
	
	/**
	 * Create a new OBD command with the specified command text.
	 * 
	 * @param command the command to send
	 */
	public ObdCommand2(String command) {
		this.command = command;
	}
	/**
	 * Reads the response until two '>' prompts are seen or the timeout fires.
	 */
	private void readResult(InputStream in) {
		boolean gotTheResult = false;
		// TIMEOUT
		Timer timeoutTimer = new Timer("OBDCommand TimeOut");
		// SET TIMEOUT
		if (debug) {Log.d(logTag,"OBDCommand(X), readResult Timeout setting: " + timeoutMillis);}
		timeoutTimer.schedule(new ObdCommandTimeoutTask(this), timeoutMillis);
	    Date d = new Date(System.currentTimeMillis());
	    DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
	    String time = df.format(d);
	    if (debug) {Log.d(logTag,"OBDCommand, --- Start timer --- Time : " + time);}
		byte[] readData = new byte[1];
		// Loop with in.available() to then read in.read()
		String resData = ">";
		try {
			// break out of while {} with timeOut
			while (!stopped) {
				if (gotTheResult) {
					break;
				} else {
					if(in.available()>0){
						readData[0] = (byte)in.read();
						resData = resData + new String(readData);
					}
				// check for two '>' occurrence in resData
					if (resData.length() > 2) {
						// i1 is always 0 because resData starts with '>', so i2 finds the first
						// '>' received; e.g. a reply "OK\r>" gives ">OK\r>".
						int i1 = resData.indexOf(">");
						int i2 = resData.indexOf(">", i1+1);
						if (i1 != -1) {
							if (i2 != -1) {
								// we have the result
								// *** disable timeoutTimer
								timeoutTimer.cancel();
								// break out of while, set response, end of OBDCommand
								gotTheResult = true;
								response = resData;
							}
						}
					}
		    	}
			}
		} catch (Exception e) {
			// On a read error the loop ends and the command reads TIMEOUT at once.
			if (debug) {Log.d(logTag,"OBDCommand, Failed to read result", e);} 
			timeoutTimer.cancel();
			response = "TIMEOUT";
		}
	}
	
	private void sendCommand(OutputStream out) {
		// The carriage return ends the command line for the adapter; getBytes uses the platform
		// default charset.
		String cmd = command + "\r";
		try {
			out.write(cmd.getBytes());
			out.flush();
			if (debug) {Log.d(logTag,"OBDCommand, sendCommand: *" + command +"* ---");}
		} catch (Exception e) {
			if (debug) {Log.d(logTag,"OBDCommand, sendCommand Failed to send result", e);} 
			if (debug) {Log.d(logTag,"OBDCommand, sendCommand End of exception eeeeeeeeeeeeeeeeee");} 
			// Nothing was sent, so no reply is awaited: the command reads TIMEOUT at once.
			stopped = true;
			response = "TIMEOUT";
		}
	}
	/**
	 * Get response.
	 */
	public String getResponse() {
		return response;
	}
	/**
	 * Sends the command and reads the response.
	 * OBDCommand.sendCommand() sends the command.
	 * OBDCommand.readResult() reads results and sets response.
	 */
	public void execute(InputStream in, OutputStream out, int readTimeOutMs) {
		// Set before reading, since readResult schedules the timeout from this field.
		timeoutMillis = readTimeOutMs;
		sendCommand(out);
		readResult(in);
	}
}
