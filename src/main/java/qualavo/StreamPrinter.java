package qualavo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Prints each line of a child process's stream to System.out until the stream ends.
 */
public class StreamPrinter extends Thread {
	private InputStream in;

	public StreamPrinter(InputStream in) {
		this.in = in;
	}

	public void run() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String s;
			while ((s = r.readLine()) != null)
				System.out.println(s);
		} catch (IOException e) {
			System.out.println("Stream closed: " + e.getMessage());
		}
	}
}
