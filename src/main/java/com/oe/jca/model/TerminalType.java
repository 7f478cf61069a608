package com.oe.jca.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Describe the terminal types that the Jca model can spit out.
 *
 */
public enum TerminalType {

	/** Not at a terminal. */
	NONE,

	/** Catch all - just a junction of no import. */
	TERMINAL,

	/** (Immediate cause is) Human Error */
	HUMAN_ERROR,

	/** (Exposed by) At Risk Behaviour */
	AT_RISK_BEHAVIOR,

	/** (Evidence of) Repetitive At Risk Behaviour */
	REPETATIVE_AT_RISH_BEHAVIOR,

	/** Definitely reckless behaviour. */
	RECKLESS_BEHAVIOR,

	/** Knowledge of the Hazard/Risk/Harm */
	KNOWLEDGE_OF_HARM;


	/** In memory store of all my terminals. */
	private static Map<String, TerminalType> map = new HashMap<>();

	// Paths (root letter followed by the Y/N answers) that end at a terminal.
	static {
		// Keys are the root letter followed by the Y/N answers taken, matched exactly and
		// case-sensitively. Example: "BYYN" is root B answered Y, Y, N.
		map.put("AY", KNOWLEDGE_OF_HARM);
		map.put("ANYY", TERMINAL);
		map.put("ANNN", TERMINAL);
		map.put("ANYN", KNOWLEDGE_OF_HARM);
		map.put("ANYNN", TERMINAL);
		map.put("ANNYY", RECKLESS_BEHAVIOR);
		map.put("ANNYNYY", AT_RISK_BEHAVIOR);
		map.put("ANNYNYN", HUMAN_ERROR);
		map.put("ANNYNN", TERMINAL);
		map.put("BN", TERMINAL);
		map.put("BYN", TERMINAL);
		map.put("BYYN", HUMAN_ERROR);
		map.put("BYYYY", TERMINAL);
		map.put("BYYYNY", AT_RISK_BEHAVIOR);
		map.put("BYYYNN", RECKLESS_BEHAVIOR);
		map.put("CN", TERMINAL);
		map.put("CYN", TERMINAL);
		map.put("CYYY", TERMINAL);
		map.put("CYYNY", TERMINAL);
		map.put("CYYNNY", TERMINAL);
		map.put("CYYNNN", TERMINAL);
		map.put("DYY", TERMINAL);
		map.put("DYN", TERMINAL);
		map.put("DNY", TERMINAL);
		map.put("DNNYY", TERMINAL);
		map.put("DNNN", TERMINAL);
		map.put("DNNYN", TERMINAL);
		map.put("EY", TERMINAL);
		map.put("ENYY", TERMINAL);
		map.put("ENYN", TERMINAL);
		map.put("ENN", TERMINAL);
	}

	/**
	 * Get the terminal based on the path - if the path is NOT a terminal then return {@link #NONE}.
	 * @param path - an expected path value.
	 * @return either a terminal or {@link #NONE}
	 */
	public static TerminalType get(String path) {
		// A path that is unknown or null is not found and maps to NONE.
		final TerminalType tt = map.get(path);
		return tt == null ? NONE : tt;
	}


}
