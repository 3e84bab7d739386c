package qualavo;

import java.util.Date;

/**
 * Converts between OziExplorer's day count (days since 30 Dec 1899) and Date.
 */
public class ImageDateReader {
	// the day count of 1 Jan 1970 00:00 UTC
	private static final double EPOCH_DAYS = 25569.0;
	static final double MILLIS_PER_DAY = 86400000.0;

	public static Date millisSince1970(double days) {
		return new Date(Math.round((days - EPOCH_DAYS) * MILLIS_PER_DAY));
	}

	public static double daysSince1900(Date date) {
		return date.getTime() / MILLIS_PER_DAY + EPOCH_DAYS;
	}
}
