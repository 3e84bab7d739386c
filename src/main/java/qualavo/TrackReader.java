package qualavo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The points of an OziExplorer track file (.plt), in file order.
 */
public class TrackReader {
	private ArrayList points = new ArrayList();

	public TrackReader(File f) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(f));
		// 6 header lines, then: latitude, longitude, code, altitude in feet, date
		for (int i = 0; i < 6; i++)
			in.readLine();
		String s;
		while ((s = in.readLine()) != null) {
			if (s.trim().length() == 0)
				continue;
			String[] t = s.split(",");
			points.add(new TrackPoint(Double.parseDouble(t[0].trim()), Double.parseDouble(t[1].trim()),
					TrackPoint.feetToMetres(Double.parseDouble(t[3].trim())),
					ImageDateReader.millisSince1970(Double.parseDouble(t[4].trim())).getTime()));
		}
		in.close();
	}

	public Iterator getPointIterator() {
		return points.iterator();
	}
}
