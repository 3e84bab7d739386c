package qualavo;

/**
 * One point of a track: position in degrees, height in metres, time in milliseconds since 1970.
 */
public class TrackPoint {
	private double lat, lon, height;
	private long time;

	public TrackPoint(double lat, double lon, double height, long time) {
		this.lat = lat;
		this.lon = lon;
		this.height = height;
		this.time = time;
	}

	// OziExplorer files give altitudes in feet, -777 for none
	static double feetToMetres(double feet) {
		if (feet == -777)
			return 0;
		return feet * 0.3048;
	}

	public double getLat() {
		return lat;
	}

	public double getLong() {
		return lon;
	}

	public double getHeight() {
		return height;
	}

	public long getTime() {
		return time;
	}
}
