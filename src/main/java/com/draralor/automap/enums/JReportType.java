/*
 * Ties each report kind to an integer code. find() maps a code back to its constant: for example,
 * 99 gives EXTERNAL, and an unlisted code gives null.
 */
package com.draralor.automap.enums;

public enum JReportType {
	CAR(1), CARS_GROUPS(2), CARS_LIST(3), EXTERNAL(99);

	int type;

	private JReportType(int jRepType) {
		this.type = jRepType;
	}

	public int getType() {
		return type;
	}

	public static JReportType find(int type) {
		for (JReportType enumValue : JReportType.values()) {
			if (enumValue.getType() == type) {
				return enumValue;
			}
		}
		return null;
	}

}
