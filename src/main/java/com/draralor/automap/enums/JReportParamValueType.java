/*
 * Links each kind of report parameter value to its string form. find() returns the constant whose
 * string matches.
 */
package com.draralor.automap.enums;

/**
 * type of parameter values
 */
public enum JReportParamValueType {
	
	LIB("lib"), EXTERN_LIB("extern_lib"), CARS("cars"),  GROUPS("groups");

	String type;

	private JReportParamValueType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns null when no string matches, including for a null argument.
	 */
	public static JReportParamValueType find(String type) {
		for (JReportParamValueType enumValue : JReportParamValueType.values()) {
			if (enumValue.getType().equals(type)) {
				return enumValue;
			}
		}
		return null;
	}
}
