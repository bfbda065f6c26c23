/* Stand-in support for the AMap SDK stand-ins (not an SDK class): the places table that the
 * stand-in location, geocoding and POI search answer from, read from the class-path resource
 * /com/amap/api/services/places.csv, plus great-circle distances. No network is used. */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInPlaces {
    public static final String RESOURCE = "/com/amap/api/services/places.csv";
    private static final int COLUMNS = 13;
    private static final double EARTH_RADIUS_M = 6371008.8;

    private static List<Place> places;

    private StandInPlaces() {
    }

    /** One row of the places file. */
    public static final class Place {
        public final String name;
        public final String address;
        public final double latitude;
        public final double longitude;
        public final String province;
        public final String city;
        public final String cityCode;
        public final String district;
        public final String adCode;
        public final String township;
        public final String street;
        public final String number;
        public final String building;

        Place(String[] c) {
            name = c[0];
            address = c[1];
            latitude = Double.parseDouble(c[2]);
            longitude = Double.parseDouble(c[3]);
            province = c[4];
            city = c[5];
            cityCode = c[6];
            district = c[7];
            adCode = c[8];
            township = c[9];
            street = c[10];
            number = c[11];
            building = c[12];
        }

        /** Province, city, district, township, street and number run together. */
        public String formatAddress() {
            return province + city + district + township + street + number;
        }

        public double distanceTo(double lat, double lng) {
            return distanceMetres(latitude, longitude, lat, lng);
        }
    }

    /** All places, in file order. */
    public static synchronized List<Place> all() {
        if (places == null) {
            places = Collections.unmodifiableList(load());
        }
        return places;
    }

    /** The place closest to the point, or null if none lies within maxMetres. */
    public static Place nearest(double lat, double lng, double maxMetres) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : all()) {
            double d = p.distanceTo(lat, lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return bestDistance <= maxMetres ? best : null;
    }

    /** Great-circle (haversine) distance in metres between two points given in degrees. */
    public static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static List<Place> load() {
        InputStream in = StandInPlaces.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException("places file not on the class path: " + RESOURCE);
        }
        List<Place> result = new ArrayList<Place>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String line = reader.readLine(); // header
                int lineNo = 1;
                while ((line = reader.readLine()) != null) {
                    lineNo++;
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String[] cells = line.split(",", -1);
                    if (cells.length != COLUMNS) {
                        throw new IllegalStateException(RESOURCE + ":" + lineNo + ": expected "
                                + COLUMNS + " columns, found " + cells.length);
                    }
                    for (int i = 0; i < cells.length; i++) {
                        cells[i] = cells[i].trim();
                    }
                    try {
                        result.add(new Place(cells));
                    } catch (NumberFormatException e) {
                        throw new IllegalStateException(RESOURCE + ":" + lineNo + ": bad coordinate", e);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + RESOURCE, e);
        }
        return result;
    }
}
