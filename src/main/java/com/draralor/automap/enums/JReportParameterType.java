/*
 * Links each report parameter data type to its string form. find() looks up a type by that string.
 */
package com.draralor.automap.enums;

/**
 * jReport parameter types
 */
public enum JReportParameterType {
	TEXT("text"), INT("int"), NUM("num"), DATE("date");

	String type;

	private JReportParameterType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Unknown or null input gives null, so callers must handle a missing type.
	 */
	public static JReportParameterType find(String type) {
		for (JReportParameterType enumValue : JReportParameterType.values()) {
			if (enumValue.getType().equals(type)) {
				return enumValue;
			}
		}
		return null;
	}
}
