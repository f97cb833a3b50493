package com.symeria.SoundRacerFree;

public class ObdCommand extends ObdCommand2 {

	String logTag2 = "TestLogging " + this.getClass().getSimpleName() + ", ";
	private String commandName = "NO COMMAND";

	/**
	 * The superclass receives the command text. commandName keeps the constant name, for example
	 * "OBDII_COMMAND_RPM".
	 */
	public ObdCommand(ObdCommandId id) {
		super(id.getValue());
		this.commandName = id.name();
	}

}
