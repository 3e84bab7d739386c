/*
 * Loads a JPEG together with its metadata and any embedded thumbnail, optionally shrinks it, draws
 * a translucent rounded box and multi-line text at a spot worked out from alignment codes, and
 * writes it back as JPEG with the quality taken from QualaVoMain.watermarkProperties. The setters
 * only store settings; watermark computes Xloc and Yloc first, and drawText then places each line
 * against them. doWatermark runs load, resize, drawing and save in the order they need, and
 * saveImage will not write over the input file.
 */
package qualavo;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageWatermarker {
	
	/**
	 * TOP and LEFT share 0, BOTTOM and RIGHT share 1, and CENTER is 2 on both axes, so one set of
	 * values serves the horizontal and vertical codes.
	 */
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;
	
	private File input, output;
	private BufferedImage img;
	/**
	 * Holds the image, its metadata and its thumbnail list; this is what saveImage writes.
	 */
	private IIOImage all;
	
	// Background variables
	private int locx, locy, vtca, htca, backsizex = 0, backsizey = 0, arc;
	private boolean drawBackground;
	private Color backColor;
	private float backAlpha;
	
	// Text variables
	private String text;
	private boolean drawText;
	private int textx, texty;
	private Font textFont;
	private Color textColor;
	private float textAlpha;
	
	// Computed location based on image dimensions and alignment code
	private int Xloc, Yloc;
	
	// resize variables
	private int resizeDim;
	private boolean resize = false;
	
	public ImageWatermarker(File input, File output){
		setInput(input);
		this.output = output;
	}
	
	public void setInput(File input){
		this.input = input;
		// Only the first image and, if present, its first thumbnail are read; the metadata is kept
		// so it can be passed to the writer.
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
		try (ImageInputStream iis = ImageIO.createImageInputStream(input)) {
			reader.setInput(iis, true);
			BufferedImage inputImage = reader.read(0);
			IIOMetadata metadata = reader.getImageMetadata(0);
			BufferedImage thumbnail = null;
			if(reader.hasThumbnails(0)){
				ArrayList ar = new ArrayList();
				thumbnail = reader.readThumbnail(0,0);
				ar.add(thumbnail);
				all = new IIOImage(inputImage, ar, metadata);
			}else{
				all = new IIOImage(inputImage, null, metadata);
			}
			// img is the same object held by all, so drawing on img changes what saveImage writes.
			// If loading fails, both are cleared, so no earlier image is written under a new name.
			this.img = (BufferedImage)all.getRenderedImage();
			reader.dispose();
		}catch (Exception ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			reader.dispose();
			all = null;
			img = null;
		}
	}
	
	/**
	 * Draws the image onto a new ARGB image of the same size, giving a separate copy that later
	 * drawing on img does not touch.
	 */
	public BufferedImage copyImage(BufferedImage image){
		BufferedImage b = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_INT_ARGB);
		b.getGraphics().drawImage(image,0,0,null);
		return b;
	}
	
	public void setOutput(File output){
		this.output = output;
	}
	
	public void setAlignment(int locx, int locy, int vtca, int htca){
		this.locx = locx;
		this.locy = locy;
		this.vtca = vtca;
		this.htca = htca;
	}
	
	public void setBackground(int sizex, int sizey, Color color, float alpha, int arc){
		drawBackground = true;
		this.backsizex = sizex;
		this.backsizey = sizey;
		this.backColor = color;
		this.backAlpha = alpha;
		this.arc = arc;
	}
	
	public void setText(String s, int x, int y, Font f, Color c, float alpha){
		drawText = true;
		this.text = s;
		this.textx = x;
		this.texty = y;
		this.textFont = f;
		this.textColor = c;
		this.textAlpha = alpha;
	}
	
	public void setResize(int resize){
		this.resizeDim = resize;
		this.resize = true;
	}
	
	/**
	 * The shrunken image replaces img but not the one held in all; watermark puts img back into
	 * all, so watermark must run before saveImage for the resize to be written.
	 */
	public void resize(){
		if(resize){
			// Resize the jpg
			img = ThumbnailGenerator.generateThumbnail(img,resizeDim);
		}
	}
	
	/**
	 * Reloads from input first and returns quietly if loading failed; settings from earlier calls
	 * stay in force for this image.
	 */
	public void doWatermark(File input, File output){
		setInput(input);
		if(img == null) return;
		this.output = output;
		resize();
		watermark();
		saveImage();
	}
	
	/**
	 * Does nothing if the file already carried a thumbnail; otherwise the new one is made from img
	 * as it stands at call time.
	 */
	public void embedThumbnail(int resize){
		if(all.getNumThumbnails()<= 0){
			// We do not have a thumbnail already - lets make one and embed it
			BufferedImage thumb = ThumbnailGenerator.generateThumbnail(img,resize);
			ArrayList a = new ArrayList();
			a.add(thumb);
			all.setThumbnails(a);
		}
	}
	
	/**
	 * Returns null without drawing unless both files are set. For an 800 pixel wide image with
	 * locx 20 and backsizex 200, LEFT gives 20, RIGHT gives 580 and CENTER gives 300; an unknown
	 * code leaves the position at 0.
	 */
	public BufferedImage watermark(){
		if(input!= null && output!=null){
			Graphics2D g = (Graphics2D)img.getGraphics();
			Xloc = 0; Yloc = 0;
			if(htca==LEFT) Xloc = locx;
			else if(htca==RIGHT) Xloc = img.getWidth() - locx - backsizex;
			else if(htca==CENTER) Xloc = (img.getWidth()/2)-(backsizex/2);
			if(vtca==TOP) Yloc = locy;
			else if(vtca==BOTTOM) Yloc = img.getHeight() - locy - backsizey;
			else if(vtca==CENTER) Yloc = (img.getHeight()/2)-(backsizey/2);
			if(drawBackground){
				g.setColor(backColor);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,backAlpha));
				g.fillRoundRect(Xloc,Yloc,backsizex,backsizey,arc,arc);
			}
			if(drawText){
				g.setColor(textColor);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,textAlpha));
				g.setFont(textFont);
				// Need to walk the string to split out new lines
				int lineHeight = (int)(new TextLayout(text, g.getFont(), g.getFontRenderContext()).getBounds().getHeight());
				// Each token between these delimiter characters becomes a separate line, numbered
				// from 1.
				StringTokenizer strt = new StringTokenizer(text,"ÕÒ");
				int count = strt.countTokens();
				int lineLoc = 1;
				while(strt.hasMoreTokens()){
					drawText(g,strt.nextToken(),lineLoc,count,lineHeight);
					lineLoc++;
				}
			}
			all.setRenderedImage(img);
			return img;
		}
		return null;
	}
	
	/**
	 * Places one line relative to the box from watermark. With TOP the first baseline sits one
	 * line height below the box top. With BOTTOM the last line sits on the box bottom: three lines
	 * of height 10 in a box 60 high at Yloc 0 land at 40, 50 and 60, while CENTER puts them at 25,
	 * 35 and 45. Without setBackground the box size is 0, so RIGHT makes the text end at Xloc.
	 */
	public void drawText(Graphics2D g, String text, int lineNo, int lineCount, int height){
		int x = 0; int y = 0;
		int lengthInPixels = (int)(new TextLayout(text, g.getFont(), g.getFontRenderContext()).getBounds().getWidth());
		// Adhere to the background's location
		if(textx == LEFT) x = Xloc;
		else if(textx == RIGHT) x = Xloc + backsizex - lengthInPixels;
		else if(textx == CENTER) x = (Xloc + (backsizex/2)-(lengthInPixels/2));
		// Adhere to the background location
		if(texty == TOP) y = Yloc+height*lineNo;
		else if(texty == BOTTOM) y = Yloc+backsizey - ((lineCount-lineNo)*height);
		else if(texty == CENTER) y = Yloc+(backsizey/2)- ((lineCount * height)/2)+(lineNo*height);
		g.drawString(text,x,y);
	}
	
	/**
	 * Returns false without writing when output and input are equal File objects, so the source is
	 * not replaced. A missing or unparsable jpgCompression value is printed, and the write goes on
	 * without a set quality.
	 */
	public boolean saveImage(){
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
		jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		try{
			jpegParams.setCompressionQuality(Float.parseFloat(QualaVoMain.watermarkProperties.getProperty("jpgCompression")));
		}catch(Exception e){
			System.out.println(e);
			e.printStackTrace();
		}
		jpegParams.setOptimizeHuffmanTables(true);
		ImageOutputStream ios = null;
		if(this.input.equals(this.output)){
			writer.dispose();
			return false;
		}
		try{
			ios = ImageIO.createImageOutputStream(output);
			writer.setOutput(ios);
			writer.write(null, all, jpegParams);
			ios.close();
			writer.dispose();
			return true;
		}catch (Exception ex){
			System.out.println(ex.toString());
			ex.printStackTrace();
			System.out.println("The image was not written. Your image is not in a standard JPEG format");
		}
		// Reached only after a failed write; closes the stream if it had been opened.
		if(ios != null){
	        try {
                   ios.close();
                } catch (IOException e) {
                   e.printStackTrace();
                }
		}
        writer.dispose();
		return false;
	}
	
	public static void main(String args[]){
		ImageWatermarker ws = new ImageWatermarker(new File(args[0]),new File(args[1]));
		ws.setAlignment(20,20,ImageWatermarker.CENTER,ImageWatermarker.CENTER);
		ws.setText("Test",ImageWatermarker.CENTER,ImageWatermarker.CENTER,new Font("Serif",Font.BOLD, 24),Color.black,1.0f);
		ws.embedThumbnail(100);
		ws.watermark();
		ws.saveImage();
	}
}
