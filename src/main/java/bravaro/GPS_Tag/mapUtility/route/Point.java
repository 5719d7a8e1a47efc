/*
 * Mutable holder for a named map point: coordinates, icon address and description.
 */
package bravaro.GPS_Tag.mapUtility.route;

public class Point {
    public String mName;
    public String mIconUrl;
    public double mLatitude;
    public double mLongitude;
    public String mDescription;
}
