package qualavo;

/**
 * One waypoint of an OziExplorer waypoint file (.wpt), read from its comma separated line.
 * Ordered by date, then by file attachment name.
 */
public class OziWaypoint implements Comparable {
	public double latitude, longitude;
	// in metres; 0 where the file holds none
	public double altitude;
	// days since 30 Dec 1899
	public double date;
	public String fileAttachmentName;

	public OziWaypoint(String line) {
		String[] f = line.split(",");
		latitude = Double.parseDouble(f[2].trim());
		longitude = Double.parseDouble(f[3].trim());
		date = Double.parseDouble(f[4].trim());
		altitude = TrackPoint.feetToMetres(Double.parseDouble(f[14].trim()));
		fileAttachmentName = f[21].trim();
	}

	public double distanceFrom(double lat, double lon) {
		return StringReplacer.distanceBetween(latitude, longitude, lat, lon);
	}

	public int compareTo(Object o) {
		OziWaypoint w = (OziWaypoint) o;
		int c = Double.compare(date, w.date);
		if (c == 0)
			c = fileAttachmentName.compareTo(w.fileAttachmentName);
		return c;
	}
}
