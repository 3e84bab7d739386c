package qualavo;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Gives each test a temporary folder and puts back the shared settings it changes. */
public abstract class SettingsRestoringTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Properties settings = (Properties) QualaVoMain.properties.clone();

	@After
	public void restoreSettings() {
		QualaVoMain.properties.putAll(settings);
		// the KMZ export leaves this switch on
		StringReplacer.escapeQuote = false;
	}

	/** A waypoint line as an OziExplorer .wpt holds it, 100 m high, at 12:00 UTC on 9 Dec 2025. */
	static OziWaypoint photoWaypoint(File photo) {
		return new OziWaypoint("1,P1,-37.813600,144.963100,46000.5,0,1,3,0,65535,,0,0,0,328,6,0,17,0,10.0,2,"
				+ photo + ",,");
	}
}
