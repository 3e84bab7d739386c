/*
 * Builds a KMZ archive for Google Earth from a set of waypoints and a template directory.
 * createKMLOutput wipes a working folder and copies in the template's tobecopied files. It then
 * copies each filtered waypoint's image and writes a thumbnail into images, and fills the
 * template's doc.kml line by line through a StringReplacer, expanding thumbnail and track-point
 * markers from per-item template files. Last, zipDir packs the folder into the archive.
 * meetsFilterConditions picks which waypoints take part, using date and distance settings from
 * QualaVoMain.properties, and run wraps the whole job and offers to open the result.
 */
package qualavo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import qualavo.util.ProgressMonitor1;

/**
 * Each instance makes one archive; the waypoint set, template folder and output file are fixed at
 * construction.
 */
public class GoogleEarthOutput implements Runnable {
	/**
	 * Walked twice in the same sorted order, once for images and once for doc.kml; each element is
	 * cast to OziWaypoint, so the set must hold only those.
	 */
	private TreeSet waypoints;
	/**
	 * Never changed here; it is handed to the StringReplacer before any template text is
	 * processed.
	 */
	private String datum = "WGS 84";
	/**
	 * Owner for the progress monitor and for the final confirmation dialog.
	 */
	private Component parent;
	private File templateDirectory;
	private File outputFile;
	
	public GoogleEarthOutput(TreeSet waypoints, Component parent, File templateDirectory, File outputFile){
		this.waypoints = waypoints;
		this.parent = parent;
		this.templateDirectory = templateDirectory;
		this.outputFile = outputFile;
	}
	
    public boolean createKMLOutput(){
    	int progress = 0;
    	// The bar's maximum is the waypoint count plus 15, but only the image pass advances it,
    	// one step per waypoint whether or not that waypoint passes the filter.
    	ProgressMonitor1 p = new ProgressMonitor1(parent,"Generating KML Output", "Starting...", 0, waypoints.size() + 15);
    	System.out.println("");
    	System.out.println("Starting KML generation ...");
        // If the template directory is missing or is a plain file, all work is skipped and false
        // is returned after the monitor is closed.
        if(templateDirectory.exists() && templateDirectory.isDirectory()){
        	System.out.println("Using template: " + templateDirectory.getName());
        	// temp/kmz under the working directory is wiped and recreated on every run, so files
        	// from earlier runs never reach the archive; if it cannot be wiped, nothing is made.
        	File tempDirectory = new File(System.getProperty("user.dir") + "/temp/kmz");
        	if (tempDirectory.exists())
        		try {
					FileCopy.delete(tempDirectory);
				} catch (IOException e) {
					e.printStackTrace();
					p.close();
					return false;
				}
			tempDirectory.mkdirs();
			System.out.println("Outputing files to temp directory: " + tempDirectory.getPath());
			File toBeCopied = new File(templateDirectory.getPath()+"/tobecopied");
			if(toBeCopied.exists()){
				System.out.println("Copying files from the \"tobecopied\" directory");
				try {
					// A failed copy is only printed; generation goes on without those files.
					FileCopy.copy(toBeCopied, tempDirectory);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// One replacer serves the whole run, so the waypoint, counter and thumbnail size
				// it holds carry over from each step to the next.
				StringReplacer strRep = new StringReplacer(QualaVoMain.properties.getProperty("htmlStringRepChar"));
				strRep.setDatum(this.datum);
				strRep.escapeQuote = true;
				File outputDirectoryImages = new File(tempDirectory + "/" + "images" + "/");
				outputDirectoryImages.mkdirs();
				// The splash image is looked up under inihelp in the working directory; if the
				// copy throws, the outer catch ends the run with false.
				FileCopy.copy(System.getProperty("user.dir")+"/inihelp/splash_small.jpg", outputDirectoryImages.getPath()+"/splash_small.jpg");

				Iterator it = waypoints.iterator();
				// Copy all the Images & Generate Thumbnails
				strRep.setNumSuccess(0);
				// Cancelling stops this pass at the next waypoint, and the template pass below
				// checks the flag again before each line.
				while(it.hasNext() && !p.isCanceled()){
					OziWaypoint w = (OziWaypoint)it.next();
					if(meetsFilterConditions(w)){
						File imageFile = new File(w.fileAttachmentName);
						boolean thumbIsJPEG = false;
						// Only these four exact endings count as JPEG, so for example photo.Jpg
						// takes the placeholder thumbnail path.
						if(imageFile.getName().endsWith("jpg") || imageFile.getName().endsWith("jpeg") || imageFile.getName().endsWith("JPG") || imageFile.getName().endsWith("JPEG"))
							thumbIsJPEG = true;
						p.setProgress(progress,"Processing " + imageFile.getName());
						System.out.println("Processing " + imageFile.getName());
						strRep.setOziWaypoint(w);
						// The counter moves only for waypoints that pass the filter, so the third
						// passing waypoint sees a count of three even if others were skipped.
						strRep.incrementNumSuccess();
						// Copy the original if selected
						if (Boolean.valueOf(QualaVoMain.properties.getProperty("kmzFullImageCopy")).booleanValue()){
							File outputFile = new File(tempDirectory.getPath()+strRep.processString("/images/@@fnmx.jpg", false) );         
							// non-jpegs are copied under their original file name
							if (thumbIsJPEG==false)
								outputFile = new File(tempDirectory.getPath()+strRep.processString("/images/@@fnme", false) );         

							// A waypoint whose image file is absent gets no full-size copy, but
							// its thumbnail is still attempted below.
							if (imageFile.exists()) {
								FileCopy.copy(imageFile, outputFile);
							}
						}
            
						if (Boolean.valueOf(QualaVoMain.properties.getProperty("kmzThumbImageCopy")).booleanValue()) {
							File outputFile = new File(tempDirectory.getPath() + strRep.processString("/images/@@fnmx_small.jpg", false) );        
							// thumbSize sets both sides of the placeholder square and is the size
							// passed to the generator.
							int thumbsize = Integer.parseInt(QualaVoMain.properties.getProperty("thumbSize"));
							BufferedImage thumbnail = null;
							if(thumbIsJPEG==true) {
								thumbnail =ThumbnailGenerator.generateThumbnail(imageFile, outputFile,thumbsize);
							} else {
								// the thumbnail in case its not a jpeg
								thumbnail =new BufferedImage(thumbsize, thumbsize, BufferedImage.TYPE_INT_RGB);
								// Non-JPEG images get a light gray square with the file name in
								// blue, saved under the same thumbnail name, so each passing
								// waypoint has a thumbnail file.
								Graphics2D g = (Graphics2D) thumbnail.getGraphics();
								g.setColor(Color.lightGray);
								g.fillRect(0,0,thumbsize,thumbsize);
								g.setColor(Color.blue);
								g.drawString(imageFile.getName(),5,20);
								ImageIO.write(thumbnail,"jpg",outputFile);
							}
							// These values are overwritten for each waypoint; the doc.kml pass
							// rereads each thumbnail file instead of relying on them.
							strRep.setThumbHeight(thumbnail.getHeight());
							strRep.setThumbWidth(thumbnail.getWidth());
						}            
					}
					
					progress++;
				}
			
				// now we have a doc.kml template, we need to 
				// read through it line by line adding in our waypoint data
            
				// KML document that we will fill in
				BufferedReader template = new BufferedReader(new InputStreamReader(
						new FileInputStream(new File(templateDirectory.getPath()+"/doc.kml"))));
				// Written inside the working folder so that it is zipped together with the images.
				PrintStream docKML = new PrintStream( new FileOutputStream(new File(tempDirectory.getPath()+"/doc.kml")));
				String s = null;
            
				p.setNote("Processing doc.kml");
				// For each line in template we need to replace use of variables
				// recognise the @@thumb line & we display one for each wp with an image
				// we allow 100 thumbs in the tree (could be alot more)
				String newStr = "";
				TrackReader trackReader = null;
				// Lines carrying a @@thumb or @@tkpnt marker are replaced by expanded blocks;
				// every other line is written after normal token replacement. If cancelled, the
				// partial doc.kml is still zipped before false is returned.
				while (((s = template.readLine()) != null) && !p.isCanceled()) {
					if(s.indexOf("@@thumb") > -1 || s.indexOf("@@tkpnt") > -1){
						if(s.indexOf("@@thumb") > -1){
							// we have a thumb line
							Iterator en = waypoints.iterator();
							// Restarting the counter gives each passing waypoint the same count
							// here as in the image pass, since both walk the set in the same
							// order.
							strRep.setNumSuccess(0);
							while(en.hasNext() && !p.isCanceled()){
								OziWaypoint w = (OziWaypoint)en.next();
								if(meetsFilterConditions(w)){
									strRep.setOziWaypoint(w);
									strRep.incrementNumSuccess();
									// each placemark gets the size of its own thumbnail
									File thumbFile = new File(tempDirectory.getPath() + strRep.processString("/images/@@fnmx_small.jpg", false));
									// If the thumbnail file is missing, the size left by the
									// previous waypoint stays in the replacer.
									if(thumbFile.exists()){
										BufferedImage thumbnail = ImageIO.read(thumbFile);
										strRep.setThumbHeight(thumbnail.getHeight());
										strRep.setThumbWidth(thumbnail.getWidth());
									}
									// this is for the multi thumbnail document
									if(s.indexOf("@@thumbs")>=0){
										newStr = "";
										// Open the document
										BufferedReader thumbs = new BufferedReader(new InputStreamReader(
												new FileInputStream(new File(templateDirectory.getPath()+"/thumb.kml"))));
										String thumb = null;
										while ((thumb = thumbs.readLine()) != null)
											newStr += strRep.processString(thumb, false) + "\n";
										thumbs.close();
										// write the new string out to doc.kml
										docKML.println(s.replace("@@thumbs",newStr));
									}
									// We are only going to go up to @@thumb99
									int thumbVar = 0;
									while(thumbVar < 100 && !p.isCanceled()){
										// The negative lookahead keeps @@thumb1 from matching
										// inside @@thumb12: that line fails at thumbVar 1 and
										// matches at 12. Numbered markers read thumbN.html, not a
										// .kml file.
										if(s.matches(".*@@thumb"+thumbVar+"(?!\\d).*")){
											newStr = "";
											// Open the document
											BufferedReader thumbs = new BufferedReader(new InputStreamReader(
													new FileInputStream(new File(templateDirectory.getPath()+"/thumb"+thumbVar+".html"))));
											String thumb = null;
											while ((thumb = thumbs.readLine()) != null){
												newStr += strRep.processString(thumb, false)+"\n";
											}
											thumbs.close();
											// write the new string out to doc.kml
											docKML.println(s.replaceAll("@@thumb"+thumbVar+"(?!\\d)",Matcher.quoteReplacement(newStr)));
										}
										thumbVar++;
									}
								}
							}
						}
						// Now deal with Track Points
						else if(s.indexOf("@@tkpnt") > -1){
							// handle new set of tracking points if nessessary
							if(trackReader == null)
								trackReader = QualaVoMain.tool.readPoints();
							// Handle the singular One
							if(s.indexOf("@@tkpnts")>=0){
								// Each track point yields its own copy of the line, with @@tkpnts
								// replaced by tkpnts.kml filled for that point.
								Iterator en = trackReader.getPointIterator();
								while(en.hasNext()){
									TrackPoint tp = (TrackPoint) en.next();
									strRep.setTrackPoint(tp);
									newStr = "";
									BufferedReader tpnts = new BufferedReader(new InputStreamReader(
    		        					new FileInputStream(new File(templateDirectory.getPath()+"/tkpnts.kml"))));
									String thumb = null;
									while ((thumb = tpnts.readLine()) != null){
										newStr += strRep.processString(thumb, false)+"\n";
									}
									tpnts.close();
									// write the new string out to doc.kml
									docKML.println(s.replace("@@tkpnts",newStr));
								}
							}
							int tkPtVar = 0;
							while(tkPtVar < 100 && !p.isCanceled()){
								// Same digit lookahead as for thumbnails; numbered track markers
								// read tkpntN.kml and also repeat the line once per track point.
								if(s.matches(".*@@tkpnt"+tkPtVar+"(?!\\d).*")){
									Iterator en = trackReader.getPointIterator();
									while(en.hasNext()){
										TrackPoint tp = (TrackPoint) en.next();
										strRep.setTrackPoint(tp);
										newStr = "";
										// Open the document
										BufferedReader tpnts = new BufferedReader(new InputStreamReader(
												new FileInputStream(new File(templateDirectory.getPath()+"/tkpnt"+tkPtVar+".kml"))));
										String thumb = null;
										while ((thumb = tpnts.readLine()) != null){
											newStr += strRep.processString(thumb, false)+"\n";
										}
										tpnts.close();
										// write the new string out to doc.kml
										docKML.println(s.replaceAll("@@tkpnt"+tkPtVar+"(?!\\d)",Matcher.quoteReplacement(newStr)));
									}
								}
								tkPtVar++;
							}
						}
					}else{
						docKML.println(strRep.processString(s, false));
					}
				}
				template.close();
				docKML.close();
				// Now we need to zip up the directory as a .kmz
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile));
				// Entries are deflated at level zero, so the archive is about the size of its
				// contents.
				out.setLevel(Deflater.NO_COMPRESSION);
				// start is the folder path length plus one, which trims the folder and its
				// separator from each entry name.
				zipDir(tempDirectory.getPath(),out,tempDirectory.getPath().length()+1);
				out.close();
				System.out.println("KMZ saved to " + outputFile.getPath());
			} catch (Exception e){
				System.out.println(e.toString());
				System.out.println("Something wrong generating kmz");
				p.close();
				return false;
			}
			// A cancel reaches this point after the archive has already been written, yet still
			// reports failure.
			if(p.isCanceled()){
				System.out.println("KMZ Generation Cancelled!");
				p.close();
				return false;
			}
			p.close();
			return true;
		}
		System.out.println("Bad template file! Quitting");
		p.close();
		return false;
    }
    
    /**
     * Recursively adds every file under dir2zip, naming each entry by its path with the first
     * start characters removed: with the folder /w/temp/kmz and start 12, /w/temp/kmz/images/a.jpg
     * becomes images/a.jpg. Any exception is printed and rethrown.
     */
    public void zipDir(String dir2zip, ZipOutputStream zos, int start) throws IOException {
        try {
            File zipDir = new File(dir2zip);
            String[] dirList = zipDir.list();
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            for(int i=0; i<dirList.length; i++) {
                File f = new File(zipDir, dirList[i]);
                if(f.isDirectory()) {
                    String filePath = f.getPath().substring(start);
                    if (filePath.length()>0)
                    	zos.putNextEntry(new ZipEntry(filePath.replaceAll("\\\\","/")+"/"));
                    zipDir(f.getPath(), zos, start);
                    continue;
                }
                try (FileInputStream fis = new FileInputStream(f)) {
                    String filePath = f.getPath().substring(start);
                    filePath=filePath.replaceAll("\\\\","/");
                    ZipEntry anEntry = new ZipEntry(filePath);
                    zos.putNextEntry(anEntry);
                    while((bytesIn = fis.read(readBuffer)) != -1) {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                }
            }
        } catch(Exception e) {
            System.out.println(e.toString());
            throw e;
        }
    }
    
    /**
     * Returns true unless an enabled filter excludes the waypoint; with both filters off every
     * waypoint passes. The date range is inclusive: with from 1000 and to 2000, a waypoint at 2000
     * ms is kept and one at 2001 is dropped.
     */
    public boolean meetsFilterConditions(OziWaypoint w){
    	// Check Date
    	if(Boolean.valueOf(QualaVoMain.properties.getProperty("filterbydate")).booleanValue()){
    		long fromMS = Long.parseLong(QualaVoMain.properties.getProperty("filterdatefrom"));
    		long toMS = Long.parseLong(QualaVoMain.properties.getProperty("filterdateto"));
    		long wpMS = ImageDateReader.millisSince1970(w.date).getTime();
    		if(wpMS < fromMS)
    			return false;
    		if(wpMS > toMS)
    			return false;
    	}
    	// Check distance from reference point
    	if(Boolean.valueOf(QualaVoMain.properties.getProperty("filterbyloc")).booleanValue()){
    		double lat = Double.parseDouble(QualaVoMain.properties.getProperty("filterlat"));
    		double lon = Double.parseDouble(QualaVoMain.properties.getProperty("filterlong"));
    		double dist = Double.parseDouble(QualaVoMain.properties.getProperty("filterdist"));
    		// filterdist is compared directly with the result of distanceFrom; a waypoint at
    		// exactly that distance passes.
    		if(w.distanceFrom(lat, lon) > dist)
    			return false;
    	}
    	return true;
    }
    
    /**
     * Runs the whole generation; on success it asks whether to open the archive through a file
     * URL, and on failure it only prints a message.
     */
    public void run(){
    	if(createKMLOutput()){
        	System.out.println("Success creating KMZ");
        	if(JOptionPane.showConfirmDialog(parent,"Success Creating KMZ - Do you want to view the output?","View Output",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION)
        		BrowserControl.displayURL("file://"+outputFile.getPath());
        } else {
        	System.out.println("Failure creating KMZ");
        }
    }
}
