/*
 * Nests the ride types: ActivitiesBean holds a ride's totals and its route as a list of
 * LocationBean points, each with longitude, latitude and altitude. The outer class has no fields
 * or methods of its own. No value is parsed or checked here, so a field absent from the source
 * stays null.
 */
package com.cn.belveto.map;

import java.util.List;

/**
 * One recorded ride as the server lists it. All values are kept as the strings received.
 */
public class ActivitiesInfo {

    /**
     * A mutable bean with one getter and setter per field; the numeric strings must be parsed by
     * whoever reads them.
     */
    public static class ActivitiesBean {
        /** distance in km, timeInterval the start in epoch seconds, time the duration in seconds */
        private String distance;
        private String timeInterval;
        private String time;
        private String topSpeed;
        /**
         * Null until set. The getter returns the stored list itself, so changes to it show in this
         * bean.
         */
        private List<LocationBean> location;

        public String getDistance() {
            return distance;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public String getTimeInterval() {
            return timeInterval;
        }

        public void setTimeInterval(String timeInterval) {
            this.timeInterval = timeInterval;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(String topSpeed) {
            this.topSpeed = topSpeed;
        }

        public List<LocationBean> getLocation() {
            return location;
        }

        public void setLocation(List<LocationBean> location) {
            this.location = location;
        }

        /**
         * One route point. Its three values stay text, so a reader must parse them and handle null
         * or unparsable ones.
         */
        public static class LocationBean {
            private String longitude;
            private String latitude;
            private String altitude;

            public String getLongitude() {
                return longitude;
            }

            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }

            public String getLatitude() {
                return latitude;
            }

            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }

            public String getAltitude() {
                return altitude;
            }

            public void setAltitude(String altitude) {
                this.altitude = altitude;
            }
        }
    }
}
