/*
 * Tests how StringReplacer fills @@ tokens from a waypoint, an image file, a track point and the
 * settings. It also tests the static coordinate, grid, time-zone and course helpers. The base
 * class resets the properties and escapeQuote after each test.
 */
package qualavo;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class StringReplacerTest extends SettingsRestoringTest {
	private StringReplacer replacerFor(File photo) {
		// Every token below is written with @@, so this setting is expected to be @@.
		StringReplacer r = new StringReplacer(QualaVoMain.properties.getProperty("htmlStringRepChar"));
		r.setDatum("WGS 84");
		r.setOziWaypoint(photoWaypoint(photo));
		return r;
	}

	@Test
	public void fillsWaypointTokens() throws Exception {
		File photo = TestImages.jpegWithModel(tmp.newFile("photo1.jpg"), "TestCam 7");
		StringReplacer r = replacerFor(photo);
		// UTM as PROJ gives it: 320704.446 E, 5812911.700 N, zone 55 south
		assertEquals("-37.813600 144.963100 S E 320704 5812911 55 207129 99 328",
				r.processString("@@lat @@long @@reflat @@reflong @@east @@north @@zone @@grid6 @@alt @@calt", false));
		assertEquals("14479411.62 09 Dec 2025 12:00:00 TestCam 7 64x48",
				r.processString("@@dist @@utcdate @@metadataModel@@ @@imgwidthx@@imgheight", false));

		QualaVoMain.watermarkProperties.setProperty("testCaption", "@@fnmx/@@reflat");
		assertEquals("photo1\\S", r.processString("testCaption", StringReplacer.WATERMARK_PROPERTIES));

		r.setImageFile(new File("photos/README"));
		// A name with no extension gives the same result with both tokens.
		assertEquals("README README", r.processString("@@fnmx @@fnme", false));
	}

	@Test
	public void trackPointTokensUseThePointsTime() throws Exception {
		StringReplacer r = replacerFor(new File("photo1.jpg"));
		// the photo is at 12:00:00 UTC; the point an hour and a second later
		r.setTrackPoint(new TrackPoint(-37.8, 144.9, 10, ImageDateReader.millisSince1970(46000.5).getTime() + 3601000));
		assertEquals("13 00 01 12 00 00", r.processString("@@tkutctime @@utctime", false));
	}

	@Test
	public void convertsCoordinatesAndOffsets() {
		// 0.5125 degrees is 30.75 minutes, and 0.75 minutes is 45.00 seconds.
		assertEquals("-33° 30' 45.00\"", StringReplacer.toDMS(-33.5125));
		assertEquals("-33° 30.750'", StringReplacer.toDMM(-33.5125));
		// west of Greenwich by less than a degree
		assertEquals("-0° 7' 39.36\"", StringReplacer.toDMS(-0.1276));
		assertEquals("-0° 7.656'", StringReplacer.toDMM(-0.1276));
		assertEquals(-0.1276, StringReplacer.toDecimalDegrees("-0° 7' 39.36\""), 1e-9);
		StringReplacer.escapeQuote = true;
		// With escapeQuote set, the seconds mark becomes two apostrophes.
		assertEquals("-33° 30' 45.00''", StringReplacer.toDMS(-33.5125));

		assertEquals(-33.5125, StringReplacer.toDecimalDegrees("-33° 30' 45\""), 1e-9);
		// -1000 comes back where the text cannot be read as degrees, minutes and seconds.
		assertEquals(-1000, StringReplacer.toDecimalDegrees("-33 30"), 0);
		assertEquals(-1000, StringReplacer.toDecimalDegrees("a b c"), 0);

		// Each coordinate gives its last five digits to the nearest ten: 34567 gives 3457, and
		// 12345 gives 1235.
		assertEquals("34571235", StringReplacer.toGrid8(334567, 5812345));
		assertEquals("S", StringReplacer.latRef(0));
		assertEquals("W", StringReplacer.longRef(0));

		assertEquals("+10:30", StringReplacer.timeZoneOffset(37800000));
		assertEquals("-10:30", StringReplacer.timeZoneOffset(-37800000));
		// 37800000 ms is 10.5 hours, and a negative half hour keeps its sign with 00 hours.
		assertEquals("-00:30", StringReplacer.timeZoneOffset(-1800000));
	}

	@Test
	public void courseAddsTheBearingOffsetAndWraps() {
		double lax = 33.95, laxLong = -118.4, jfk = 40.63333333333333, jfkLong = -73.78333333333333;
		assertEquals(66, Math.round(StringReplacer.course(lax, laxLong, jfk, jfkLong)));
		QualaVoMain.properties.setProperty("bearingOffset", "300");
		// The bearing from 33.95 N, 118.4 W to 40.63 N, 73.78 W is about 66°. Adding 300 gives
		// 366, which wraps to 6, and adding -100 gives -34, which wraps to 326.
		assertEquals(6, Math.round(StringReplacer.course(lax, laxLong, jfk, jfkLong)));
		QualaVoMain.properties.setProperty("bearingOffset", "-100");
		assertEquals(326, Math.round(StringReplacer.course(new LatLong(lax, laxLong), new LatLong(jfk, jfkLong))));
	}
}
