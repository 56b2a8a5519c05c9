package com.draralor.automap.enums;

/**
 * Kind of a car icon: DIM_2 is rotated to the heading, DIM_3 is a strip of 8 views.
 */
public enum CarIconType {
	DIM_2(0), DIM_3(1);

	private final int value;

	CarIconType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
