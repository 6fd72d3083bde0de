/*
 * Shows a PDF page in a scrollable Swing panel with drawn guides over it and an inch ruler above
 * it. The PDFViewer gets its page images from ScoobyViewRenderer, which rasterizes at the screen
 * DPI, applies the optional transform and then resizes the viewer to the image. The viewer and a
 * transparent GuidePanel are stacked in a layered pane, and a resize listener keeps the overlay
 * and its wrapper the same size as the viewer. The column and row guide sets are shared between
 * callers and painting under guideLock, while mouseX and scanBox are read during paint without
 * that lock.
 */
package ca.weblite.spreadsheetocrx;

import ca.weblite.imageviewer.PDFViewer;
import ca.weblite.pdf.ScoobyView;

import com.explodingpixels.macwidgets.IAppWidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class PDFView extends JPanel {
	/**
	 * Static, and overwritten with the screen resolution by each constructor; the renderer
	 * rasterizes at this value and the Ruler divides pixel widths by it.
	 */
	public static double DPI = 72.0;
	
	
	PDFViewer viewer;
	
	JLayeredPane viewerWrapper;
	Ruler topRuler;
	
	JScrollPane scroller;
	ScoobyViewRenderer renderer;
	
	/**
	 * Guide positions in overlay pixels; both sets are read and written only while holding
	 * guideLock.
	 */
	Set<Integer> columnGuides;
	Set<Integer> rowGuides;
	/**
	 * Null means no hover position, so no highlight is painted.
	 */
	Integer mouseX;
	final Object guideLock = new Object();
	
	
	
	/**
	 * Applied to every rendered page; null renders pages unchanged.
	 */
	AffineTransform transform;
	
	GuidePanel guidePanel;
	Ruler ruler;
	
	/**
	 * Filled in translucent blue over the page when non-null.
	 */
	Rectangle scanBox;
	
	public PDFView(){
		DPI = Toolkit.getDefaultToolkit().getScreenResolution();
		
		columnGuides = new HashSet();
		rowGuides = new HashSet();
		// Starts with one column guide at x = 72.
		columnGuides.add(new Integer(72));
		
		viewer = new PDFViewer();
		 renderer = new ScoobyViewRenderer();
		viewer.setPageRenderer(renderer);
		
		viewerWrapper = new JLayeredPane();
		// A null layout gives children no automatic bounds, so the listener below sets the viewer
		// and overlay bounds by hand.
		viewerWrapper.setLayout(null);
		viewerWrapper.add(viewer);
		viewerWrapper.setLayer(viewer, JLayeredPane.DEFAULT_LAYER+1);
		guidePanel = new GuidePanel();
		this.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
		this.setToolTipText("Drag over region to improve row and column detection");
		viewerWrapper.add(guidePanel);
		// The guide overlay sits one layer above the viewer so it paints on top of the page.
		viewerWrapper.setLayer(guidePanel, JLayeredPane.DEFAULT_LAYER+2);
		
		
		
		viewer.addComponentListener(new ComponentListener(){

			@Override
			public void componentResized(ComponentEvent ce) {
					// Pins the viewer at the origin and copies its size to the overlay and the
					// wrapper, so the overlay always covers the whole page.
					viewer.setBounds(0,0,viewer.getWidth(), viewer.getHeight());
					guidePanel.setSize(viewer.getSize());
					guidePanel.setPreferredSize(viewer.getPreferredSize());
					guidePanel.setBounds(0,0, viewer.getWidth(), viewer.getHeight());
					viewerWrapper.setPreferredSize(viewer.getPreferredSize());
					viewerWrapper.setSize(viewer.getPreferredSize());
			}

			@Override
			public void componentMoved(ComponentEvent ce) {
				
			}

			@Override
			public void componentShown(ComponentEvent ce) {
				
			}

			@Override
			public void componentHidden(ComponentEvent ce) {
				
			}
		});
		
		// Initial sizing, before any resize event has fired.
		guidePanel.setSize(viewer.getSize());
		guidePanel.setPreferredSize(viewer.getPreferredSize());
		guidePanel.setBounds(0,0, viewer.getWidth(), viewer.getHeight());
		
		
		viewerWrapper.setPreferredSize(viewer.getPreferredSize());
		viewerWrapper.setSize(viewer.getPreferredSize());
		
		
	
		 // -- Misc widget set-up.
		scroller = IAppWidgetFactory.createScrollPane( viewerWrapper );
		JViewport jv = new JViewport();
		ruler = new Ruler();
		// As the scroll pane's column header, the ruler scrolls horizontally with the page but
		// stays fixed vertically.
		jv.setView(ruler);
		scroller.setColumnHeader(jv);
		
		this.setLayout(new BorderLayout());
		this.add(scroller, BorderLayout.CENTER);
		
		
		
	}
	
	public Ruler getRuler(){
		return ruler;
	}
	
	public void setMouseX(int x){
		Integer xi = new Integer(x);
		// Only a changed value marks the viewer dirty; passing -1 stores null, which clears the
		// hover highlight.
		if ( !xi.equals(mouseX)){
			mouseX = xi;
			if (mouseX.intValue() == -1){
				mouseX = null;
			}
			viewer.setDirty(true);
		}
	}
	
	public void setTransform(AffineTransform t){
		// The check is by reference, so handing back the same instance after changing it in place
		// does not mark the viewer dirty.
		if ( transform != t ){
			transform = t;
			viewer.setDirty(true);
		}
	}
	
	public void clearColumnGuides(){
		synchronized(guideLock){
			columnGuides.clear();
		}
	}
	
	public void clearRowGuides(){
		synchronized(guideLock){
			rowGuides.clear();
		}
	}
	
	public PDFViewer getViewer(){
		return viewer;
	}
	
	public int getResolution(){
		// Truncates, so a DPI of 96.7 reports 96.
		return (int)DPI;
	}
	
	public void addColumnGuide(int guide){
		addColumnGuide(new Integer(guide));
	}
	
	public void addColumnGuide(Integer guide){
		synchronized(guideLock){
			columnGuides.add(guide);
		}
	}
	
	public void addRowGuide(int guide){
		synchronized(guideLock){
			addRowGuide(new Integer(guide));
		}
	}
	
	public void addRowGuide(Integer guide){
		synchronized(guideLock){
			rowGuides.add( guide);
		}
	}
	
	public void setScanBox(Rectangle r){
		// A null argument is tested apart from equals, so clearing an existing box and replacing
		// one with a different rectangle are both stored.
		if ( (r == null && scanBox != null) || (r!= null && !r.equals(scanBox))){
			scanBox = r;
			
		}
	}
	
	public Rectangle getScanBox(){
		return scanBox;
	}
	
	public class ScoobyViewRenderer implements PDFViewer.PageRenderer {
		public BufferedImage renderPage(PDFViewer viewer, int page){
			// A new ScoobyView is made for each page request.
			ScoobyView v = new ScoobyView();
			
			try {
				BufferedImage img = v.getPageAsImage(viewer.getFile(), page, (int)DPI);
				
				if ( transform != null ){
					// The output image keeps the source dimensions, so content moved outside them
					// is clipped, and the ARGB target leaves any uncovered area transparent.
					AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
					BufferedImage nimg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
					op.filter(img, nimg);
					img = nimg;
				}
				// Resizing the viewer here fires the resize listener, which brings the overlay to
				// the new page size.
				viewer.setSize(img.getWidth(), img.getHeight());
				viewer.setPreferredSize(viewer.getSize());
				return img;
			} catch ( IOException ioe){
				ioe.printStackTrace(System.err);
				// Only the message is kept in the unchecked exception; the full trace has already
				// gone to stderr.
				throw new RuntimeException(ioe.getMessage());
			}
		}
	}
	
	public class GuidePanel extends JPanel {
		
		public GuidePanel(){
			setOpaque(false);
		}
		
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			g.setColor(Color.red);
			boolean colGuideSelected = false;
			synchronized(guideLock){
				
				for ( Integer x : columnGuides ){
					// A guide within 10 px of the mouse is drawn as a soft band instead of a line,
					// and the separate mouse highlight is then skipped.
					if ( mouseX != null && Math.abs(mouseX.intValue()-x.intValue())<10){
						colGuideSelected = true;
						int radius = 5;
						int start = x.intValue()-radius;
						if ( start < 0 ){
							start = 0;
						}
						int end = x.intValue()+radius;
						if ( end < 0 ){
							end = 0;
						}
						// The end is exclusive, so a guide at x = 100 shades 95 to 104; alpha is
						// 150 at distance 0, 96 at distance 1 and 6 at distance 4.
						for ( int i=start; i<end; i++){
							int dist = Math.abs(x.intValue()-i);
							
							double alpha = 150.0*Math.pow(1.0-((double)dist)/radius, 2);
							Color c = new Color(Color.red.getRed(), Color.red.getGreen(), Color.red.getBlue(), (int)alpha);
							g.setColor(c);
							g.drawLine(i, 0, i, this.getHeight());
						}
						// Resets to solid red for the remaining guides.
						g.setColor(Color.red);
						
					}else {
						g.drawLine(x, 0, x, this.getHeight());
					}
				}
				for ( Integer y : rowGuides ){
					g.drawLine(0, y, this.getWidth(), y);
				}
				
			}
			
			// Alpha 50 keeps the page visible under the box.
			if ( scanBox != null ){
				Color c = new Color(Color.blue.getRed(), Color.blue.getGreen(), Color.blue.getBlue(), 50);
				g.setColor(c);
				((Graphics2D)g).fill(scanBox);
			}
			// Same falloff as the guide band, in light blue.
			if ( mouseX != null && !colGuideSelected){
				int radius = 5;
				int start = mouseX.intValue()-radius;
				if ( start < 0 ){
					start = 0;
				}
				int end = mouseX.intValue()+radius;
				if ( end < 0 ){
					end = 0;
				}
				for ( int i=start; i<end; i++){
					int dist = Math.abs(mouseX.intValue()-i);
					
					double alpha = 150.0*Math.pow(1.0-((double)dist)/radius, 2);
					Color c = new Color(100, 160, 220, (int)alpha);
					g.setColor(c);
					g.drawLine(i, 0, i, this.getHeight());
				}
				
			}
			
		}
		
	}
	
	/**
	 * Column header that marks eighths of an inch across the viewer's width.
	 */
	public class Ruler extends JPanel {
		
		Cursor addCursor;
		Cursor deleteCursor;
		
		public Ruler(){
			super();
			setBackground(Color.white);
			setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			
			// The resources are looked up relative to this class's package.
			Image addImg = Toolkit.getDefaultToolkit().createImage(getClass().getResource("resources/arrow_down.png"));
			Image deleteImg = Toolkit.getDefaultToolkit().createImage(getClass().getResource("resources/delete.png"));
			// Both cursors use the point (8, 8) as the click position.
			Point hotspot = new Point(8,8);
			addCursor = Toolkit.getDefaultToolkit().createCustomCursor(addImg, hotspot, "Add Column Guide");
			deleteCursor = Toolkit.getDefaultToolkit().createCustomCursor(deleteImg, hotspot, "Delete column guide");
			this.setCursor(addCursor);
		}
		
		public Cursor getAddCursor(){
			return addCursor;
		}
		
		public Cursor getDeleteCursor(){
			return deleteCursor;
		}
		
		/**
		 * Width follows the viewer and height is fixed at 20, so the header lines up with the
		 * page.
		 */
		public int getWidth(){
			return viewer.getWidth();
		}
		
		public int getHeight(){
			return 20;
		}
		
		public Dimension getSize(){
			return new Dimension((int) viewer.getSize().getWidth(), getHeight());
		}
		
		public Dimension getPreferredSize(){
			return new Dimension((int) viewer.getPreferredSize().getWidth(), getHeight());
		}
		
		public void paintComponent(Graphics g){
			super.paintComponent(g);
			int start = viewer.getBounds().x;
			int end = viewer.getBounds().x+viewer.getBounds().width;
			
			int w = end-start;
			// At 72 DPI a 612 px page is 8.5 inches, which gives 68 notches of 9 px each.
			double inches = w/DPI;
			// eight notches per inch
			int notches = (int)Math.floor(inches*8);
			
			
			double notchSize = ((double)w)/notches;
			
			
				g.setColor(Color.black);
				int ctr = 0;
				g.setFont(new Font("Helvetica", Font.PLAIN, 9));
				for ( int i=0; i<notches; i++){
					int height = 0;
					int x = (int)Math.floor(start+i*notchSize);
					// Every eighth notch is full height and labelled with the inch count from 0,
					// every fourth is half height, every second a quarter, and the rest 2 px.
					if ( i % 8 == 0) {
						height = getHeight();
						g.drawString(""+ctr++,x+2,11);
						
					} else if ( i % 4 == 0) {
						height =  getHeight()/2;
					} else if ( i % 2 == 0){
						height = getHeight()/4;
					} else {
						height = getHeight()/8;
					}
					g.drawLine(x, getHeight(), x, getHeight()-height);
				
				}
				g.setColor(Color.gray);
				g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
		
		}
	}
}
