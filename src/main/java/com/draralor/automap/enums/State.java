package com.draralor.automap.enums;

/**
 * Selection state of an organisation: none, all or some of its groups are selected.
 */
public enum State {
	NOT_SELECTED, SELECTED_ALL, SELECTED_NOT_ALL
}
