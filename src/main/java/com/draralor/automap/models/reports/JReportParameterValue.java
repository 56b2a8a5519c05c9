package com.draralor.automap.models.reports;

/**
 * A value that a report parameter can take: a car, a group or a value from the server's list.
 */
public interface JReportParameterValue {
    Long getId();

    String getName();

    /**
     * Value from the server's list of a lib parameter.
     */
    class Value implements JReportParameterValue {
        private Long id;
        private String name;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
