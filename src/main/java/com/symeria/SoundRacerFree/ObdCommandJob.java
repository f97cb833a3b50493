/*
 * Pairs one ObdCommand2 with its queue state and an id. The state starts as NEW, and callers
 * change the state and the id through the setters.
 */
package com.symeria.SoundRacerFree;

public class ObdCommandJob {

	private ObdCommand2 command;
	private ObdCommandJobState state;
	private Long id;

	public ObdCommandJob(ObdCommand2 command) {
		this.command = command;
		this.state = ObdCommandJobState.NEW;
	}

	public ObdCommand2 getCommand() {
		return command;
	}

	public void setState(ObdCommandJobState state) {
		this.state = state;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ObdCommandJobState getState() {
		return state;
	}
}
