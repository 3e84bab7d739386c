package qualavo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The program's main class. Holds the settings read from inihelp/ under the working directory and
 * the tool made with the current track file.
 */
public class QualaVoMain {
	public static Properties properties = load("properties");
	public static Properties watermarkProperties = load("watermarkProperties");
	public static Properties outputProperties = load("outputProperties");
	public static Properties mapFeatureProperties = load("mapFeatureProperties");
	public static Properties customStringProperties = load("customStringProperties");

	public static QualaVoMain tool;

	private File trackFile;

	public QualaVoMain(File trackFile) {
		this.trackFile = trackFile;
	}

	// Reads inihelp/<name>.ini; a missing file leaves the set empty.
	private static Properties load(String name) {
		Properties p = new Properties();
		File f = new File(System.getProperty("user.dir") + "/inihelp/" + name + ".ini");
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			System.out.println("Could not read settings " + f.getPath());
		}
		return p;
	}

	/**
	 * The points of the track file this tool was made with.
	 */
	public TrackReader readPoints() throws IOException {
		return new TrackReader(trackFile);
	}

	/**
	 * Args: waypoints.wpt track.plt template-folder output.kmz
	 */
	public static void main(String[] args) throws IOException {
		tool = new QualaVoMain(new File(args[1]));
		TreeSet waypoints = new TreeSet();
		BufferedReader in = new BufferedReader(new FileReader(args[0]));
		// An OziExplorer waypoint file has 4 header lines, then one waypoint a line
		for (int i = 0; i < 4; i++)
			in.readLine();
		String s;
		while ((s = in.readLine()) != null) {
			if (s.trim().length() > 0)
				waypoints.add(new OziWaypoint(s));
		}
		in.close();
		// GoogleEarthOutput runs on its own thread
		new Thread(new GoogleEarthOutput(waypoints, null, new File(args[2]), new File(args[3]))).start();
	}
}
