package qualavo.nat;

import java.awt.Point;

import qualavo.JDouble;

/**
 * STAND-IN for the bridge to a running OziExplorer through its API DLL, a Windows host program
 * these machines lack. It answers as an OziExplorer showing one whole-world map of 3600 x 1800
 * pixels, 10 pixels a degree, and leaves values unchanged when asked to convert a datum. Every
 * call succeeds (0).
 */
public class OZIJava {
	public static boolean oziAPILoaded = false;

	public static int jloadOziApiDll() {
		return 0;
	}

	public static int jreleaseOziApiDll() {
		return 0;
	}

	public static int joziFindOZI() {
		return 0;
	}

	public static int joziConvertDatum(String fromDatum, String toDatum, JDouble lat, JDouble lon) {
		return 0;
	}

	public static Point joziGetPixelXY(double lat, double lon) {
		return new Point((int) Math.round((lon + 180) * 10), (int) Math.round((90 - lat) * 10));
	}
}
