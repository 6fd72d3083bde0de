/*
 * Loads an image's ARGB pixels into a row-major array and finds text regions in two ways. The
 * static path turns the image into an edge map with diffVertical, recursively splits a Partition
 * tree at solid lines, whitespace gaps and column gaps, then crops each leaf onto white and can
 * write the crops as TIFF files. The instance methods grow rectangles around pixels near a target
 * colour and union them into the glyphs Area. pixelize must run before anything reads bigPixels.
 * getCharacterBounds reuses the usedPoints and glyphBounds fields between calls. main runs the
 * static path and shows the edge map with partition outlines in a window.
 */
package ca.weblite.ocr;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import uk.co.mmscomputing.imageio.tiff.TIFFImageReaderSpi;
import uk.co.mmscomputing.imageio.tiff.TIFFImageWriterSpi;

/**
 * Instances made with the no-argument constructor leave image, pixels, glyphs and the scratch
 * fields null, so the instance methods need the BufferedImage constructor.
 */
public class OCRImage {
	
	BufferedImage image;
	/**
	 * Copy of the image's ARGB values, with pixel (x,y) at index y*width + x; filter changes image
	 * but not this array.
	 */
	int[] pixels;
	/**
	 * One value per blockSize square, stride bigWidth; written by pixelize and read by cover.
	 */
	int[] bigPixels;
	List<Rectangle2D> sections;
	/**
	 * Union of rectangles built by the cover methods; cover and cover2 reset and rebuild it before
	 * returning.
	 */
	Area glyphs;
	/**
	 * Cache for getBackgroundColor; null until its first call.
	 */
	Color backgroundColor = null;
	/**
	 * Scratch set of visited pixels, cleared at the start of each getCharacterBounds call.
	 */
	private Set<Point> usedPoints;
	private Rectangle glyphBounds;
	int width;
	int height;
	int bigWidth;
	int bigHeight;
	
	int blockSize = 5; //pixelize divides the image into blocks of this size.
	
	
	static {
		// Register the TIFF readers and writers.
		IIORegistry registry = IIORegistry.getDefaultInstance();
		// Registering these providers lets ImageIO read TIFF input and lets convertImageToSections
		// write its "tiff" crops.
		registry.registerServiceProvider(new TIFFImageReaderSpi());
		registry.registerServiceProvider(new TIFFImageWriterSpi());
	}
	
	public OCRImage(){
		
	}
	
	public OCRImage(BufferedImage img){
		glyphs = new Area();
		image = img;
		pixels = new int[img.getWidth()*img.getHeight()];
		// Scansize equals the width, so rows are packed with no padding, matching the index
		// formula used everywhere.
		img.getRGB(0, 0, img.getWidth(), img.getHeight(), pixels, 0, img.getWidth());
		
		usedPoints = new HashSet<Point>();
		glyphBounds = new Rectangle(0,0,0,0);
		width = img.getWidth();
		height = img.getHeight();
	}
	
	/**
	 * Downsamples pixels into bigPixels: a block gets color when more than one of its blockSize²
	 * pixels lies within threshold of color by getDistance, otherwise opaque white.
	 */
	public void pixelize(int color, double threshold){
		
		 // The division is integer before ceil, so a width of 103 gives 103/5 = 20 blocks.
		 bigWidth = (int)Math.ceil(width/blockSize);
		 bigHeight = (int)Math.ceil(height/blockSize);
		
		bigPixels = new int[bigWidth*bigHeight];
		
		
		
		// The loops stop before width-blockSize and height-blockSize, so for width 100 the last
		// block index (19) is never written and stays 0.
		for ( int i=0; i<width- blockSize; i+=blockSize){
			
			for ( int j=0; j<height - blockSize; j+=blockSize){
				int matches = 0;
				for (int k=j; k<j+blockSize; k++){
					for (int l=i; l<i+blockSize; l++){
						if ( getDistance(pixels[width*k + l], color) <= threshold){
							matches++;
						}
					}
				}
				
				int bigJ = j/blockSize;
				int bigI = i/blockSize;
				// A block with a single matching pixel out of 25 becomes white.
				if ( matches > 1 ){
					bigPixels[bigWidth*bigJ + bigI] = color;
				} else {
					bigPixels[bigWidth*bigJ + bigI] = new Color(255, 255, 255).getRGB();
				}
				
				
			}
			
		}
	}
	
	/**
	 * For each column, records the row where each run of matching pixels starts (at most 20 kept)
	 * and adds one-pixel-wide rectangles from each run start to the next. Example: runs start at
	 * rows 3, 10 and 25, giving rows 3–9 and 10–24.
	 */
	public void coverold(Color c, double threshold){
		int cint = c.getRGB();
		
		// find regions in each column and find the height of that region.
		for ( int i=0; i<image.getWidth(); i++){
			int crosses = 0;
			boolean crossing = false;
			final int[] crossingPoints = new int[20];
			for ( int j=0; j<image.getHeight(); j++){
				if ( getDistance(pixels[j*width + i], cint) <= threshold ){
					if ( !crossing ){
						if ( crosses < crossingPoints.length ){
							crossingPoints[crosses] = j;
						}
						crosses++;
						crossing = true;
						// Columns with 10 or more runs are skipped by the test below, so scanning
						// can stop early.
						if ( crosses > 10 ) break;
					} 
					
				} else {
					crossing = false;
				}
				
			}
			if ( crosses < 10 ){
				for ( int k=0; k<(crosses-1); k++){
					//Ignore last for now because I'm not sure how to find it.
					glyphs.add(new Area(new Rectangle( i, crossingPoints[k], 1, crossingPoints[k+1]-crossingPoints[k])));
				}
			} 
			
		
		}
	}
	
	
	
	/**
	 * Writes each crop as path.i.tif in the order partitionToImage yields them and returns those
	 * paths; an IOException propagates, and crops written before it stay on disk.
	 */
	public static String[] convertImageToSections(String path) throws IOException{
		List<String> out = new ArrayList<String>();
		
		
		BufferedImage im = ImageIO.read(new File(path));
		BufferedImage[] sections = partitionToImage(im);
		for ( int i=0; i<sections.length; i++){
			String outpath = path + "." + i + ".tif";
			
			
			ImageIO.write(sections[i], "tiff", new File(outpath));
			out.add(outpath);
			
		}
		String[] outArray = new String[out.size()];
		out.toArray(outArray);
		return outArray;
		
		
	}
	
	/**
	 * Depth-first walk of the partition tree, first child before second, so crops come out in
	 * split order.
	 */
	public static BufferedImage[] partitionToImage(BufferedImage im){
		Partition p = partition(im);
		
		List<BufferedImage> out = new ArrayList<BufferedImage>();
		partitionToImage(im, p, out);
		BufferedImage[] imout = new BufferedImage[out.size()];
		out.toArray(imout);
		return imout;
		
	}
	
	public static boolean isEmpty(BufferedImage im, int threshold){
		return false;
	}
	
	/*
	 * Breaks down the partition up, excising cropped images of each text block and putting 
	 * them in the provided List<BufferedImage> out;
	 */
	static void partitionToImage(BufferedImage im, Partition p, List<BufferedImage> out){
		
		// A null first child marks a leaf; otherwise both children are recursed into.
		Partition[] ps = p.getPartitions();
		if ( ps[0] == null ){
			//This is the leaf node
			BufferedImage b = im.getSubimage(p.x, p.y, p.width, p.height);
			// getSubimage shares the source raster, so the crop is copied into a new ARGB image,
			// and transparent source pixels end up over white.
			BufferedImage b2 = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = b2.getGraphics();
			// Paint the crop onto a white background.
			g.setColor(Color.white);
			g.fillRect(0, 0, b.getWidth(), b.getHeight());
			g.drawImage(b, 0, 0, null);
			
			out.add(b2);
		} else {
			partitionToImage(im, ps[0], out);
			partitionToImage(im, ps[1], out);
		}
		
	}
	
	
	/**
	 * Splits the edge map rather than the raw image, so only non-zero edge pixels count as
	 * content.
	 */
	public static Partition partition(BufferedImage im){
		BufferedImage imEdges = diffVertical(im);
		
		
		
		int width = imEdges.getWidth();
		int height = imEdges.getHeight();
		int[] pixels = new int[width*height];
		imEdges.getRGB(0, 0, width, height, pixels, 0, width);
		
		
		
		// The root covers the whole image; the recursive call refines this Partition in place, and
		// it is returned afterwards.
		Partition p = new Partition(0,0,width, height);
		
		partition(imEdges, pixels, p);
		return p;
		
	}
	/**
	 * Recursively splits the partition at solid vertical or horizontal lines,
	 * at large horizontal whitespace breaks, or at gaps between text columns.
	 *
	 * @param imEdges
	 * @param pixels
	 * @param p
	 */
	public static void partition(BufferedImage imEdges, int[] pixels, Partition p){
		// Tests run in a fixed order and the first that fires splits p and recurses into both
		// halves; if none fires, p stays a leaf.
		int x = p.x;
		int y = p.y;
		int width = p.width;
		int height = p.height;
		
		int imWidth = imEdges.getWidth();
		int imHeight = imEdges.getHeight();
		
		// First test verticals
		
		for ( int i=x; i<x+width; i++){
			// A column counts as a solid line when more than 80% of its rows inside p are
			// non-zero, e.g. 161 of 200 gives 0.805; i-x > 50 keeps the split at least 51 px from
			// p's left edge.
			int hits = 0;
			int misses = 0;
			for ( int j=y; j<y+height; j++){
				int c = pixels[(j)*imWidth + i];
				if ( c != 0 ){
					hits++;
				} else {
					misses++;
				}
			}
			if ( ((double)hits/(hits+misses)) > 0.8 && i-x > 50 ){
				Partition[] ps = p.splitX(i);
				partition(imEdges, pixels, ps[0]);
				partition(imEdges, pixels, ps[1]);
				return;
			}
		}
		// Now test horizontals
		for ( int j=y; j<y+height; j++){
			// Same test on rows, with the split at least 51 px below p's top.
			int hits = 0;
			int misses = 0;
			for ( int i=x; i<x+width; i++){
				int c = pixels[(j)*imWidth + i];
				if ( c != 0 ){
					hits++;
				} else {
					misses++;
				}
			}
			if ( ((double)hits/(hits+misses)) > 0.8 && j - y > 50 ){
				Partition[] ps = p.splitY(j);
				partition(imEdges, pixels, ps[0]);
				partition(imEdges, pixels, ps[1]);
				return;
			}
		}
		
		
		
		
		// End horizontal test
		
		
		
		
		List<Integer> columnGuides = new ArrayList<Integer>();
		
		int lastHits = 9999999;
		int lastX = x;
		
		// Counts runs of blank rows (no edge pixel between x+5 and x+width-6); consecutive blank
		// rows count once, so numLines counts gaps between text lines.
		boolean inLineSpace = false;
		int numLines = 0;
		for ( int j=y; j<y+height; j++){
			boolean hit = false;
			for ( int i=x+5; i<x+width-5; i++){
				int c = pixels[(j)*imWidth + i];
				if ( c != 0 ){
					hit = true;
					break;
				}
				
			}
			if ( !hit ){
				if ( !inLineSpace ){
					numLines++;
					inLineSpace = true;
				}
				
			} else {
				inLineSpace = false;
			}
			
			
			
			
		}
		
		// Column gaps are only looked for in blocks with more than 10 such gaps.
		if ( numLines > 10 ){
			List<Integer> hitsList = new ArrayList<Integer>();
			boolean inSpace = false;
			boolean firstHit = false;
			
			// Scans 5-px-wide stripes, ignoring 5 px at each side and 10 px at top and bottom;
			// hits counts rows with any edge pixel in the stripe.
			int stripeWidth = 5;
			for ( int i=x+5; i<x+width-stripeWidth-5; i+=stripeWidth){
				int hits = 0;
				
				for ( int j=y+10; j<y+height-10; j++){
					boolean hit = false;
					for ( int k=0; k<stripeWidth; k++){
					
						int c = pixels[(j)*imWidth + i + k];
						if ( c != 0 ){
							hit = true;
							break;
						}
					}
					if ( hit ) hits++;
				}
				
				// After a dense stripe (over 30 hits) sets firstHit, a blank stripe sets inSpace
				// and the next dense stripe adds a guide at i-1. Example: dense at x+5, blank at
				// x+10, dense at x+15 gives x+14. inSpace is not cleared there, so later dense
				// stripes add guides too; only the first is used below.
				if ( hits == 0 ){
					inSpace = true;
					
				} else if ( hits > 30 ){
					if ( inSpace && firstHit ){
						// We're looking at the space between columns.
						columnGuides.add(new Integer(i-1));
						
					} else {
						inSpace = false;
						firstHit = true;
					}
					
				}
				
				
				
				
			}
			
			
			
			
			
			
		}
		
		
		
		
		
		
		
		
		// Search for horizontal whitespace breaks.
		
		List<Rectangle> breaks = new ArrayList<Rectangle>();
		Rectangle currBreak = null;
		// Steps 3 rows at a time; a step is blank when rows j-1 to j+3 have no edge pixel across
		// p, with rows outside the image read as 0. A break starts at height 1 and grows by 3 per
		// further blank step, so three blank steps give 7.
		for ( int j=y; j<y+height-3; j+=3){
			int hits = 0;
			for ( int i=x; i<x+width; i++){
				int c = pixels[(j)*imWidth + i];
				int c2 = 0;
				if ( j>0 ) c2 = pixels[(j-1)*imWidth + i];;
				int c3 = 0;
				if ( j<imHeight-1) c3 = pixels[(j+1)*imWidth + i];
				int c4 = 0;
				if ( j<imHeight-2) c4 = pixels[(j+2)*imWidth + i];
				int c5 = 0;
				if ( j<imHeight-3) c5 = pixels[(j+3)*imWidth + i];
				
				if ( c != 0 || c2 != 0 || c3 != 0  || c4 != 0 || c5 != 0){
					hits++;
					break;
				}
			}
			
			if ( hits < 1 ){
				if ( currBreak == null ){
					currBreak = new Rectangle(x, j, width, 1);
				} else {
					currBreak.height+=3;
				}
			} else {
				if ( currBreak != null ){
					// A break starting at p's top is dropped, and so is one ending exactly at its
					// bottom.
					if ( currBreak.y != y && currBreak.y+currBreak.height != y+height ){
						breaks.add(currBreak);
					}
					currBreak = null;
					
				}
			}
			
			
		}
		double avgBreakSize= 0;
		
		for ( Rectangle r : breaks ){
			avgBreakSize += (double)(r.height)/breaks.size();
		}
		
		// Needs at least two breaks; a break is used when it is more than twice the mean height
		// and over 4. Example: heights 4, 4, 4 and 19 give a mean of 7.75, and 19 > 15.5, so p is
		// split at that break's top.
		if ( breaks.size() > 1 ){
			for ( Rectangle r : breaks ){
				if ( r.height > 2.0*avgBreakSize && r.height > 4 ){
					int splitAt = r.y;
					if ( splitAt == y || r.y + height == y+height ){
						continue;
					}
				
					boolean intersects = true;
					
					
					// With column guides, the split is taken only if one of the 10 pixels ending
					// at the first guide is non-zero on the row half the break's height above it.
					// Example: r.y 200, height 7 gives checkY 196. Without guides the split is
					// always taken.
					if ( columnGuides.size() > 0 ){
						intersects = false;
						int columnX = columnGuides.get(0);
						int checkY = Math.max(0, r.y - (int)Math.ceil(r.height/2.0f));
						for ( int i=0; i<10; i++){
							int c = pixels[(checkY)*imWidth + columnX - i];
							if ( c != 0 ) intersects = true;
						}
						
						
					}
					
					if ( !intersects ) continue;
					
					Partition[] ps = p.splitY(splitAt);
					partition(imEdges, pixels, ps[0]);
					partition(imEdges, pixels, ps[1]);
					return;
					
				}
			
			}
		}
		
		// Otherwise splits at the first column guide.
		if ( columnGuides.size() > 0 ){
			Partition[] ps = p.splitX(columnGuides.get(0).intValue());
			partition(imEdges, pixels, ps[0]);
			partition(imEdges, pixels, ps[1]);
			return;
		}
		
		

		
		
		
		
		
	}
	
	/**
	 * Pixelizes, then turns runs of matching blocks in each block row into 16-px-tall rectangles.
	 * It merges overlapping ones into groups, keeps groups wider than 30 px, and finally replaces
	 * glyphs with the bounding box of each closed outline of their union.
	 */
	public void cover(Color c, double threshold){
		int cint = c.getRGB();
		pixelize( cint, threshold);
		
		// Orders by x, then y; rectangles with the same x and y compare equal, so the TreeSet
		// keeps only the first, whatever its size.
		SortedSet<Rectangle> rects = new TreeSet<Rectangle>(new Comparator<Rectangle>(){
			public int compare(Rectangle a, Rectangle b){
				if ( a.x == b.x  ){
					if ( a.y == b.y ){
						return 0;
					} else {
						return a.y < b.y ? -1 : 1;
					}
				} else {
					return a.x < b.x ? -1 :  1;
				}
			}
			// This overloads rather than overrides Comparator.equals(Object), so the TreeSet never
			// calls it.
			public boolean equals(Rectangle a, Rectangle b){
				return compare(a,b) == 0;
			}
			
		});
		
		// find regions in each row and find the length of that region.
		for ( int j=0; j<bigHeight; j = (int)Math.max(j, (glyphs.getBounds().getY()+glyphs.getBounds().getHeight())/blockSize),j++){
			int start = -1;
			int end = -1;
			int spaces = 0;
			for ( int i=0; i<bigWidth; i++){
				// spaces counts consecutive non-matching blocks since the last match and resets on
				// each match.
				if ( getDistance(bigPixels[j*bigWidth + i], cint) > threshold){
					
					spaces++;
				} else {
					
					if ( start == -1 ) {
						start = i;
					}
					spaces = 0;
					end = i;
				
				}
				// Three non-matching blocks after a run close it. Example: start 2, end 6, j 4
				// gives Rectangle(10, 12, 20, 16), centred on the row and excluding the last
				// block's width. A run that reaches the row end without three trailing blanks is
				// not emitted.
				if ( start >= 0 && end > 0 && spaces > 2 ){
					Rectangle r = new Rectangle( start* blockSize, j*blockSize - 8, (end-start)*blockSize, 16);
					
					
					glyphs.add(new Area(r));
					rects.add(r);
					
					spaces = 0;
					start = -1;
					end = -1;	
				}
				
				
				
				
				
			}
		}
		
		
		// Rectangles are visited in x-then-y order; workingRect is the first rectangle of its
		// group, mutated in place, and is grown by 8 px above and 16 px below each member.
		Set<Rectangle> sections = new HashSet<Rectangle>();
		Iterator<Rectangle> it = rects.iterator();
		Rectangle workingRect = null;
		while ( it.hasNext() ){
			Rectangle nex = it.next();
			if ( workingRect == null ){
				workingRect = nex;
				//Make it taller.
				workingRect.add(nex.x, nex.y-8);
				workingRect.add(nex.x + nex.width, nex.y + nex.height+16);
			}
			// Each rectangle that touches the grown group joins it; the first member always does,
			// since it is the group itself.
			if ( nex.intersects(workingRect)){
				workingRect.add(nex);
				workingRect.add(nex.x, nex.y-8);
				workingRect.add(nex.x + nex.width, nex.y + nex.height+16);
				
			} else {
				// a rectangle apart from the group starts the next group
				sections.add(workingRect);
				workingRect  = nex;
				workingRect.add(nex.x, nex.y-8);
				workingRect.add(nex.x + nex.width, nex.y + nex.height+16);
			}
			
		
			
		}
		if ( workingRect != null ){
			sections.add(workingRect);
		}
		
		
		
		
		// Only groups wider than 30 px go back into glyphs.
		glyphs.reset();
		it = sections.iterator();
		while ( it.hasNext() ){
			Rectangle next = it.next();
			if ( next.width > 30 ){
				glyphs.add(new Area(next));
			}
			
		}
		
		// Union rectangles give straight segments, so coords[0] and coords[1] are each vertex; at
		// every SEG_CLOSE the min/max of the vertices since the last close becomes one rectangle.
		PathIterator pit = glyphs.getPathIterator(null);
		float minX = 999999; float minY = 9999999;
		float maxX = 0; float maxY = 0;
		rects.clear();
		while ( !pit.isDone() ){
			float[] coords = new float[6];
			
			
			int segType = pit.currentSegment(coords);
			if ( segType == PathIterator.SEG_CLOSE) {
				Rectangle r = new Rectangle((int)minX, (int)minY, (int)(maxX-minX), (int)(maxY-minY));
				rects.add(r);
				minX = 999999; minY = 999999;
				maxX = 0; maxY = 0;
				
			} else {
			
			
				if ( coords[0] < minX ) minX = coords[0];
				if ( coords[0] > maxX ) maxX = coords[0];
				if ( coords[1] < minY ) minY = coords[1];
				if ( coords[1] > maxY ) maxY = coords[1];
			}
			pit.next();
		}
		glyphs.reset();
		it = rects.iterator();
		while ( it.hasNext() ){
			glyphs.add(new Area(it.next()));
		}
		
	}
	
	
	public List<Line2D> findLines(double threshold){
		// Pixels are compared to the background colour, computed and cached on first use.
		int c = this.getBackgroundColor().getRGB();
		
		List<Line2D> lines = new ArrayList<Line2D>();
		int gridSize = 50;
		
		// Samples rows 0, 50, 100 and so on below height-50. A path is kept when its ends differ
		// by under 20 in x and over 50 in y, e.g. (100,10) to (104,90). Each pixel is its own
		// start point and no duplicates are removed.
		for ( int j=0; j<height-gridSize; j+=gridSize){
			for ( int i=0; i<width; i++){
				if ( getDistance(pixels[j*width + i], c) > threshold){
					int[] dest = walkVertical(i,j);
					if ( Math.abs(dest[0]-dest[2]) < 20 && Math.abs(dest[1]-dest[3]) > 50 ){
						lines.add(new Line2D.Double(dest[0],dest[1],dest[2],dest[3]));
					}
					
				} 
				
			}
			
			
		}
		return lines;
	}
	
	public static BufferedImage diffVertical(BufferedImage in){
		// Wraps the two-argument form with a one-slot array that receives the hit count, which is
		// discarded.
		return diffVertical(in, new int[]{0});
	}
	
	/**
	 * Compares each pixel with its lower-right diagonal neighbour (i+1, j+1) through colorDiff.
	 * The last column and row stay 0, and numHitsOut[0] receives the count of non-zero results.
	 */
	public static BufferedImage diffVertical(BufferedImage in, int[] numHitsOut){
		int numHits = 0;
		int rgb[] = new int[in.getWidth()*in.getHeight()];
		in.getRGB(0, 0, in.getWidth(), in.getHeight(), rgb, 0, in.getWidth());
		int rgb2[] = new int[in.getWidth()*in.getHeight()];
		BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int width = in.getWidth();
		int height = in.getHeight();
		for ( int i=0; i<width-1; i++){
			for ( int j=0; j<height-1; j++){
				int col = colorDiff(rgb[ width*j + i ], rgb[width*(j+1) + i + 1]);
				rgb2[width*j+i] = col;
				if ( col != 0 ) numHits++;
			}
		}
		out.setRGB(0, 0, width, height, rgb2, 0, width);
		numHitsOut[0] = numHits;
		return out;
	}
	
	/**
	 * Returns 0 when red, green and blue each differ by under 50, else 0xFFFFFFFF (-1); alpha
	 * plays no part in the decision. Example: red 200 against 140 differs by 60, giving -1.
	 */
	public static int colorDiff(int c1, int c2){
		int a = Math.abs(((c1>>>24) & 0xFF)-((c2>>>24) & 0xFF));
		int r = Math.abs(((c1>>>16) & 0xFF)-((c2>>>16) & 0xFF));
		int g = Math.abs(((c1>>>8) & 0xFF)-((c2>>>8) & 0xFF));
		int b = Math.abs((c1 & 0xFF)-(c2 & 0xFF));
		
		if ( r < 50 && g < 50 && b < 50 ){
			b = g = r = a = 0;	
		} else {
			b = g = r = a = 255;
		}
		return (a << 24 | r << 16 | g << 8 | b);
		
	}
	
	/**
	 * Looks up to 4 px left and right of (x,y) for pixels differing from its colour by over 30.
	 * Each side keeps its farthest hit, and offset 0 never counts. It returns {0,0,0,0} if neither
	 * side has one, otherwise it traces from the right hit, or the left if there is none.
	 */
	public int[] walkVertical(int x, int y){
		int color = pixels[y*width + x];
		int[] out = new int[4];
		int leftEdge = -1;
		int rightEdge = -1;
		for ( int i=0; i<5; i++){
			if ( x-i >= 0 && getDistance(color, pixels[width*y+ x-i] ) > 30.0 ){
				leftEdge = x-i;
			}
			
			if ( x+i < width && getDistance(color, pixels[width*y + x + i]) > 30.0 ){
				rightEdge = x + i;
			}
		}
		
		if ( leftEdge == -1 && rightEdge == -1 ){
			return new int[]{0,0,0,0};
		}
		int i = Math.max(leftEdge, rightEdge);
		int j = y;
		int steps = 0;
		int startI = i;
		
		// Each step up a row moves i left up to 20 px while it matches the start colour, then
		// right up to 20 px while it differs. The loop ends at row 0 or once i has drifted 20 px
		// from startI, and out[0..1] get where it stopped.
		while ( j>0 && Math.abs(i-startI) < 20 ){
			j--;
			steps = 0;
			while ( i > 0 && getDistance(pixels[j*width + i], color) < 30 && steps++ < 20 ){
				i--;
			}
			steps = 0;
			while ( i < width-1 && getDistance(pixels[j*width + i], color) > 30 && steps++ < 20 ){
				i++;
			}
		}
		out[0] = i;
		out[1] = j;
		
		while ( j>0 && Math.abs(i-startI) < 20 ){
			j++;
			steps = 0;
			while ( i > 0 && getDistance(pixels[j*width + i], color) < 30 && steps++ < 20 ){
				i--;
			}
			steps = 0;
			while ( i < width-1 && getDistance(pixels[j*width + i], color) > 30 && steps++ < 20 ){
				i++;
			}
		}
		out[2] = i;
		out[3] = j;
		
		
		
		return out;
		
	}
	
	/**
	 * Scans rows, flood-fills each matching pixel not yet covered into its bounding box, then
	 * groups intersecting boxes with padding and makes those groups the new glyphs.
	 */
	public void cover2(Color c, double threshold){
		int cint = c.getRGB();
		
		int rowTop = 0;
		int rowBottom = 0;
		
		// Boxes found so far; rows above the current j are cut away at each row step, so only rows
		// at or below j remain.
		final Area workingCover = new Area();
		
		SortedSet<Rectangle> sortedCovers = new TreeSet<Rectangle>(new Comparator<Rectangle>(){
			public int compare(Rectangle a, Rectangle b){
				if ( a.x == b.x  ){
					if ( a.y == b.y ){
						return 0;
					} else {
						return a.y < b.y ? -1 : 1;
					}
				} else {
					return a.x < b.x ? -1 :  1;
				}
			}
			public boolean equals(Rectangle a, Rectangle b){
				return compare(a,b) == 0;
			}
		});
		
		// Glyph bounds are calculated by tracing the shape of each colored region.
		
		
		
		
		for ( int j=0; j<height; j=Math.max(j, rowBottom),j+=5){
			// The row update jumps to rowBottom and adds 5, so with rowBottom 40 and j 22 the next
			// row is 45.
			workingCover.subtract(new Area(new Rectangle(0,0,width,j)));
			// After each pixel, i jumps to the right edge of workingCover's bounds if that is
			// further, then increments.
			for ( int i=0; i<image.getWidth(); i=Math.max(i, (int)(workingCover.getBounds().getX() + workingCover.getBounds().getWidth())),i++){
				// Check to see if this point is colored
				if ( getDistance(cint, pixels[j*width+i]) <= threshold && !workingCover.contains(i,j)){
					Rectangle r = getCharacterBounds( cint, threshold, i, j);
					
					
					glyphs.add(new Area(r));
					workingCover.add(new Area(r));
					sortedCovers.add(r);
					// The scan moves to the middle row of the found box, e.g. y 30 and height 20
					// give row 40, for the rest of this pass.
					j = (int)(r.getY() + r.getHeight()/2.0);
					
					if ( r.getY() + r.getHeight() > rowBottom ){
						rowBottom = (int)(r.getY()+r.getHeight()+1);
					}
					i = (int)Math.max(i, r.getX()+(int)r.getWidth()+1.0);
				}
				
				
			}
			
		}
		// The first box of a group is padded by 1 px at the top-left and 2 px at the bottom-right.
		// Each intersecting box then grows the group by 5 px at the top-left and 10 px at the
		// bottom-right.
		Set<Rectangle> sections = new HashSet<Rectangle>();
		Iterator<Rectangle> it = sortedCovers.iterator();
		Rectangle workingRect = null;
		while ( it.hasNext() ){
			Rectangle nex = it.next();
			if ( workingRect == null ){
				workingRect = nex;
				
				workingRect.add(nex.x-1, nex.y-1);
				workingRect.add(nex.x + nex.width+2, nex.y + nex.height+2);
			}
			if ( nex.intersects(workingRect)){
				workingRect.add(nex);
				workingRect.add(nex.x-5, nex.y-5);
				workingRect.add(nex.x + nex.width+10, nex.y + nex.height+10);
				
			} else {
				// a rectangle apart from the group starts the next group
				sections.add(workingRect);
				workingRect  = nex;
				workingRect.add(nex.x-1, nex.y-1);
				workingRect.add(nex.x + nex.width+2, nex.y + nex.height+2);
			}
			
		
			
		}
		if ( workingRect != null ){
			sections.add(workingRect);
		}
		
		glyphs.reset();
		it = sections.iterator();
		while ( it.hasNext() ){
			glyphs.add(new Area(it.next()));
		}
		
		
		
	}
	
	
	
	
	
	
	/**
	 * Averages 10×10 blocks stepping by 10, skipping blocks that would touch the right or bottom
	 * edge, counts identical averages and caches the most frequent. Ties go to whichever the
	 * HashMap yields first. If no block fits, color stays -1, which Color(int) reads as opaque
	 * white.
	 */
	public Color getBackgroundColor(){
		if ( backgroundColor == null ){

			/// Get background color by finding most frequently occurring color.
			Map<Integer, Integer> vals = new HashMap<Integer, Integer>();
			// Shadows the blockSize field, so pixelize's block size does not affect this.
			int blockSize = 10;
			for ( int i=image.getMinX(); i<image.getWidth()-blockSize; i+=blockSize ){
				for ( int j=image.getMinY(); j<image.getHeight()-blockSize; j+=blockSize){

					Integer c = new Integer(getColorAverage(i, j, blockSize, blockSize));
					if ( !vals.containsKey(c) ){
						vals.put(c, new Integer(0));
					}
					vals.put(c, new Integer(vals.get(c).intValue()+1));


				}


			}



			// End count loop.  Find the most frequently occurring color.
			int color = -1;
			int maxCount = 0;
			Iterator<Integer> it = vals.keySet().iterator();
			while ( it.hasNext() ){
				Integer nex = it.next();
				if ( vals.get(nex).intValue() > maxCount ){
					maxCount = vals.get(nex).intValue();
					color = nex;
				}
			}
			backgroundColor = new Color(color);
		}




		return backgroundColor;
	}

	/**
	 * Each channel is summed as value/count and truncated to int; it reads image, not pixels, so
	 * changes made by filter are seen.
	 */
	public int getColorAverage(int x, int y, int width, int height){
		double avgR =0;double avgG =0;double avgB =0;double avgA=0;
		int count = width*height;
		for ( int i=x; i<x+width; i++){
			for ( int j=y; j<y+height; j++){
				Color c = new Color(image.getRGB(i, j));
				avgR += ((double)c.getRed()/count);
				avgG += ((double)c.getGreen()/count);
				avgB += ((double)c.getBlue()/count);
				avgA += ((double)c.getAlpha()/count);
			}
		}
		return new Color((int)avgR, (int)avgG, (int)avgB, (int)avgA).getRGB();
	}

    /**
     * Mean absolute RGB difference, 0 to 255, with alpha ignored. Example: 0xFF102030 against
     * 0xFF000000 gives (16+32+48)/3 = 32.
     */
    public double getDistance(int c1, int c2){
        int r1 = 0xFF & (c1 >>> 16);
        int r2 = 0xFF & (c2 >>> 16);
        int g1 = 0xFF & (c1 >>> 8);
        int g2 = 0xFF & (c2 >>> 8);
        int b1 = 0xFF & (c1);
        int b2 = 0xFF & (c2);

        double dr = Math.abs(r1-r2);
        double dg = Math.abs(g1-g2);
        double db = Math.abs(b1-b2);

        return (dr+dg+db)/3.0;

    }
    
	public double getDistance(Color c1, Color c2){
		double dr = Math.abs(c1.getRed() - c2.getRed());
		double dg = Math.abs(c1.getGreen() - c2.getGreen());
		double db = Math.abs(c1.getBlue() - c2.getBlue());
		return (dr+dg+db)/3.0;
	}

	/**
	 * Paints opaque red, in place, every pixel of image strictly closer than threshold to a;
	 * pixels is unchanged, so methods reading it still see the original. Returns this for
	 * chaining.
	 */
	public OCRImage filter(Color a, double threshold){
		for ( int i=image.getMinX(); i<image.getWidth(); i++){
			for ( int j=image.getMinY(); j<image.getHeight(); j++){
				if ( getDistance(a, new Color(image.getRGB(i,j))) < threshold ){
					image.setRGB(i, j, new Color(255,0,0,255).getRGB());
				}
			}
		}
		return this;
	}

	public Color getComplement(Color c){
		// Inverts each RGB channel; the result is always opaque.
		return new Color(255-c.getRed(), 255-c.getGreen(), 255-c.getBlue());
	}

	/*
	 * Finds all points that touch (x,y) that have a threshold to specified
	 * color (within threshold), and returns the bounds of that shape.
	 */
	public Rectangle getCharacterBounds(int targetRGB, double threshold, int x, int y){
		
		// Resets the shared bounds and visited set, then returns a copy so later calls do not
		// change the returned rectangle.
		glyphBounds.setBounds(x, y, 1, 1);
		usedPoints.clear();
		traceShape(targetRGB, threshold, x, y, glyphBounds, usedPoints);
		return new Rectangle(glyphBounds);
	}

	/**
	 * 4-connected flood fill from the start pixel that grows bounds to every reachable pixel
	 * within threshold of targetRGB. Rectangle.add(x,y) moves the edge to x, not x+1, so a shape
	 * covering columns 10–14 started at 10 ends with width 4.
	 */
	public void traceShape(int targetRGB, double threshold, int startX, int startY, Rectangle bounds, Set<Point> usedPoints){
		// The points still to visit are kept in a list, so a large shape doesn't overflow the stack.
		LinkedList<Point> toVisit = new LinkedList<Point>();
		// toVisit works as a stack through removeLast, so the fill is depth-first; a point is
		// marked used when queued, so no pixel is queued twice.
		toVisit.add(new Point(startX, startY));
		usedPoints.add(new Point(startX, startY));
		while ( !toVisit.isEmpty() ){
			Point p = toVisit.removeLast();
			startX = p.x;
			startY = p.y;
			if ( !bounds.contains( startX, startY ) ){
				bounds.add(startX, startY);
			}
			int[] nextPoints = new int[]{
				startX-1, startY,
				startX+1, startY,
				startX, startY-1,
				startX, startY+1};
			for ( int i=0; i<nextPoints.length; i+=2){
				Point next = new Point(nextPoints[i], nextPoints[i+1]);
				// Neighbours outside the image are skipped before indexing pixels.
				if ( next.x >= 0 && next.x < width && next.y >= 0 && next.y < height && !usedPoints.contains(next) ){
			
						if ( getDistance(targetRGB, pixels[next.y*width + next.x]) <= threshold ){
					
							usedPoints.add(next);
							toVisit.add(next);
						}
				
				}
			}
		}

	}

	/**
	 * Checks the outer ring of the rectangle (top and bottom rows, then left and right columns)
	 * and recurses on the ring 1 px inside. It returns the first match or null once a size goes
	 * negative. Example: 5×3 at (0,0) checks its ring, then 3×1 at (1,1), then 1×-1 returns null.
	 */
	public Point findColor(Color c, double threshold, int x, int y, int width, int height){
		if (width < 0 || height < 0 )return null;
		// Scan the outer ring of the rectangle, then recurse into the next inner ring.
		// top and bottom rows
		for ( int i=x; i<x+width; i++){
			if ( getDistance(c, new Color(image.getRGB(i, y))) <= threshold){      //top
				return new Point(i,y);
			}
            if ( getDistance(c, new Color(image.getRGB(i, y+height-1))) <= threshold){  //bottom
                return new Point(i,y+height-1);
            }
		}
		// left and right columns
		for ( int j=y; j<y+height; j++){
			if ( getDistance(c, new Color(image.getRGB(x, j))) <= threshold){     //left
				return new Point(x,j);
			}
			if ( getDistance(c, new Color(image.getRGB(x+width-1, j))) <= threshold){//right
				return new Point(x+width-1,j);
			}
		}
		return findColor(c, threshold, x+1, y+1, width-2, height-2);


	}


    /**
     * Expects the image path in args[0]; writes the section TIFFs next to it, then partitions
     * again for display.
     */
    public static void main(String[] args) throws IOException {

        

        BufferedImage im = ImageIO.read(new File(args[0]));
        convertImageToSections(args[0]);
		
		Partition p = partition(im);
		
		
		// Outlines are drawn onto the edge map, not the original image.
		BufferedImage im2 = diffVertical(im);
		Graphics2D g2 = (Graphics2D)im2.getGraphics();
		
		g2.setColor(Color.BLUE);
		p.draw(g2);
		
		
		
		
		
		
		JPanel jp = new JPanel(){
			public JPanel mySize(){
				this.setSize(im2.getWidth(), im.getHeight());
				return this;
			}
			
			
			
			
			@Override
			public void paintComponent(Graphics g){
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, im2.getWidth(), im2.getHeight());
				g.drawImage(im2, 0, 0, null);
				
				
				
			
			
			}
			
			
		};
		JFrame f = new JFrame();
		
		// The preferred size matches the image, so the scroll pane can scroll over all of it.
		jp.setPreferredSize(new Dimension(im.getWidth(), im.getHeight()));
		JScrollPane sp = new JScrollPane(jp);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		f.getContentPane().add(sp);
		f.setVisible(true);
		
		
		
		
		
		
	
       
    }
}
