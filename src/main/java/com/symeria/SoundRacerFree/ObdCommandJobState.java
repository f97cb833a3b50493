package com.symeria.SoundRacerFree;

/**
 * Queued job state
 */
public enum ObdCommandJobState {
	/**
	 * Lifecycle of a queued job; every new job starts as NEW.
	 */
	NEW, RUNNING, FINISHED, EXECUTION_ERROR, QUEUE_ERROR
}
