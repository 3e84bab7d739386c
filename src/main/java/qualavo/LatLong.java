/*
 * Holds a latitude and longitude in degrees, fixed at construction; no range is checked.
 */
package qualavo;

/**
 * A position in degrees.
 */
public class LatLong {
	private double lat, lon;

	public LatLong(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLong() {
		return lon;
	}
}
