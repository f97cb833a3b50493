package com.symeria.SoundRacerFree;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

/**
 * Runs on the Timer thread only if readResult has not cancelled the timer first.
 */
class ObdCommandTimeoutTask extends TimerTask {

	final ObdCommand2 command;

	ObdCommandTimeoutTask(ObdCommand2 command) 
	{
		super();
			this.command = command;
	}

	@Override
	public void run() 
	{
		   Date d = new Date(System.currentTimeMillis());
		    DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
		    String time = df.format(d);
		    if (command.debug) {Log.d(command.logTag,"OBDCommand, --- TimeOut - readResult() --- Time : " + time);}
			// TIMEOUT is set before stopped, so the read loop, which ends on stopped, returns with
			// it.
			command.response = "TIMEOUT";
			command.stopped = true;
	}
}
