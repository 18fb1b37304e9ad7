/*
 * Converts WGS-84 latitude and longitude to GCJ-02 by adding offsets built from a base polynomial
 * plus three sine terms, computed around the point (105, 35). The offsets are then scaled to
 * degrees on an ellipsoid with semi-major axis A and eccentricity squared EE. Points outside the
 * min/max longitude and latitude box are returned unchanged. sinWave and sinWaveLon use the same
 * formula, as do sinWaveThird and sinWaveLonThird.
 */
package app;

import android.location.Location;

abstract class CoordTransform {
    static double maxLon = 137.8347;
    static double minLon = 72.004;
    static double maxLat = 55.8271;
    static double minLat = 0.8293;
    static double A = 6378245.0; // 长半轴

    static double EE = 0.00669342162296594323; // 偏心率平方

    static double transformLatBase(double x, double y) {

        return 2 * x + (-100) + 3 * y + 0.2 * y * y + 0.1 * x * y + (0.2 * Math.sqrt(Math.abs(x)));
    }

    static double sinWave(double x) {

        return (20.0 * Math.sin(6 * x * Math.PI) + 20.0 * Math.sin(2 * x * Math.PI)) * 2.0 / 3.0;
    }

    static double sinWaveThird(double y) {

        return (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
    }

    static double sinWaveLong(double y) {

        return (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
    }

    static double transformLonBase(double x, double y) {

        return 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
    }

    static double sinWaveLon(double x) {

        return (20.0 * Math.sin(6 * x * Math.PI) + 20.0 * Math.sin(2 * x * Math.PI)) * 2.0 / 3.0;
    }

    static double sinWaveLonThird(double x) {

        return (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
    }

    static double sinWaveLonLong(double x) {

        return (150 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
    }

    /**
     * 84 to 火星坐标系 (GCJ-02) World Geodetic System ==> Mars Geodetic System
     */
    static Location transformLatLng(double lat, double lon) {

        Location la = new Location("");

        // Example: longitude 10 is below minLon 72.004, so the input comes back unchanged.
        if (isOutOfChina(lat, lon)) {
            la.setLatitude(lat);
            la.setLongitude(lon);

            return la;
        }

        // Both offsets take the longitude difference as x and the latitude difference as y.
        double dLat = latOffset(lon - 105.0, lat - 35.0);

        double dLon = lonOffset(lon - 105.0, lat - 35.0);

        double radLat = lat / 180.0 * Math.PI;

        double magic = Math.sin(radLat);

        // magic = 1 − EE·sin²(lat). The meridian radius of curvature is then A(1−EE)/magic^1.5 and
        // the parallel radius is A/sqrt(magic)·cos(lat).
        magic = 1 - EE * magic * magic;

        double sqrtMagic = Math.sqrt(magic);

        // Turns the offset into degrees as offset·180/(radius·π); at the equator magic is 1, so
        // the divisor is just A(1−EE)·π.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);

        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);

        la.setLatitude(lat + dLat);

        la.setLongitude(lon + dLon);

        return la;
    }

    public static boolean isOutOfChina(double lat, double lon) {

        // A point lying exactly on a limit counts as inside, since only strictly smaller or larger
        // values return true.
        if (lon < minLon || lon > maxLon) {

            return true;
        } else return lat < minLat || lat > maxLat;
    }

    static double latOffset(double x, double y) {

        return transformLatBase(x, y) + sinWave(x) + sinWaveThird(y) + sinWaveLong(y);
    }

    static double lonOffset(double x, double y) {

        return transformLonBase(x, y) + sinWaveLon(x) + sinWaveLonThird(x) + sinWaveLonLong(x);
    }

    public static Location transformLocation(Location wgLoc) { // World Geodetic System

        return transformLatLng(wgLoc.getLatitude(), wgLoc.getLongitude());
    }
}
