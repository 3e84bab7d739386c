package qualavo;

/**
 * A UTM position: easting and northing in metres, and the zone's number.
 */
public class UTM {
	private double easting, northing;
	private int zone;

	public UTM(double easting, double northing, int zone) {
		this.easting = easting;
		this.northing = northing;
		this.zone = zone;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	public int getZone() {
		return zone;
	}
}
