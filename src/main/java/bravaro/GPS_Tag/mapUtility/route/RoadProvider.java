/*
 * Builds a KML directions request and parses the answer with a SAX handler that tracks the path of
 * open elements. Step placemarks become Points kept in document order; the placemark holding a
 * LineString gives the route coordinates and its description, and is then dropped so it is not
 * kept as a step. The steps are stored only when Document closes, and any exception while parsing
 * makes the result null.
 */
package bravaro.GPS_Tag.mapUtility.route;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import bravaro.GPS_Tag.W_log;

/**
 * Asks a directions server for a route in KML and reads the answer into a Road.
 */
public class RoadProvider {

	/**
	 * The system property that holds the directions server's address; the public service's by
	 * default.
	 */
	public static final String SERVER = "bravaro.GPS_Tag.route_server";

	public static String getUrl(double fromLat, double fromLon, double toLat, double toLon,
			String lang) {
		// Locale.US keeps a dot as the decimal mark, and %f gives six decimals, so 60.1 is sent as
		// 60.100000.
		return String.format(Locale.US, "%s?output=kml&hl=%s&saddr=%f,%f&daddr=%f,%f",
				System.getProperty(SERVER, "http://maps.google.com/maps"), lang, fromLat,
				fromLon, toLat, toLon);
	}

	/**
	 * The document's name, the route line (longitude, latitude pairs) with its placemark's
	 * description, and the step placemarks. Null when the answer cannot be read.
	 */
	public static Road getRoute(InputStream is) {
		KmlHandler handler = new KmlHandler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
		} catch (Exception e) {
			W_log.d(e);
			return null;
		}
		return handler.road;
	}

	private static class KmlHandler extends DefaultHandler {
		private Road road = new Road();
		private ArrayList<Point> points = new ArrayList<Point>();
		private ArrayList<String> path = new ArrayList<String>();
		private StringBuilder text = new StringBuilder();
		private Point point;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			path.add(qName);
			text.setLength(0);
			if (qName.equals("Placemark"))
				point = new Point();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Popping first leaves only the enclosing elements in path, so the last entry is the
			// parent.
			path.remove(path.size() - 1);
			String value = text.toString().trim();
			text.setLength(0);
			boolean inPlacemark = path.contains("Placemark");

			if (qName.equals("name") && inPlacemark) {
				point.mName = value;
			} else if (qName.equals("name") && path.get(path.size() - 1).equals("Document")) {
				road.mName = value;
			} else if (qName.equals("description") && inPlacemark) {
				point.mDescription = value;
			} else if (qName.equals("href") && inPlacemark) {
				point.mIconUrl = value;
			} else if (qName.equals("coordinates") && path.contains("LineString")) {
				// Pairs split on any whitespace: "30.3,60.1,0 30.2,60.1,0" gives [30.3, 60.1] and
				// [30.2, 60.1], longitude first, height dropped.
				String[] pairs = value.split("\\s+");
				road.mRoute = new double[pairs.length][];
				for (int i = 0; i < pairs.length; i++) {
					String[] lonLat = pairs[i].split(",");
					road.mRoute[i] = new double[] { Double.parseDouble(lonLat[0]),
							Double.parseDouble(lonLat[1]) };
				}
				// The description closed before the geometry, so the line's placemark already
				// holds it.
				road.mDescription = point.mDescription;
				// A null point also keeps this placemark out of the steps, as the Placemark test
				// below needs it set.
				point = null;
			} else if (qName.equals("coordinates") && path.contains("Point") && point != null) {
				String[] lonLat = value.split(",");
				point.mLongitude = Double.parseDouble(lonLat[0]);
				point.mLatitude = Double.parseDouble(lonLat[1]);
			} else if (qName.equals("Placemark") && point != null) {
				points.add(point);
			} else if (qName.equals("Document")) {
				road.mPoints = points.toArray(new Point[points.size()]);
			}
		}
	}
}
