/*
 * Names each string the OBD code uses: broadcast action and preference names, and command texts
 * for the adapter. Each constant holds one string, read through getValue; ObdCommand passes that
 * string to its superclass and keeps the constant's name apart.
 */
package com.symeria.SoundRacerFree;

public enum ObdCommandId {
	
		/**
		 * Unlike the other constants, this value is a readable label rather than an action name or
		 * command text.
		 */
		ENGINE_RPM("Engine RPM"),
		/**
		 * The action strings use the com.symeria.SoundRacer prefix, not this package's name.
		 * Senders and receivers must use the same constant.
		 */
		PREF_ID("com.symeria.SoundRacer.prefs"),		
		LOGFILE_ID("com.symeria.SoundRacer.logfile"),
		OBDII_INIT_ACTION("com.symeria.SoundRacer.init"),
		OBDII_ACTION_RPM("com.symeria.SoundRacer.rpm"),
		OBDII_ACTION_INFO("com.symeria.SoundRacer.info"),
		OBDII_ACTION_MSG("com.symeria.SoundRacer.mgs"),

		OBDII_BT_ACTION_FOUND("com.symeria.SoundRacer.bt.found"), //new device detected


		OBDII_BT_ACTION_CLEARLIST("com.symeria.SoundRacer.bt.clear"), //device list cleared

		OBDII_WORKING_PROTOCOL("com.symeria.SoundRacer.working"), // working protocol arrived

		OBDII_TRIED_PROGRESS("com.symeria.SoundRacer.tried"), // protocol tried
		
		OBDII_BT_ACTION_ABORT("com.symeria.SoundRacer.abort"),//connection aborted
		
		OBDII_COMMAND_RESET("AT Z"), //reset
		OBDII_COMMAND_ECHOOFF("AT E0"),
		OBDII_COMMAND_LINEFEEDOFF("AT L0"),
		/**
		 * Each TIMEOUT_ constant carries a two-digit hexadecimal argument, and the numbers in the
		 * names rise with it, from 19 for 103 up to FF for 1044.
		 */
		OBDII_COMMAND_TIMEOUT_103("AT ST 19"),
		OBDII_COMMAND_TIMEOUT_155("AT ST 26"),
		OBDII_COMMAND_TIMEOUT_205("AT ST 32"),
		OBDII_COMMAND_TIMEOUT_303("AT ST 4A"),
		OBDII_COMMAND_TIMEOUT_401("AT ST 62"),
		OBDII_COMMAND_TIMEOUT_500("AT ST 7A"),
		OBDII_COMMAND_TIMEOUT_1044("AT ST FF"),

		/**
		 * The PROTOCOL_ constants differ only in the final character, 0 to 9 then A to C.
		 */
		OBDII_COMMAND_PROTOCOL_0("AT SP 0"), //automatic
		OBDII_COMMAND_PROTOCOL_1("AT SP 1"),
		OBDII_COMMAND_PROTOCOL_2("AT SP 2"),
		OBDII_COMMAND_PROTOCOL_3("AT SP 3"),
		OBDII_COMMAND_PROTOCOL_4("AT SP 4"),
		OBDII_COMMAND_PROTOCOL_5("AT SP 5"),
		OBDII_COMMAND_PROTOCOL_6("AT SP 6"),
		OBDII_COMMAND_PROTOCOL_7("AT SP 7"),
		OBDII_COMMAND_PROTOCOL_8("AT SP 8"),
		OBDII_COMMAND_PROTOCOL_9("AT SP 9"),
		OBDII_COMMAND_PROTOCOL_A("AT SP A"),
		OBDII_COMMAND_PROTOCOL_B("AT SP B"),
		OBDII_COMMAND_PROTOCOL_C("AT SP C"),
		OBDII_COMMAND_HEADERS_OFF("AT H0"), //headers off 
		OBDII_COMMAND_SPACE_OFF("AT S0"),
		OBDII_PP_COMMAND("AT PP SP 0"),
		OBDII_COMMAND_INFO("AT I"),
		/**
		 * The standard OBD-II request for mode 01, PID 0C, the engine speed.
		 */
		OBDII_COMMAND_RPM("01 0C"),
		OBDII_COMMAND_REPEAT(""), //empty command
		OBDII_COMMAND_KEYWORD_OFF("AT KW0"), //keywords off
		OBDII_COMMAND_KEYWORD_ON("AT KW1"),
		OBDII_COMMAND_TIMEOUT_ADAPTIVE_0("AT AT0"),
		OBDII_COMMAND_TIMEOUT_ADAPTIVE_1("AT AT1"),
		OBDII_COMMAND_TIMEOUT_ADAPTIVE_2("AT AT2"),
		OBDII_COMMAND_STOP("S"), 
		OBDII_COMMAND_PROTOCOL_NUMBER("AT DPN"), 
		OBDII_COMMAND_PROTOCOL_DESCRIBE("AT DP"), 
		OBDII_COMMAND_SLOW_INIT("AT SI"), 
		OBDII_COMMAND_FAST_INIT("AT FI"), 
		OBDCOMMAND_TIMEOUT("800"); 

		/**
		 * Set once by the constructor and final, so each constant's text is fixed.
		 */
		private final String value;

		private ObdCommandId(String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;		
	}
}
