/*
 * Expands templates in which a prefix string, code, followed by a keyword marks a value to insert:
 * a photo's coordinates in several degree formats, altitude, dates, UTM grid references, file
 * names, counters, map pixel positions or image metadata. Callers set the photo's state through
 * the setters or setOziWaypoint, then call processString, which reads more settings from
 * QualaVoMain's static property sets on each call and replaces one token after another in a fixed
 * order. Tokens for an absent image, UTM position, track point or fore/aft file stay in the output
 * untouched. Static helpers convert between decimal degrees and degree, minute and second forms,
 * and compute great-circle distance and course using the shared, configurable EARTH_RADIUS.
 */
package qualavo;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import qualavo.nat.OZIJava;

// TODO refactor this class !!!!!!!!!
public class StringReplacer {
	/**
	 * Selectors for processString(String, int); each picks which QualaVoMain property set supplies
	 * the template.
	 */
	public static final int PROPERTIES = 0;
	public static final int WAYPONT_OUTPUT_PROPERTIES = 1;
	public static final int MAP_FEATURE_OUTPUT_PROPERTIES = 2;
	public static final int WATERMARK_PROPERTIES = 3;

	/**
	 * Radius used by distanceBetween and course, so their distances come out in its unit. Each
	 * constructor call overwrites it from the earthRadius property, which changes it for every
	 * caller; a missing or malformed property keeps the previous value.
	 */
	public static double EARTH_RADIUS = 6366710;

	/**
	 * When true, toDMS marks seconds with two apostrophes instead of a double quote; the flag is
	 * shared by all callers of toDMS.
	 */
	public static boolean escapeQuote = false;

	private String datum;

	private Date date;
	private double time;
	private double photoLat, photoLong, photoHeight;
	private File image;
	private String wmfile;
	private UTM photoUTM;
	/**
	 * Running count used by the num, offsetnum, nm4 and offsetnm4 tokens.
	 */
	private int numSuccess;
	private double course;
	private double speed;
	/**
	 * Map pixel origin subtracted from the position found for pixelX and pixelY before scaling.
	 */
	private int pointXOffset;
	private int pointYOffset;

	public void setPointYOffset(int pointYOffset) {
		this.pointYOffset = pointYOffset;
	}

	public void setPointXOffset(int pointXOffset) {
		this.pointXOffset = pointXOffset;
	}

	/**
	 * Inserted as they are for thumbwidth and thumbheight, and only when an image is set.
	 */
	private int thumbWidth;
	private int thumbHeight;

	private File foreFile;
	private File aftFile;

	/**
	 * Prefix placed before every keyword; doMetadataReplacement also uses it as the closing
	 * delimiter of a metadata field name.
	 */
	private String code;
	/**
	 * Base added to numSuccess for offsetnum and offsetnm4.
	 */
	private int offsetNum;

	private TrackPoint point;

	public StringReplacer(String code) {
		this.code = code;
		// A missing or non-numeric offsetNum property makes construction throw, unlike earthRadius
		// below, whose failure is ignored.
		offsetNum = Integer.parseInt(QualaVoMain.properties.getProperty("offsetNum"));
		// Defaults to the current time so date tokens have a value before setDate is called.
		date = new Date();
		wmfile = "";
		try {
			EARTH_RADIUS = Double.parseDouble(QualaVoMain.properties.getProperty("earthRadius"));
		} catch (Exception e) {
		}

		pointXOffset = 0;
		pointYOffset = 0;

	}

	/**
	 * Re-reads offsetNum so a changed property takes effect without building a new instance.
	 */
	public void resetOffsetNum() {
		offsetNum = Integer.parseInt(QualaVoMain.properties.getProperty("offsetNum"));
	}

	public void setDatum(String datum) {
		this.datum = datum;
	}

	public void setCourse(double course) {
		this.course = course;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public void setPhotoLat(double d) {
		this.photoLat = d;
	}

	public void setPhotoLong(double d) {
		this.photoLong = d;
	}

	public void setPhotoHeight(double photoHeight) {
		this.photoHeight = photoHeight;
	}

	public void setImageFile(File image) {
		this.image = image;
	}

	public void setWMFileName(String wmfile) {
		this.wmfile = wmfile;

	}

	public void setPhotoUTM(UTM photoUTM) {
		this.photoUTM = photoUTM;
	}

	public void setNumSuccess(int numSuccess) {
		this.numSuccess = numSuccess;
	}

	public void setTrackPoint(TrackPoint point) {
		this.point = point;
	}

	public File getForeFile() {
		return foreFile;
	}

	public void setForeFile(File foreFile) {
		this.foreFile = foreFile;
	}

	public File getAftFile() {
		return aftFile;
	}

	public void setAftFile(File aftFile) {
		this.aftFile = aftFile;
	}

	public void incrementNumSuccess() {
		numSuccess++;
	}

	/**
	 * Loads all position state from a waypoint at once: coordinates and altitude, the date both as
	 * a Date and as its raw value in time, a UTM position computed by Redfearn from the current
	 * properties, and the image from the attachment name. The datum is not touched, so setDatum is
	 * still needed before the tokens that use it.
	 */
	public void setOziWaypoint(OziWaypoint w) {
		photoLat = w.latitude;
		photoLong = w.longitude;
		photoHeight = w.altitude;
		date = ImageDateReader.millisSince1970(w.date);
		time = w.date;

		photoUTM = new Redfearn(QualaVoMain.properties).getUTMFromLatLong(new LatLong(photoLat, photoLong));

		image = new File(w.fileAttachmentName);

	}

	/**
	 * Each token goes through String.replaceAll, so code is read as a regular expression and every
	 * value as a replacement string, where backslash and dollar sign are special; the image's path
	 * and names are quoted, so they go in as they are. With backslash true, every
	 * '/' in the result becomes '\' at the end, including any from dates or custom values.
	 */
	public String processString(String ip, boolean backslash) {

		String op = ip;

		// Each setting below is parsed on every call; a missing or malformed altConvFactor,
		// camera_utc_offset, filterlat, filterlong or speedFactor property makes the call throw.
		double altFactor = Double.parseDouble(QualaVoMain.watermarkProperties.getProperty("altConvFactor"));
		String dateString = QualaVoMain.watermarkProperties.getProperty("dateString");
		SimpleDateFormat sdf = new SimpleDateFormat(dateString);
		// SimpleTimeZone takes its raw offset in milliseconds, so camera_utc_offset is a
		// millisecond offset; sdf starts in camera time for dte and is switched to UTC further
		// down.
		sdf.setTimeZone(new SimpleTimeZone(Integer.parseInt(QualaVoMain.properties.getProperty("camera_utc_offset")),
				""));
		SimpleDateFormat sdz = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		sdz.setTimeZone(new SimpleTimeZone(0, "UTC"));
		SimpleDateFormat st = new SimpleDateFormat("HH mm ss");
		st.setTimeZone(new SimpleTimeZone(0, "UTC"));

		// The camera offset divided by ImageDateReader.MILLIS_PER_DAY is added to the day count
		// for localdate.
		double localDiff = Integer.parseInt(QualaVoMain.properties.getProperty("camera_utc_offset")) / ImageDateReader.MILLIS_PER_DAY;
		DecimalFormat d6 = new DecimalFormat("0.000000");
		DecimalFormat d2 = new DecimalFormat("0.00");
		DecimalFormat nf = new DecimalFormat("0000");

		double ilatit, ilongit, speedFactor;
		ilatit = Double.parseDouble(QualaVoMain.properties.getProperty("filterlat"));
		ilongit = Double.parseDouble(QualaVoMain.properties.getProperty("filterlong"));
		speedFactor = Double.parseDouble(QualaVoMain.properties.getProperty("speedFactor"));

		// Great-circle distance from the photo to the filterlat/filterlong point, in EARTH_RADIUS
		// units with two decimals.
		op = op.replaceAll(code + "dist", "" + d2.format(distanceBetween(photoLat, photoLong, ilatit, ilongit)));
		op = op.replaceAll(code + "date", "" + ImageDateReader.daysSince1900(date));
		op = op.replaceAll(code + "localdate", "" + (localDiff + ImageDateReader.daysSince1900(date)));
		op = op.replaceAll(code + "lat", "" + d6.format(photoLat));
		op = op.replaceAll(code + "abslat", "" + d6.format(Math.abs(photoLat)));
		op = op.replaceAll(code + "dlat", toDMS(photoLat));
		op = op.replaceAll(code + "absdlat", toDMS(Math.abs(photoLat)));
		op = op.replaceAll(code + "dmlat", toDMM(photoLat));
		op = op.replaceAll(code + "absdmlat", toDMM(Math.abs(photoLat)));
		// return degrees mins secs components of lat
		op = op.replaceAll(code + "ddmmsslat", toDDMMSS(photoLat));
		// return degrees mins secs secs components of lat
		op = op.replaceAll(code + "ddmmss.sslat", toDDMMSSS(photoLat));

		op = op.replaceAll(code + "reflat", latRef(photoLat));

		op = op.replaceAll(code + "long", "" + d6.format(photoLong));
		op = op.replaceAll(code + "abslong", "" + d6.format(Math.abs(photoLong)));
		op = op.replaceAll(code + "dlong", toDMS(photoLong));
		op = op.replaceAll(code + "absdlong", toDMS(Math.abs(photoLong)));
		op = op.replaceAll(code + "dmlong", toDMM(photoLong));
		op = op.replaceAll(code + "absdmlong", toDMM(Math.abs(photoLong)));
		// return degrees mins secs components of long
		op = op.replaceAll(code + "ddmmsslong", toDDMMSS(photoLong));
		// return degrees mins secs secs components of long
		op = op.replaceAll(code + "ddmmss.sslong", toDDMMSSS(photoLong));

		op = op.replaceAll(code + "reflong", longRef(photoLong));

		// Altitudes are truncated toward zero; calt multiplies by altConvFactor first, so 100.7
		// with a factor of 3.28084 gives 330.
		op = op.replaceAll(code + "alt", "" + ((int) photoHeight));
		op = op.replaceAll(code + "refalt", altRef(photoHeight));
		op = op.replaceAll(code + "calt", "" + ((int) (photoHeight * altFactor)));
		op = op.replaceAll(code + "abscalt", "" + Math.abs((int) (photoHeight * altFactor)));

		op = op.replaceAll(code + "dte", "" + sdf.format(date));

		// sdf stays in UTC from here on; the track point block resets it to camera time before
		// tkdte.
		sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
		op = op.replaceAll(code + "utcdte", "" + sdf.format(date));
		op = op.replaceAll(code + "utcdate", "" + sdz.format(date));
		op = op.replaceAll(code + "utctime", "" + st.format(date));

		op = op.replaceAll(code + "tkdat", datum);

		// A backslash in a replaceAll replacement is consumed as an escape character, so path
		// backslashes become slashes here; with backslash true the final step turns them back.
		if (foreFile != null)
			op = op.replaceAll(code + "tkforefile", foreFile.getPath().replace('\\', '/'));
		if (aftFile != null)
			op = op.replaceAll(code + "tkaftfile", aftFile.getPath().replace('\\', '/'));
		op = op.replaceAll(code + "tkdat", datum);

		op = op.replaceAll(code + "cr", "ÕÒ");
		op = op.replaceAll(code + "null", "");
		// With offsetNum 100 and numSuccess 7 these give num 7, offsetnum 107, nm4 0007 and
		// offsetnm4 0107; counts above 9999 print in full.
		op = op.replaceAll(code + "num", "" + numSuccess);
		op = op.replaceAll(code + "offsetnum", "" + (offsetNum + numSuccess));
		op = op.replaceAll(code + "nm4", "" + nf.format(numSuccess));
		op = op.replaceAll(code + "offsetnm4", "" + nf.format(offsetNum + numSuccess));

		op = op.replaceAll(code + "course", "" + Math.round(course));
		op = op.replaceAll(code + "speed", "" + d2.format(speed * speedFactor));

		op = op.replaceAll(code + "map", QualaVoMain.properties.getProperty("html_map_name"));

		// Custom values go in before the metadata, pixel, UTM, image and track point tokens are
		// handled, so a custom value may itself contain those tokens and have them expanded.
		for (Object o : QualaVoMain.customStringProperties.keySet()) {
			String key = (String) o;
			String value = QualaVoMain.customStringProperties.getProperty(key);
			op = op.replaceAll(code + key, value);
		}

		if (op.indexOf(code + "metadata") >= 0) {
			op = doMetadataReplacement(op);
		}
		// Runs only when a pixel token is present. loadedAPI records whether the API was already
		// loaded on entry; only in that case is it left loaded, otherwise a release is attempted
		// at the end.
		if (op.indexOf(code + "pixelX") >= 0 || op.indexOf(code + "pixelY") >= 0) {
			// calculate the position using the API.... load the DLL if needed
			boolean loadedAPI = false;
			if (OZIJava.oziAPILoaded) {
				loadedAPI = true;
			} else if (OZIJava.jloadOziApiDll() == 0) {
				OZIJava.oziAPILoaded = true;
			}
			double lat = photoLat;
			double lon = photoLong;
			// datum must be set before a pixel token is processed, as a null datum throws here.
			// Other datums are converted through JDouble holders; if OziExplorer is not found or
			// conversion fails, a message is printed and processing goes on with whatever the
			// holders contain.
			if (!datum.equalsIgnoreCase("WGS 84")) {
				JDouble jlat = new JDouble(lat);
				JDouble jlon = new JDouble(lon);
				if (OZIJava.joziFindOZI() == 0) {
					if (OZIJava.joziConvertDatum(datum, "WGS 84", jlat, jlon) == -1) {
						System.out
								.println("!!WARNING!! - Problem converting wpt datum to WGS84 datum - OziExplorer must be running!");
					}

				} else {
					System.out
							.println("Datum was not converted to WGS 84 for pixel positions - OziExplorer must be running!");

				}
				lat = jlat.doubleValue();
				lon = jlon.doubleValue();
			}
			// Without OziExplorer the position stays at 0,0, so the pixel values come from the
			// offsets alone.
			Point p = new Point(0, 0);
			if (OZIJava.joziFindOZI() == 0) {
				p = OZIJava.joziGetPixelXY(lat, lon);
			} else {
				System.out
						.println("The point x,y position on the map was not determined - OziExplorer must be running!");
			}
			// mapZoomFactor applies only to a cropped map. For example x 500, pointXOffset 100 and
			// scale 0.5 give 200.0; the value is written as a double.
			double scale = Double.valueOf(QualaVoMain.properties.getProperty("mapZoomFactor"));
			boolean cropped = Boolean.valueOf(QualaVoMain.properties.getProperty("crop_html_map"));
			if (!cropped)
				scale = 1;

			op = op.replaceAll(code + "pixelX", "" + (scale * (p.x - pointXOffset)));
			op = op.replaceAll(code + "pixelY", "" + (scale * (p.y - pointYOffset)));
			if (!loadedAPI) {
				if (OZIJava.jreleaseOziApiDll() == 0) {
					OZIJava.oziAPILoaded = false;
				}
			}
		}
		if (photoUTM != null) {
			// Easting and northing are truncated to whole units here, while the grid references
			// below round them.
			op = op.replaceAll(code + "east", "" + ((int) photoUTM.getEasting()));
			op = op.replaceAll(code + "north", "" + ((int) photoUTM.getNorthing()));
			op = op.replaceAll(code + "zone", "" + photoUTM.getZone());
			op = op.replaceAll(code + "grid6", toGrid6(photoUTM.getEasting(), photoUTM.getNorthing()));
			op = op.replaceAll(code + "grid8", toGrid8(photoUTM.getEasting(), photoUTM.getNorthing()));
			op = op.replaceAll(code + "grid10", toGrid10(photoUTM.getEasting(), photoUTM.getNorthing()));

		}
		if (image != null) {
			// Decided by the name ending alone; mixed-case endings such as Jpg count as not JPEG,
			// so imgwidth and imgheight become empty.
			boolean isJPEG = false;
			if (image.getName().endsWith("jpg") || image.getName().endsWith("jpeg") || image.getName().endsWith("JPG")
					|| image.getName().endsWith("JPEG")) {
				isJPEG = true;
			}

			op = op.replaceAll(code + "file", Matcher.quoteReplacement(image.getPath().replace('\\', '/')));
			op = op.replaceAll(code + "wmfile", Matcher.quoteReplacement(wmfile));

			op = op.replaceAll(code + "fnme", Matcher.quoteReplacement(image.getName()));
			// Drops the last extension: IMG_0001.JPG gives fnmx IMG_0001 and fnm6 G_0001, its last
			// six characters; names of six or fewer characters are used whole.
			String imfnme = image.getName().replaceFirst("\\.[^.]*$", "");
			op = op.replaceAll(code + "fnmx", Matcher.quoteReplacement(imfnme));

			if (imfnme.length() > 6) {
				op = op.replaceAll(code + "fnm6", Matcher.quoteReplacement(imfnme.substring(imfnme.length() - 6, imfnme.length())));
			} else {
				op = op.replaceAll(code + "fnm6", Matcher.quoteReplacement(imfnme));
			}

			// The image is decoded only when the token is present, once per size token; a read
			// failure leaves the token in place.
			if (op.indexOf(code + "imgwidth") >= 0) {
				if (isJPEG) {
					try {
						BufferedImage r = ImageIO.read(image);
						op = op.replaceAll(code + "imgwidth", "" + r.getWidth());
					} catch (IOException ioex) {
					}
				} else {
					op = op.replaceAll(code + "imgwidth", "");
				}
			}

			if (op.indexOf(code + "imgheight") >= 0) {
				if (isJPEG) {
					try {
						BufferedImage r = ImageIO.read(image);
						op = op.replaceAll(code + "imgheight", "" + r.getHeight());
					} catch (IOException ioex) {
					}
				} else {
					op = op.replaceAll(code + "imgheight", "");
				}
			}

			op = op.replaceAll(code + "thumbwidth", "" + thumbWidth);
			op = op.replaceAll(code + "thumbheight", "" + thumbHeight);

		}
		if (point != null) {
			// Same formats as the photo tokens, taken from the track point.
			op = op.replaceAll(code + "tklat", "" + d6.format(point.getLat()));
			op = op.replaceAll(code + "tkabslat", "" + d6.format(Math.abs(point.getLat())));
			op = op.replaceAll(code + "tkdlat", toDMS(point.getLat()));
			op = op.replaceAll(code + "tkabsdlat", toDMS(Math.abs(point.getLat())));
			op = op.replaceAll(code + "tkdmlat", toDMM(point.getLat()));
			op = op.replaceAll(code + "tkabsdmlat", toDMM(Math.abs(point.getLat())));
			op = op.replaceAll(code + "tkddmmsslat", toDDMMSS(point.getLat()));

			op = op.replaceAll(code + "tklong", "" + d6.format(point.getLong()));
			op = op.replaceAll(code + "tkabslong", "" + d6.format(Math.abs(point.getLong())));
			op = op.replaceAll(code + "tkdlong", toDMS(point.getLong()));
			op = op.replaceAll(code + "tkabsdlong", toDMS(Math.abs(point.getLong())));
			op = op.replaceAll(code + "tkdmlong", toDMM(point.getLong()));
			op = op.replaceAll(code + "tkabsdmlong", toDMM(Math.abs(point.getLong())));
			op = op.replaceAll(code + "tkddmmsslong", toDDMMSS(point.getLong()));

			op = op.replaceAll(code + "tkalt", "" + ((int) point.getHeight()));
			op = op.replaceAll(code + "tkcalt", "" + ((int) (point.getHeight() * altFactor)));
			op = op.replaceAll(code + "tkabscalt", "" + Math.abs((int) (point.getHeight() * altFactor)));
			// The point's time is taken as milliseconds since 1970 for the Date constructor.
			Date tkdate = new Date(point.getTime());

			// Back to camera time, since sdf was left in UTC above.
			sdf.setTimeZone(new SimpleTimeZone(Integer
					.parseInt(QualaVoMain.properties.getProperty("camera_utc_offset")), ""));
			op = op.replaceAll(code + "tkdte", "" + sdf.format(tkdate));

			sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
			op = op.replaceAll(code + "tkutcdte", "" + sdf.format(tkdate));
			op = op.replaceAll(code + "tkutcdate", "" + sdz.format(tkdate));
			op = op.replaceAll(code + "tkutctime", "" + st.format(tkdate));

		}

		if (backslash) {
			op = op.replace('/', '\\');
		}
		return op;
	}

	/**
	 * A field is written as code, metadata, the field name, then code again; 8 is the length of
	 * metadata. With code % the text %metadataModel% becomes the image's Model value. A closing
	 * code is required: without it next is -1 and substring throws. Values are read from the
	 * current image.
	 */
	public String doMetadataReplacement(String op) {
		int pos = 0;
		while ((pos = op.indexOf(code + "metadata")) >= 0) {
			int next = op.indexOf(code, pos + 1);
			String fieldName = op.substring(pos + 8 + code.length(), next);
			String metadata = GenericImageMetadataReader.getImageMetadata(image, fieldName);
			op = op.substring(0, pos) + metadata + op.substring(next + code.length(), op.length());
		}

		return op;
	}

	/**
	 * Looks the template up by name in the set chosen by key and expands it with backslash
	 * conversion on. An unknown key expands an empty string; a name absent from the set yields
	 * null, which throws at the first replacement.
	 */
	public String processString(String ip, int key) {
		String s = "";
		if (key == WAYPONT_OUTPUT_PROPERTIES) {
			s = QualaVoMain.outputProperties.getProperty(ip);
		} else if (key == MAP_FEATURE_OUTPUT_PROPERTIES) {
			s = QualaVoMain.mapFeatureProperties.getProperty(ip);
		} else if (key == PROPERTIES) {
			s = QualaVoMain.properties.getProperty(ip);
		} else if (key == WATERMARK_PROPERTIES) {
			s = QualaVoMain.watermarkProperties.getProperty(ip);
		}
		return processString(s, true);
	}

	/**
	 * Rounds to 100 m and keeps three digits of each: easting 334567 gives 3346, minus its first
	 * digit 346; northing 6245678 gives 62457, minus two digits 457; result 346457.
	 */
	public static String toGrid6(double easting, double northing) {
		long E = Math.round(easting / 100.0);
		long N = Math.round(northing / 100.0);
		DecimalFormat df1 = new DecimalFormat("0000");
		DecimalFormat df2 = new DecimalFormat("00000");
		return df1.format(E).substring(1) + df2.format(N).substring(2);
	}

	/**
	 * Same scheme at 10 m with four digits each: 334567 and 6245678 give 3457 and 4568, so
	 * 34574568.
	 */
	public static String toGrid8(double easting, double northing) {
		long E = Math.round(easting / 10.0);
		long N = Math.round(northing / 10.0);
		DecimalFormat df1 = new DecimalFormat("00000");
		DecimalFormat df2 = new DecimalFormat("000000");
		return df1.format(E).substring(1) + df2.format(N).substring(2);
	}

	/**
	 * Same scheme at 1 m with five digits each: 334567 and 6245678 give 34567 and 45678.
	 */
	public static String toGrid10(double easting, double northing) {
		long E = Math.round(easting);
		long N = Math.round(northing);
		DecimalFormat df1 = new DecimalFormat("000000");
		DecimalFormat df2 = new DecimalFormat("0000000");
		return df1.format(E).substring(1) + df2.format(N).substring(2);
	}

	/**
	 * Zero counts as south.
	 */
	public static String latRef(double d) {
		if (d > 0) {
			return "N";
		} else {
			return "S";
		}
	}

	/**
	 * Zero counts as west.
	 */
	public static String longRef(double d) {
		if (d > 0) {
			return "E";
		} else {
			return "W";
		}
	}

	/**
	 * 0 for positive altitudes, 1 for zero or below.
	 */
	public static String altRef(double d) {
		if (d > 0) {
			return "0";
		} else {
			return "1";
		}
	}

	/**
	 * Degrees are truncated toward zero and keep the sign, while minutes and seconds are unsigned.
	 * For example, -33.5125 gives -33° 30' 45.00". Between -1 and 0 the degrees are 0, so the sign
	 * is written before them: -0.5 gives -0° 30' 0.00".
	 */
	public static String toDMS(double in) {
		DecimalFormat df = new DecimalFormat("0.00");
		int deg, min;
		double sec;
		// in % 1.0 keeps the sign of in, so subtracting it truncates toward zero.
		deg = (int) (in - (in % 1.0));
		String sign = (in < 0 && deg == 0) ? "-" : "";
		in = (in % 1.0) * 60.0;
		min = Math.abs((int) (in - (in % 1.0)));
		sec = Math.abs((in % 1.0) * 60.0);

		String out = "";
		if (escapeQuote) {
			out = sign + deg + "° " + min + "' " + df.format(sec) + "''";
		} else {
			out = sign + deg + "° " + min + "' " + df.format(sec) + "\"";
		}

		return out;
	}

	// formats as degrees/mins/secs with a space separating each
	public static String toDDMMSS(double in) {
		// All three parts are unsigned and seconds are truncated, so -12.25 gives 12 15 0; the
		// hemisphere has to come from reflat or reflong.
		int deg, min, sec;
		deg = (int) (in - (in % 1.0));
		in = (in % 1.0) * 60.0;
		min = Math.abs((int) (in - (in % 1.0)));
		sec = Math.abs((int) ((in % 1.0) * 60.0));

		// drop the sign of the degrees, and return the values as DD MM SS with a
		// space separating each

		return Math.abs(deg) + " " + min + " " + sec;
	}

	// formats as degrees/mins/secs with seconds decimal
	public static String toDDMMSSS(double in) {
		// Like toDDMMSS but seconds keep two decimals, so 12.25 gives 12 15 0.00.
		DecimalFormat df = new DecimalFormat("0.00");
		int deg, min;
		double sec;
		deg = (int) (in - (in % 1.0));
		in = (in % 1.0) * 60.0;
		min = Math.abs((int) (in - (in % 1.0)));
		// keep value of secs
		sec = Math.abs((in % 1.0) * 60.0);

		// drop the sign of the degrees, and return the values as DD MM SS with a space
		// separating each

		return Math.abs(deg) + " " + min + " " + df.format(sec);
	}

	/**
	 * Minutes keep three decimals, so -33.5125 gives -33° 30.750', and -0.5 gives -0° 30.000'.
	 */
	public static String toDMM(double in) {
		DecimalFormat df = new DecimalFormat("0.000");
		int deg;
		double min;
		deg = (int) (in - (in % 1.0));
		min = Math.abs((in % 1.0) * 60.0);

		return (in < 0 && deg == 0 ? "-" : "") + deg + "° " + df.format(min) + "'";
	}

	/**
	 * These return the same signed degrees, unsigned minutes and unsigned seconds that toDMS
	 * prints.
	 */
	public static int getDeg(double in) {
		return (int) (in - (in % 1.0));
	}

	public static int getMin(double in) {
		in = (in % 1.0) * 60.0;
		return Math.abs((int) (in - (in % 1.0)));
	}

	public static double getSec(double in) {
		in = (in % 1.0) * 60.0;
		return Math.abs((in % 1.0) * 60.0);
	}

	// tries to extract space separated degrees, mins and secs from a string
	// and converts them into a decimal degree number
	// returns -1000 if an error occurs
	public static double toDecimalDegrees(String s) {
		// Only the first three space-separated tokens are used, so "33 30 45" gives 33.5125; with
		// fewer than three, nextToken throws and the sentinel is returned.
		try {
			StringTokenizer token = new StringTokenizer(s, " ");
			return toDecimalDegrees(token.nextToken(), token.nextToken(), token.nextToken());
		} catch (Exception ex) {
			return -1000;
		}
	}

	public static double toDecimalDegrees(String deg, String min, String sec) {
		try {
			// A part that is still not numeric after strip also yields the sentinel.
			return toDecimalDegrees(Double.parseDouble(strip(deg)), Double.parseDouble(strip(min)), Double
					.parseDouble(strip(sec)));
		} catch (Exception ex) {
			return -1000;
		}
	}

	// strips off symbols etc
	public static String strip(String s) {
		// Removing these symbols lets toDMS output parse back, including the two-apostrophe form:
		// -0° 30' 0.00" splits into -0, 30 and 0.00, giving -0.5.
		return s.replaceAll(" ", "").replaceAll("'", "").replaceAll("\"", "").replaceAll("°", "");
	}

	// returns Decimal degrees from a set of d/m/s components
	public static double toDecimalDegrees(double deg, double min, double sec) {
		// The sign of deg applies to the whole value, so -33, 30, 45 gives -33.5125, and -0, 30, 0
		// gives -0.5.
		if (Math.copySign(1.0, deg) > 0) {
			return deg + (min / 60.0) + (sec / 3600.0);
		} else {
			return deg - (min / 60.0) - (sec / 3600.0);
		}
	}

	// returns an offset string as hours:minutes
	// eg +10:30
	public static String timeZoneOffset(int millisOffset) {
		String s;
		if (millisOffset < 0) {
			s = "-";
		} else {
			s = "+";
		}
		// For example, 37800000 ms gives 10 h and 30 min, "+10:30". Hours and minutes are
		// formatted without a sign, so -37800000 gives "-10:30" and -1800000 gives "-00:30".
		int hours = (int) (millisOffset / 3600000d);
		// Any seconds beyond whole minutes are truncated, so 37830000 ms still gives +10:30.
		int mins = (int) (((double) millisOffset / 60000) - (60.0 * hours));

		DecimalFormat df = new DecimalFormat("00");
		return s + df.format(Math.abs(hours)) + ":" + df.format(Math.abs(mins));
	}

	// TODO refactor this method
	// great circle distance between two points
	public static double distanceBetween(double lat1, double long1, double lat2, double long2) {

		double phi1 = Math.toRadians(lat1);
		double lambda1 = Math.toRadians(long1);
		double phi2 = Math.toRadians(lat2);
		double lambda2 = Math.toRadians(long2);

		// Spherical law of cosines; rounding can push the cosine just above 1 for identical or
		// very close points, and min keeps acos from returning NaN there.
		double result = Math.acos(Math.min(1,
				Math.sin(phi1) * Math.sin(phi2) + Math.cos(phi1) * (Math.cos(phi2)) * Math.cos(lambda2 - lambda1)));

		return result * EARTH_RADIUS;
	}

	public static double distanceBetween(LatLong p1, LatLong p2) {
		return distanceBetween(p1.getLat(), p1.getLong(), p2.getLat(), p2.getLong());
	}

	public static double course(LatLong p1, LatLong p2) {
		return course(p1.getLat(), p1.getLong(), p2.getLat(), p2.getLong());
	}

	// great circle course in degrees from point 1 to point 2, plus the
	// configured bearing offset
	public static double course(double lat1, double long1, double lat2, double long2) {
		// Angular distance in radians, which the course formula below needs.
		double dst = distanceBetween(lat1, long1, lat2, long2) / EARTH_RADIUS;
		double courseRad = 0;
		lat1 = Math.toRadians(lat1);
		long1 = Math.toRadians(long1);
		lat2 = Math.toRadians(lat2);
		long2 = Math.toRadians(long2);

		// special case when the start point is at a pole
		if (Math.cos(lat1) < 1E-10) {
			// From the north pole every course is due south, 180°; from the south pole it is 360°,
			// which the normalization below turns into 0 when the offset is 0.
			if (lat1 > 0d) {
				courseRad = Math.PI;
			} else {
				courseRad = Math.PI * 2;
			}
		} else {
			double sinLat2 = Math.sin(lat2);
			double sinLat1CosDst = Math.sin(lat1) * Math.cos(dst);
			double sinDst = Math.sin(dst);
			double cosLat1 = Math.cos(lat1);
			// a is the cosine of the course; the sign of sin(long1 - long2) tells whether point 2
			// lies east, giving acos(a), or west, giving the reflex angle.
			double a = (sinLat2 - sinLat1CosDst) / (sinDst * cosLat1);
			double sinLongDiff = Math.sin(long1 - long2);

			if (sinLongDiff < 0d) {
				courseRad = Math.acos(a);
			} else {
				courseRad = 2.0 * Math.PI - Math.acos(a);
			}
		}
		double courseDegs = Math.toDegrees(courseRad);

		double offset = 0.0;
		try {
			// Only a malformed value is caught and treated as 0; a missing bearingOffset property
			// makes parseDouble throw NullPointerException.
			offset = Double.parseDouble(QualaVoMain.properties.getProperty("bearingOffset"));
		} catch (NumberFormatException ex) {
			System.out.println("Bearing offset parse error");
		}

		// courseDegs lies in [0, 360] and offset % 360 strictly between -360 and 360, so one
		// correction brings the sum into [0, 360): 350 with offset 20 gives 10, and 10 with offset
		// -20 gives 350.
		courseDegs += offset % 360;

		if (courseDegs >= 360) {
			courseDegs = courseDegs % 360;
		} else if (courseDegs < 0) {
			courseDegs = 360 + courseDegs;
		}
		return courseDegs;
	}

	/**
	 * Prints the rounded course from the LAX to the JFK coordinates; it needs
	 * QualaVoMain.properties to hold a bearingOffset value.
	 */
	public static void main(String[] args) {
		double LAXLat = 33.95;
		double LAXLong = -118.4;
		double JFKLat = 40.63333333333333;
		double JFKLong = -73.78333333333333;

		System.out.println(Math.round(course(LAXLat, LAXLong, JFKLat, JFKLong)));
	}

}
