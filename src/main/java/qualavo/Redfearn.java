/*
 * Converts a latitude and longitude to UTM easting, northing and zone with Redfearn's series
 * expansion. The constructor fixes the ellipsoid once, so a missing or non-numeric property fails
 * there. After that, getUTMFromLatLong reads only the two derived fields and can be called any
 * number of times.
 */
package qualavo;

import java.util.Properties;

/**
 * Redfearn's formulas for the transverse Mercator projection in UTM zones: 6 degree zones, scale
 * factor 0.9996 on the central meridian, false easting 500000 m and false northing 10000000 m
 * south of the equator. The ellipsoid comes from the semiMajorAxis and inverseFlattening
 * properties.
 */
public class Redfearn {
	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 500000;
	private static final double FALSE_NORTHING_SOUTH = 10000000;

	private double a, e2;

	public Redfearn(Properties p) {
		a = Double.parseDouble(p.getProperty("semiMajorAxis"));
		double f = 1 / Double.parseDouble(p.getProperty("inverseFlattening"));
		// This is the first eccentricity squared: an inverse flattening of 298.257223563 gives
		// about 0.0066944.
		e2 = f * (2 - f);
	}

	public UTM getUTMFromLatLong(LatLong ll) {
		// Zones are counted from 180° west. Longitude 144.9631 gives floor(54.16) + 1 = 55, whose
		// central meridian is 55 * 6 - 183 = 147°, so omega is about -2.04° in radians.
		int zone = (int) Math.floor((ll.getLong() + 180) / 6) + 1;
		double phi = Math.toRadians(ll.getLat());
		double omega = Math.toRadians(ll.getLong() - (zone * 6 - 183));

		// meridian distance
		double e4 = e2 * e2, e6 = e4 * e2;
		double a0 = 1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256;
		double a2 = 3.0 / 8 * (e2 + e4 / 4 + 15 * e6 / 128);
		double a4 = 15.0 / 256 * (e4 + 3 * e6 / 4);
		double a6 = 35 * e6 / 3072;
		double m = a * (a0 * phi - a2 * Math.sin(2 * phi) + a4 * Math.sin(4 * phi) - a6 * Math.sin(6 * phi));

		double sin = Math.sin(phi), cos = Math.cos(phi);
		double w = 1 - e2 * sin * sin;
		double rho = a * (1 - e2) / Math.pow(w, 1.5);
		double nu = a / Math.sqrt(w);
		double psi = nu / rho, psi2 = psi * psi, psi3 = psi2 * psi, psi4 = psi3 * psi;
		double t = Math.tan(phi), t2 = t * t, t4 = t2 * t2, t6 = t4 * t2;
		double wc = omega * cos, wc2 = wc * wc, wc4 = wc2 * wc2, wc6 = wc4 * wc2;

		double easting = K0 * nu * wc * (1 + wc2 / 6 * (psi - t2)
				+ wc4 / 120 * (4 * psi3 * (1 - 6 * t2) + psi2 * (1 + 8 * t2) - psi * 2 * t2 + t4)
				+ wc6 / 5040 * (61 - 479 * t2 + 179 * t4 - t6));

		double nt = nu * t;
		double northing = K0 * (m + nt * wc2 / 2 + nt * wc4 / 24 * (4 * psi2 + psi - t2)
				+ nt * wc6 / 720 * (8 * psi4 * (11 - 24 * t2) - 28 * psi3 * (1 - 6 * t2) + psi2 * (1 - 32 * t2)
						- psi * 2 * t2 + t4)
				+ nt * wc6 * wc2 / 40320 * (1385 - 3111 * t2 + 543 * t4 - t6));

		// Latitude exactly 0 counts as north and gets no false northing.
		if (ll.getLat() < 0)
			northing += FALSE_NORTHING_SOUTH;
		// The false easting keeps points west of the central meridian positive, for example about
		// 320704 m at longitude 144.9631.
		return new UTM(FALSE_EASTING + easting, northing, zone);
	}
}
