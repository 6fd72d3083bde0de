/*
 * Builds the main Swing window for viewing PDFs and their spreadsheet conversions: a toolbar
 * across the top, a source list of opened files and their conversions on the left, the PDF view or
 * a spreadsheet view in the center, and a status bar at the bottom. Outside code adds behaviour by
 * passing Actions to the set...ButtonAction methods and by filling the menus returned by the
 * getters. The left list mirrors the ApplicationModel. setModel rebuilds the file items, and each
 * file item nests one child item per conversion, tracked in maps keyed by File and by
 * ConversionModel. Spreadsheet views are built on first request, cached, and announced to
 * registered listeners. When the PDF viewer's page changes, a background GuideUpdater reloads the
 * row and column guides stored for that page.
 */
package ca.weblite.spreadsheetocrx;

import com.explodingpixels.macwidgets.BottomBar;
import com.explodingpixels.macwidgets.BottomBarSize;
import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.explodingpixels.macwidgets.MacButtonFactory;
import com.explodingpixels.macwidgets.MacUtils;
import com.explodingpixels.macwidgets.MacWidgetFactory;
import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.UnifiedToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ApplicationWindow extends JFrame {
	ApplicationModel model;
	PDFView pdfView;
	PropertyChangeListener applicationModelListener;
	JComponent currContent;
	/**
	 * Caches one view per conversion, so showConversion builds a SpreadsheetView only on the first
	 * request and reuses it afterwards.
	 */
	Map<ApplicationModel.ConversionModel, JComponent> conversionViews = 
		new HashMap<ApplicationModel.ConversionModel, JComponent>();
	/**
	 * Listeners notified by fireSpreadsheetCreated. Because this is a HashSet, a listener added
	 * twice is notified once, and the notification order is unspecified.
	 */
	Set<ApplicationWindowListener> applicationWindowListeners = 
		new HashSet<ApplicationWindowListener>();
	
	JComponent document;
	
	JPanel documentWrapper;
	JScrollPane documentScroller;
	
	UnifiedToolBar toolBar;
	SourceList leftList;
	SourceListModel leftListModel;
	/**
	 * Keyed by category name. refreshFiles, addFileToLeftList and removeFileFromLeftList look up
	 * "Opened Files" here, so buildLeftList must have added that category first.
	 */
	Map<String,SourceListCategory> leftListCategories = 
		new HashMap<String,SourceListCategory>();
	/**
	 * One item per opened file. addConversionToLeftList and removeConversionFromLeftList find a
	 * file's item here and throw FileNotInListException when it is absent.
	 */
	Map<File,SourceListItem> leftListOpenedFileItems = 
		new HashMap<File,SourceListItem>();
	/**
	 * Maps each conversion to its child item under the file's item. Used to remove it again and to
	 * select it in showConversion.
	 */
	Map<ApplicationModel.ConversionModel,SourceListItem> leftListConversionItems = 
		new HashMap<ApplicationModel.ConversionModel,SourceListItem>();
	BottomBar bottomBar;
	AbstractButton openButton;
	AbstractButton closeButton;
	AbstractButton nextButton;
	AbstractButton prevButton;
	AbstractButton convertButton;
	
	JMenuItem openMenuItem;
	JMenuItem closeMenuItem;
	JMenuItem saveMenuItem;
	JMenuItem saveAsMenuItem;
	JMenuItem copyMenuItem;
	JMenuItem pasteMenuItem;
	JMenuItem cutMenuItem;
	JMenuItem selectAllMenuItem;
	JMenuItem readManualMenuItem;
	JMenuItem improveColumnRowDetectionMenuItem;
	JMenuItem helpMenuItem;
	JMenuItem useGlobalColumnGuidesMenuItem;
	
	/**
	 * A single instance is shared by every page-change thread. Its synchronized run makes those
	 * threads take turns rather than overlap.
	 */
	GuideUpdater guideUpdater = new GuideUpdater();
	
	
	JMenu fileMenu;
	JMenu editMenu;
	JMenu settingsMenu;
	JMenu windowMenu;
	JMenu helpMenu;
	
	JProgressBar thinkingWheel;
	JLabel statusMessage;
	
	/**
	 * Swing's setAction overwrites the button's text and icon with the Action's own properties.
	 * The label and icon are saved and restored so the toolbar keeps its "Open", "Back" and other
	 * labels and images whatever the Action is named.
	 */
	private void installButtonAction(AbstractButton b, Action a){
		Icon icn = b.getIcon();
		String label = b.getText();
		b.setAction(a);
		b.setIcon(icn);
		b.setText(label);
		
	}
	
	public void setOpenButtonAction(Action a){
		installButtonAction(openButton, a);
	}
	
	public void setCloseButtonAction(Action a){
		installButtonAction(closeButton, a);
	}
	
	public void setNextButtonAction(Action a){
		installButtonAction(nextButton, a);
	}
	
	public void setPrevButtonAction(Action a){
		installButtonAction(prevButton, a);
	}
	
	public void setConvertButtonAction(Action a){
		installButtonAction(convertButton, a);
	}
	
	public Map<String,SourceListCategory> getLeftListCategories(){
		return leftListCategories;
	}
	
	/**
	 * Registers the category in both the name map and the list model. removeLeftListCategory
	 * relies on the map entry to find it again.
	 */
	public void addLeftListCategory(String name){
		SourceListCategory c = new SourceListCategory(name);
		leftListCategories.put(name, c);
		leftListModel.addCategory(c);
		
	}
	
	public void removeLeftListCategory(String name){
		SourceListCategory c = leftListCategories.get(name);
		if ( c != null ){
			leftListModel.removeCategory(c);
			leftListCategories.remove(name);
		}
	}
	
	/**
	 * Creates an empty menu bar on the first call, so buildMenus and outside callers can add menus
	 * without checking for null.
	 */
	@Override
	public JMenuBar getJMenuBar(){
		JMenuBar b = super.getJMenuBar();
		if ( b == null ){
			super.setJMenuBar(new JMenuBar());
		}
		return super.getJMenuBar();
	}
	
	public PDFView getPDFView(){
		return pdfView;
	}
    
	/**
	 * The Window menu is built but not attached to the bar here. getWindowMenu still returns it.
	 */
	private void buildMenus(){
		fileMenu = new JMenu("File");
		getJMenuBar().add(fileMenu);
		
		editMenu = new JMenu("Edit");
		getJMenuBar().add(editMenu);
		
		settingsMenu = new JMenu("Settings");
		getJMenuBar().add(settingsMenu);
		
		windowMenu = new JMenu("Window");
		
		helpMenu = new JMenu("Help");
		getJMenuBar().add(helpMenu);
		
	}
	
	public JMenu getFileMenu(){
		return fileMenu;
	}
	
	public JMenu getEditMenu(){
		return editMenu;
	}
	
	public JMenu getWindowMenu(){
		return windowMenu;
	}
	
	public JMenu getHelpMenu(){
		return helpMenu;
	}
	
	public JMenu getSettingsMenu(){
		return settingsMenu;
	}
	
	public void addApplicationWindowListener(ApplicationWindowListener l){
		applicationWindowListeners.add(l);
	}
	
	public void removeApplicationWindowListener(ApplicationWindowListener l){
		applicationWindowListeners.remove(l);
	}
	
	/**
	 * Called only from showConversion, and only when a new view has just been built.
	 */
	private void fireSpreadsheetCreated(SpreadsheetView v){
		for ( ApplicationWindowListener l : applicationWindowListeners ){
			l.spreadsheetCreated(v);
		}
	}
	
	/**
	 * The icon path is resolved relative to this class's package through getResource.
	 */
	private AbstractButton buildButton(String label, String icon){
		ImageIcon theIcon = new ImageIcon(getClass().getResource(icon));
		return MacButtonFactory.makeUnifiedToolBarButton(new JButton(label, theIcon));
		
	}
	
	/**
	 * The buttons start without actions. The set...ButtonAction methods attach them later. The
	 * window dragger lets the window be moved by dragging the toolbar.
	 */
	private void buildToolbar(){
		toolBar = new UnifiedToolBar();
		
		openButton = buildButton("Open", "resources/document-open.png");
		toolBar.addComponentToLeft(openButton);
		
		closeButton = buildButton("Close", "resources/document-close.png");
		toolBar.addComponentToLeft(closeButton);
		
		prevButton = buildButton("Back", "resources/go-previous.png");
		toolBar.addComponentToCenter(prevButton);
		nextButton = buildButton("Next", "resources/go-next.png");
		toolBar.addComponentToCenter(nextButton);
		
		convertButton = buildButton("Convert to Spreadsheet", "resources/x-office-spreadsheet-template.png");
		toolBar.addComponentToRight(convertButton);
		
		getContentPane().add(toolBar.getComponent(), BorderLayout.NORTH);
		toolBar.installWindowDraggerOnWindow(this);
		
	}
    
	/**
	 * Must run before setModel, because refreshFiles reads the "Opened Files" category and
	 * leftListModel.
	 */
	private void buildLeftList(){
		leftListModel = new SourceListModel();
		
		addLeftListCategory("Opened Files");
		
		leftList = new SourceList(leftListModel);
		leftList.getComponent().setPreferredSize(new Dimension(200, 600));
		getContentPane().add(leftList.getComponent(), BorderLayout.WEST);
	}
	
	private SourceListItem buildSourceListItem(String label, String icon){
		ImageIcon theIcon = new ImageIcon(getClass().getResource(icon));
		SourceListItem item = new SourceListItem(label, theIcon);
		return item;
	}
        
	public class ApplicationModelListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent pce) {
 		}
		
	}
        
	/**
	 * Thrown when a conversion is added to or removed from a file that has no item in the left
	 * list.
	 */
	public static class FileNotInListException extends RuntimeException {}
        
	private SourceListItem buildFileListItem(String label, String icon, File f){
		ImageIcon theIcon = new ImageIcon(getClass().getResource(icon));
		SourceListItem item = new FileListItem(label, theIcon, f);
		return item;
	}
	
	private SourceListItem buildConversionListItem(String label, String icon, File f, ApplicationModel.ConversionModel conversion){
		ImageIcon theIcon = new ImageIcon(getClass().getResource(icon));
		SourceListItem item = new ConversionListItem(label, theIcon, f, conversion);
		return item;
	}
	
	
	/**
	 * Adds the file item, then one child per conversion the model already holds for that file.
	 * Each child raises the file item's counter, so a file with two conversions shows a counter of
	 * 2.
	 */
	public SourceListItem addFileToLeftList(File f){
		SourceListItem item = buildFileListItem(f.getName(), "resources/page_white_acrobat.png", f);
		leftListOpenedFileItems.put(f, item);
		leftListModel.addItemToCategory(item, getLeftListCategories().get("Opened Files"));
		
		ApplicationModel.FileModel fm = model.getOpenedFile(f);
		if ( fm != null ){
			for ( ApplicationModel.ConversionModel cm : fm.getConversions() ){
				addConversionToLeftList(f, cm);
			}
		}
		
		
		return item;
	}

	public SourceList getLeftList(){
		return leftList;
	}
	
	public void removeFileFromLeftList(File f){
		SourceListItem item = leftListOpenedFileItems.get(f);
		if ( item != null ){
			leftListModel.removeItemFromCategory(item, leftListCategories.get("Opened Files"));
			leftListOpenedFileItems.remove(f);
		}
		
	}
	
	/**
	 * Precondition: the file was already added with addFileToLeftList. The parent's counter goes
	 * up by one for each conversion added.
	 */
	public void addConversionToLeftList(File f, ApplicationModel.ConversionModel c){
		SourceListItem item = leftListOpenedFileItems.get(f);
		if ( item == null ){
			throw new FileNotInListException();
		}
		
		SourceListItem citem = buildConversionListItem(c.getTitle(), "resources/x-office-spreadsheet.png", f, c);
		leftListModel.addItemToItem(citem, item);
		item.setCounterValue(item.getCounterValue()+1);
		
		leftListConversionItems.put(c, citem);
	}
	
	/**
	 * The counter is decremented only when the conversion had an item, so removing an unknown
	 * conversion leaves the count unchanged.
	 */
	public void removeConversionFromLeftList(File f, ApplicationModel.ConversionModel c){
		SourceListItem pitem = leftListOpenedFileItems.get(f);
		if ( pitem == null ){
			throw new FileNotInListException();
		}
		
		SourceListItem item = leftListConversionItems.get(c);
		if ( item != null ){
			leftListModel.removeItemFromItem(item, pitem);
			leftListConversionItems.remove(c);
			pitem.setCounterValue(pitem.getCounterValue()-1);
		}
	}
	
	
	
	/**
	 * Passing the model already set does nothing. Otherwise the listener moves from the old model
	 * to the new one, the file list is rebuilt from the new model, and a "model" property change
	 * is fired with the old and new values.
	 */
	public final void setModel(ApplicationModel m){
		if ( model != m ){
			if ( model != null ){
				model.removePropertyChangeListener(applicationModelListener);
			}
			
			ApplicationModel old = model;
			model = m;
			
			refreshFiles();
			
			model.addPropertyChangeListener(applicationModelListener);
			firePropertyChange("model", old, m);
			
		}
	}
        
        
	/**
	 * Removes every item from "Opened Files", then re-adds one item per file the model reports as
	 * opened, together with its conversion children.
	 */
	public void refreshFiles(){
		SourceListCategory c = leftListCategories.get("Opened Files");
		for ( SourceListItem item : c.getItems() ){
			leftListModel.removeItemFromCategory(item, c);
		}
		
		for ( ApplicationModel.FileModel f : model.getOpenedFiles() ){
			addFileToLeftList(f.getFile());
		}
	}
        
	/**
	 * The order matters. Menus, toolbar and left list must exist before setModel populates the
	 * list. pdfView is created afterwards and becomes the initial center content.
	 */
	public ApplicationWindow(){
            
		MacUtils.makeWindowLeopardStyle(getRootPane());
		
		applicationModelListener = new ApplicationModelListener();
		
		buildMenus();
		buildToolbar();
		buildLeftList();
		setModel( new ApplicationModel());
		pdfView = new PDFView();
		
		// Refresh the row and column guides whenever the displayed page changes
		pdfView.getViewer().addPropertyChangeListener(new PropertyChangeListener(){

			// Each "page" event starts a new thread running the shared guideUpdater. Other viewer
			// property changes are ignored.
			public void propertyChange(PropertyChangeEvent pce) {
				if ( "page".equals(pce.getPropertyName())){
					Thread t = new Thread(guideUpdater);
					t.start();
				}
			}
			
		});
		// Closing the window ends the whole JVM.
		addWindowListener(new WindowAdapter(){
			
			public void windowClosing(WindowEvent e){
				System.exit(0);
			}
		});
		
		
		bottomBar = new BottomBar(BottomBarSize.LARGE);
		statusMessage = MacWidgetFactory.createEmphasizedLabel("");
		bottomBar.addComponentToCenter(statusMessage);
		thinkingWheel = new JProgressBar();
		// This client property asks the Aqua look and feel for a spinning indicator. It stays
		// hidden until setStatusMessage is called with thinking set to true.
		thinkingWheel.putClientProperty("JProgressBar.style", "circular");
		thinkingWheel.setIndeterminate(true);
		bottomBar.addComponentToCenter(thinkingWheel);
		thinkingWheel.setVisible(false);
		
		getContentPane().add(bottomBar.getComponent(), BorderLayout.SOUTH);

		String[][] data = {{"A","B","C"},{"D","E","F"},{"G","H","I"}};
		
		String[] columnNames = {"One","Two","Three"};
		TableModel tmodel = new DefaultTableModel(data, columnNames);
		
		MacWidgetFactory.createITunesTable(tmodel);
		currContent = pdfView;
		currContent.setPreferredSize(new Dimension(800,600));
		getContentPane().add(pdfView, BorderLayout.CENTER);
		// main calls pack afterwards, which resizes the window to the components' preferred sizes.
		setBounds(0, 0, 830, 600);
	}
	
	/**
	 * Example: setStatusMessage("Converting", true) shows the text with the spinner.
	 * setStatusMessage("", false) clears the text and hides the spinner.
	 */
	public void setStatusMessage(String msg, boolean thinking){
		statusMessage.setText(msg);
		thinkingWheel.setVisible(thinking);
	}
	
	/**
	 * Shows a conversion's spreadsheet in the center and selects its left-list item. A conversion
	 * that was never added to the list has no entry, so null is passed as the selection.
	 */
	public void showConversion(ApplicationModel.ConversionModel cm){
		JComponent view = conversionViews.get(cm);
		if ( view == null ){
			view = new SpreadsheetView(cm);
			conversionViews.put(cm, view);
			fireSpreadsheetCreated((SpreadsheetView)view);
		}
		
		setCurrContent(view);
		leftList.setSelectedItem(leftListConversionItems.get(cm));
	}
        
	/**
	 * Compares by identity, so passing the current component does nothing. Otherwise it swaps the
	 * CENTER component and revalidates and repaints so the layout picks up the change.
	 */
	public void setCurrContent(JComponent c){
		if ( currContent != c ){
			JComponent old = currContent;
			currContent = c;
			
			getContentPane().remove(old);
			getContentPane().add(currContent, BorderLayout.CENTER);
			getContentPane().revalidate();
			getContentPane().repaint();
		}
	}
        
	public void setDocument(JComponent c){
		if ( document != null ){
			
		}
		document = c;
		
	
	}
	
	/**
	 * A null file clears the selection. A file with no list item leaves the current selection
	 * unchanged.
	 */
	public void setLeftListFileSelection(File f){
		if ( f == null ){
			leftList.setSelectedItem(null);
			return;
		}
		
		SourceListItem item = leftListOpenedFileItems.get(f);
		if ( item != null ){
			leftList.setSelectedItem(item);
		}
		
	}
        
	
	public static void main(String[] args){
            // Must be set before any window is created for macOS to place the menu bar at the top
            // of the screen.
            System.setProperty("apple.laf.useScreenMenuBar","true");
            
            ApplicationWindow win = new ApplicationWindow();
            win.pack();
            win.setVisible(true);
            
	}

	
	/**
	 * Callback fired once per conversion, when its SpreadsheetView is first created in
	 * showConversion.
	 */
	public interface ApplicationWindowListener {
		public void spreadsheetCreated(SpreadsheetView spreadsheet);
	}

	/**
	 * Carries the File so code that handles a selection can map the selected item back to its
	 * file.
	 */
	public class FileListItem extends SourceListItem {
		File file;
		public FileListItem(String label, Icon icn, File f){
			super(label, icn);
			file = f;
		}
		
		public File getFile(){
			return file;
		}
	}
	
	/**
	 * Child item of a file item, carrying both the file and the conversion it shows.
	 */
	public class ConversionListItem extends SourceListItem {
		File file;
		ApplicationModel.ConversionModel conversion;
		public ConversionListItem(String label, Icon icn, File f, ApplicationModel.ConversionModel conversion){
			super(label, icn);
			file = f;
			this.conversion = conversion;
		}
		
		public File getFile(){
			return file;
		}
		
		public ApplicationModel.ConversionModel getConversion(){
			return conversion;
		}
	}
        
        public ApplicationModel getModel(){
            return model;
        }
	
	/**
	 * Keeps one tab per conversion of a file by listening to indexed "conversions" events. An old
	 * value of null with a new value present means a conversion was added. An old value present
	 * with a new value of null means one was removed. Any other event is ignored.
	 */
	public class FileView extends JPanel implements PropertyChangeListener {
		JTabbedPane tabs;
		ApplicationModel.FileModel model;
		
		public FileView(ApplicationModel.FileModel model){
			this.model = model;
			tabs = new JTabbedPane();
			add(tabs);
			this.model.addPropertyChangeListener(this);
		}
		
		/**
		 * Matches tabs to the conversion by identity and removes the ConversionView whose model is
		 * cm.
		 */
		public void removeTab(ApplicationModel.ConversionModel cm){
			for ( int i=0; i<tabs.getComponentCount(); i++ ){
				Component c = tabs.getComponentAt(i);
				if ( c instanceof ConversionView ){
					ConversionView v = (ConversionView)c;
					if ( v.getModel() == cm ){
						tabs.remove(v);
					}
				}
			}
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent pce){
			if ( pce instanceof IndexedPropertyChangeEvent ){
				IndexedPropertyChangeEvent ipce = (IndexedPropertyChangeEvent)pce;
				if ( "conversions".equals(ipce.getPropertyName())){
					ApplicationModel.ConversionModel oldVal = 
							(ApplicationModel.ConversionModel)ipce.getOldValue();
					ApplicationModel.ConversionModel newVal = 
							(ApplicationModel.ConversionModel)ipce.getNewValue();
					if ( oldVal == null && newVal != null ){
						tabs.add(new ConversionView(newVal));
					}  else if ( oldVal != null && newVal == null ){
						removeTab(oldVal);
					}
				}
			}
		}
	}
	
	/**
	 * The JTable uses the ConversionModel directly as its table model.
	 */
	public class ConversionView extends JPanel {
		JTable table;
		ApplicationModel.ConversionModel model;
		JScrollPane scrollPane;
		
		public ConversionView(ApplicationModel.ConversionModel model){
			this.model = model;
			table = new JTable();
			table.setModel(this.model);
			scrollPane = IAppWidgetFactory.createScrollPane(table);
			add(scrollPane);
		}
		
		public ApplicationModel.ConversionModel getModel(){
			return model;
		}
		
	}
	
	/**
	 * Runs off the event thread. It clears the guides, then, if the selected file has page
	 * preferences for the current page, scales and adds that page's column and row guides. UI
	 * refreshes are posted to the event thread between the steps.
	 */
	public class GuideUpdater implements Runnable {
		public synchronized void run(){
				ApplicationWindow.this.getPDFView().clearColumnGuides();
				ApplicationWindow.this.getPDFView().clearRowGuides();
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						ApplicationWindow.this.getPDFView().updateUI();
					}
				});
				
				File currFile = ApplicationWindow.this.model.getSelectedFile();
				ApplicationModel.FileModel currFileModel = ApplicationWindow.this.model.getOpenedFile(currFile);
				
				PDFToSpreadsheetConverter.PagePreferences pp = 
						currFileModel.getPagePreferences(ApplicationWindow.this.getPDFView().getViewer().getPage());
				
				// With no preferences for this page, the guides stay cleared.
				if ( pp != null ){
					// Guides are stored at the converter's resolution; scale them to the display resolution
					double converterResolution = pp.getResolution();
					double displayResolution = ApplicationWindow.this.getPDFView().getResolution();
					// Example: guides stored at 300 and a display resolution of 100 give a scale
					// of 1/3. Column guide 450 becomes floor(150.0) = 150, and row guide 301
					// becomes ceil(100.33) = 101.
					double scale = displayResolution/converterResolution;
					
						try {
							// Locks pp while reading its column guides, so other code that
							// synchronizes on the same preferences object cannot run at the same
							// time.
							synchronized(pp){
								List<Integer> cguides = pp.getColumnGuides();
								
								for  ( Integer x : cguides ){
									ApplicationWindow.this.getPDFView().addColumnGuide((int)Math.floor(scale*x));
								}
								
								
							}
							
										
						} catch ( IOException ioe ){
							// The error is printed and execution continues, so the transform and
							// the row guides are still applied.
							ioe.printStackTrace(System.err);
						}
										
						if ( pp.getTransform() != null ){
							ApplicationWindow.this.getPDFView().getViewer().getImagePanel().setTransform(pp.getTransform());
						}
										
						// Repaints after the column guides are added, so they appear before the
						// row guides load.
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								ApplicationWindow.this.getPDFView().updateUI();
							}
						});
					
										synchronized(pp){
											try {
												List<Integer> rguides = pp.getRowGuides();
												
												for ( Integer y : rguides ){
													ApplicationWindow.this.getPDFView().addRowGuide((int)Math.ceil(scale*y));
												}
												
											} catch ( IOException ioe ){
												ioe.printStackTrace(System.err);
											}
										}
										
										
										
										SwingUtilities.invokeLater(new Runnable(){
											public void run(){
												ApplicationWindow.this.getPDFView().updateUI();
											}
										});
					
					
				}
		}
	}
	
	
	
}
