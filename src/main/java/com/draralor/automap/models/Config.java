package com.draralor.automap.models;

/**
 * Server configuration: the websocket port and the monitoring settings.
 */
public class Config {
    private int port;
    private Monitor monitor;

    public int getPort() {
        return port;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public static class Monitor {
        /**
         * Minutes since the last update while a car still counts as active.
         */
        private long stayActive;
        /**
         * Seconds between recounts of the cars.
         */
        private long carsUpdateTime;

        public long getStayActive() {
            return stayActive;
        }

        public long getCarsUpdateTime() {
            return carsUpdateTime;
        }
    }
}
