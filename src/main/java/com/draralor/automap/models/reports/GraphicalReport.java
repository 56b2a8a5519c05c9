package com.draralor.automap.models.reports;

import com.draralor.automap.models.CarHistory;

import java.util.List;

/**
 * Track of a car over an interval with the events that happened on it.
 */
public class GraphicalReport {
    private List<CarHistory> speedTracks;
    private List<Event> events;

    public List<CarHistory> getSpeedTracks() {
        return speedTracks;
    }

    public List<Event> getEvents() {
        return events;
    }

    /**
     * Event on the track: time (epoch milliseconds), text and position.
     */
    public static class Event {
        private long date;
        private String info;
        private Double lat;
        private Double lng;

        public long getDate() {
            return date;
        }

        public String getInfo() {
            return info;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }
    }
}
