package qualavo;

import java.io.IOException;

/**
 * Hands a URL to the system's opener.
 */
public class BrowserControl {

	public static void displayURL(String url) {
		String[] cmd;
		if (System.getProperty("os.name").startsWith("Windows"))
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		else
			cmd = new String[] { "xdg-open", url };
		try {
			// the opener's own messages go to this program's console
			new ProcessBuilder(cmd).inheritIO().start();
		} catch (IOException e) {
			System.out.println("Could not open " + url + ": " + e.getMessage());
		}
	}
}
