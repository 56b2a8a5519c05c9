/*
 * Links each non-prompt report parameter type to its string form. find() scans the constants in
 * declared order and returns the one whose string matches.
 */
package com.draralor.automap.enums;

/**
 * types for non-prompt report parameters
 */
public enum JReportNoPromptType {
	IN_CAR_ID("in_car_id"), IN_CARS_IDS("in_cars_ids"), IN_GROUP_ID(
			"in_group_id"), IN_GROUPS_IDS("in_groups_ids");
	
	String type;

	private JReportNoPromptType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Returns null for an unknown string, and also for null, since equals(null) is false.
	 */
	public static JReportNoPromptType find(String type) {
		for (JReportNoPromptType enumValue : JReportNoPromptType.values()) {
			if (enumValue.getType().equals(type)) {
				return enumValue;
			}
		}
		return null;
	}

}
