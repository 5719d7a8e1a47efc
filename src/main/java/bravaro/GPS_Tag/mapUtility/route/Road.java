/*
 * Mutable route holder whose coordinate and point arrays start empty rather than null.
 */
package bravaro.GPS_Tag.mapUtility.route;

public class Road {
    public String mName;
    public int mWidth;
    public int mColor;
    public double[][] mRoute = new double[0][];
    public Point[] mPoints = new Point[0];
    public String mDescription;
}
