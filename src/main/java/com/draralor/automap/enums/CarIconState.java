package com.draralor.automap.enums;

/**
 * State of a car icon, as the server and IconUtils number it.
 */
public enum CarIconState {
	INACTIVE(0), ACTIVE(1), SELECTED(2);

	private final int value;

	CarIconState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
