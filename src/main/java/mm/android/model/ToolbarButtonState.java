/*
 * Lists the display states a toolbar button can take, each with a fixed integer code and a text
 * form. fromInt and fromString scan values() for a match and return null when none is found, so
 * callers must check the result.
 */
package mm.android.model;

import java.io.Serializable;

import mc.android.util.Util;

public enum ToolbarButtonState implements Serializable {
	ANY(0, "ANY"),
	ENABLED(1, "ENABLED"),
	DISABLED(2, "DISABLED"),
	ACTIVE(3, "ACTIVE"),
	HIDDEN(4, "HIDDEN");
	
	// internal data
	private int value;
	private String strVal;
	
	// ctor
	private ToolbarButtonState(int value, String strVal) {
		this.value = value;
		this.strVal = strVal;
	}
	
	// public methods
	public int toInt() {
		return this.value;
	}
	
	public String toString() {
		return this.strVal;
	}
	
	public static ToolbarButtonState fromInt(int value) {
		for (ToolbarButtonState d : ToolbarButtonState.values())
			if (d.toInt() == value)
				return d;
		return null;
	}
	
	public static ToolbarButtonState fromString(String strVal) {
		if (Util.isEmpty(strVal))
			return null;
		
		for (ToolbarButtonState d : ToolbarButtonState.values())
			if (d.toString().equalsIgnoreCase(strVal))
				return d;
		
		return null;
	}

}
