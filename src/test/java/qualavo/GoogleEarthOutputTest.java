/*
 * Runs GoogleEarthOutput.createKMLOutput against template folders and opens the written KMZ as a
 * zip to check its entries and the text of doc.kml. Waypoints go in as a TreeSet ordered by date,
 * and the track comes from QualaVoMain.tool, which the first test sets.
 */
package qualavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Test;

public class GoogleEarthOutputTest extends SettingsRestoringTest {
	/**
	 * The second waypoint has date 46000.6, after the photo's 46000.5, and altitude -777, which
	 * reads as 0 m.
	 */
	private TreeSet waypoints(File photo, File other) {
		TreeSet w = new TreeSet();
		w.add(photoWaypoint(photo));
		w.add(new OziWaypoint("2,P2,-37.820000,144.970000,46000.6,0,1,3,0,65535,,0,0,0,-777,6,0,17,0,10.0,2,"
				+ other + ",,"));
		return w;
	}

	@Test
	public void buildsKmzFromTemplate() throws Exception {
		File photo = TestImages.jpeg(tmp.newFile("photo1.jpg"), 320, 240);
		File other = tmp.newFile("notes.txt");
		File track = tmp.newFile("track.plt");
		// Six header lines come first, then three points at 100, 110 and 120 feet.
		Files.write(track.toPath(), ("OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\n"
				+ "Reserved 3\n0,2,255,Track,0,0,2,8421376\n3\n" + "-37.8100,144.9600,1,100,46000.4\n"
				+ "-37.8150,144.9650,0,110,46000.55\n" + "-37.8200,144.9700,0,120,46000.65\n").getBytes());
		QualaVoMain.tool = new QualaVoMain(track);
		File kmz = new File(tmp.getRoot(), "out.kmz");

		assertTrue(new GoogleEarthOutput(waypoints(photo, other), null, new File("templates/kmz"), kmz).createKMLOutput());

		try (ZipFile zip = new ZipFile(kmz)) {
			// A thumbnail entry is expected even for the text file, beside the photo's full copy
			// and its own thumbnail.
			for (String name : new String[] { "images/splash_small.jpg", "images/photo1.jpg", "images/photo1_small.jpg",
					"images/notes_small.jpg" })
				assertNotNull(name, zip.getEntry(name));
			String doc = new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), "UTF-8");
			// Splitting on the opening tag yields one more piece than there are tags, so three
			// placemarks are expected.
			assertEquals(3, doc.split("<Placemark>").length - 1);
			assertTrue(doc, doc.contains("<name>photo1</name>") && doc.contains("<name>notes</name>"));
			// the photo gets its own thumbnail's size, not the last one's (the note's 160 x 160)
			assertTrue(doc, doc.contains("photo1_small.jpg\" width=\"160\" height=\"120\""));
			// Track heights show as whole metres cut down, not rounded: 120 ft is 36.576 m but
			// shows as 36.
			assertTrue(doc, doc.contains("144.960000,-37.810000,30\n\n144.965000,-37.815000,33\n\n144.970000,-37.820000,36"));
		}
	}

	@Test
	public void numberedPlaceholdersTakeTheirOwnFileAndDollarSignsStay() throws Exception {
		File tpl = tmp.newFolder("tpl");
		// @@thumb1 must not match the front of @@thumb10; each token takes the file named by the
		// whole token.
		Files.write(new File(tpl, "doc.kml").toPath(), "A @@thumb1\nB @@thumb10\n@@thumbs\n".getBytes());
		Files.write(new File(tpl, "thumb1.html").toPath(), "one @@fnmx".getBytes());
		Files.write(new File(tpl, "thumb10.html").toPath(), "ten".getBytes());
		Files.write(new File(tpl, "thumb.kml").toPath(), "costs $1 @@fnme".getBytes());
		TreeSet w = new TreeSet();
		// The dollar signs in this file name and in thumb.kml must reach the output as written,
		// not be read as regular expression group references.
		w.add(photoWaypoint(TestImages.jpeg(tmp.newFile("a$2.jpg"), 8, 8)));
		File kmz = new File(tmp.getRoot(), "out.kmz");

		assertTrue(new GoogleEarthOutput(w, null, tpl, kmz).createKMLOutput());
		try (ZipFile zip = new ZipFile(kmz)) {
			assertEquals("A one a$2\n\nB ten\n\ncosts $1 a$2.jpg\n\n",
					new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void filtersByDistanceAndRefusesMissingTemplate() throws Exception {
		TreeSet w = waypoints(new File("near.jpg"), new File("far.jpg"));
		GoogleEarthOutput out = new GoogleEarthOutput(w, null, new File(tmp.getRoot(), "no-template"),
				new File(tmp.getRoot(), "out.kmz"));
		QualaVoMain.properties.setProperty("filterbyloc", "true");
		QualaVoMain.properties.setProperty("filterlat", "-37.8137");
		QualaVoMain.properties.setProperty("filterlong", "144.9632");
		QualaVoMain.properties.setProperty("filterdist", "100");
		// The photo waypoint is about 14 m from the filter centre and the other about 900 m,
		// against a 100 m limit.
		assertTrue(out.meetsFilterConditions((OziWaypoint) w.first()));
		assertFalse(out.meetsFilterConditions((OziWaypoint) w.last()));

		// The template folder does not exist, so the export reports false.
		assertFalse(out.createKMLOutput());
	}
}
