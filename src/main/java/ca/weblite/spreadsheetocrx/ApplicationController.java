/*
 * Runs the desktop PDF-to-spreadsheet application and ties its window, data model and license
 * checks together. The constructor loads license data, builds the window and model, wires
 * listeners onto the model, PDF viewer, ruler and left source list, installs the menu and button
 * actions, and registers a Mac application listener for file-open and quit events. User input
 * flows from Swing listeners and actions into ApplicationModel and the active
 * PDFToSpreadsheetConverter. Property-change events from those objects flow back through the inner
 * listener classes to redraw the view and enable or disable actions. Most handlers do their work
 * on a newly started thread, and licenseManager gates copying, saving and registration.
 */
package ca.weblite.spreadsheetocrx;

import ca.weblite.desktop.Desktop;
import ca.weblite.imageviewer.PDFViewer;
import ca.weblite.io.CopyTool;
import ca.weblite.license.ActionNotPermittedException;
import ca.weblite.license.DataFileNotFoundException;
import ca.weblite.license.LicenseClient;
import ca.weblite.license.RegistrationDetailsDialog;
import ca.weblite.license.RegistrationDialog;
import ca.weblite.ui.DialogTool;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.macwidgets.HudWindow;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ApplicationController {
	ApplicationModel model;
	ApplicationWindow view;
	Action openAction;
	Action closeAction;
	Action saveAction;
	Action convertAction;
	Action straightenImageAction;
	Action nextPageAction;
	Action prevPageAction;
	Action registerAction;
	Action registrationDetailsAction;
        Action readManualAction;
        Action improveRowColDetectionAction;
        Action copyAction;
        
	/**
	 * Page preferences that pagePreferencesListener is currently attached to; change it only
	 * through setActivePagePreferences so the listener moves with it.
	 */
	PDFToSpreadsheetConverter.PagePreferences activePagePreferences;
	/**
	 * Converter of the selected file. The ruler handlers, the page actions and the global column
	 * guide checkbox all read it. Change it only through setActiveConverter so
	 * currentConverterListener stays attached to exactly this converter.
	 */
	PDFToSpreadsheetConverter activeConverter;
	PagePreferencesListener pagePreferencesListener;
	PDFViewerMouseListener pdfViewerMouseListener;
	PDFViewerRulerMouseListener pdfViewerRulerMouseListener;
	/**
	 * Attached to a FileModel only while the conversion dialog is open. It reacts to the first
	 * "conversions" event and then detaches itself.
	 */
	PropertyChangeListener converterListener;
	/**
	 * Attached to every ConversionModel this controller receives, so a change in its dirty flag
	 * refreshes the save action and the window's modified marker.
	 */
	PropertyChangeListener conversionModelListener;
	PropertyChangeListener fileModelListener;
        CurrentConverterListener currentConverterListener;
	/**
	 * Settings menu checkbox that mirrors the active converter's useGlobalColumnGuides flag in
	 * both directions.
	 */
	JCheckBoxMenuItem globalColumnGuides;
        JCheckBoxMenuItem straightenImageMenuItem;
        /**
         * canCopy and canSave are identity tokens. checkPermissions compares them by reference
         * with ==, so only these exact objects are recognised, and their contents never matter.
         */
        Object canCopy = new Object();
        Object canSave = new Object();
        LicenseClient licenseManager;
        Application macApplication;
	/**
	 * Startup order matters here. License data must be loaded before installActions, because
	 * installActions asks isRegistered to choose which registration menu item to add. The window
	 * and listeners must exist before actions are installed, and actions must exist before
	 * updateActions reads them.
	 */
	public ApplicationController(){
                                
		
                try {
                    // Copies the bundled resource into a temporary file and loads it as the
                    // private key, since loadPrivateKey takes a File rather than a stream; this
                    // must precede loadData.
                    licenseManager = new LicenseManager();
                    File pkFile = File.createTempFile("pkasfds","pk");
                    CopyTool.copy(this.getClass().getResource("resources/reading.gif").openStream(), new FileOutputStream(pkFile));
                    licenseManager.loadPrivateKey(pkFile);
                    
                    // On first run no data file exists yet. The fallback seeds it from the license
                    // resource bundled in the jar and then loads it again.
                    try {
                        licenseManager.loadData();
                    } catch ( DataFileNotFoundException ex ){
                        // The bundled license is copied to a temp file first because
                        // storeLicenseFile takes a File. Each existence check turns a silent copy
                        // or store failure into a RuntimeException, and no fallback remains after
                        // that.
                        File tmpLic = File.createTempFile("licasfasfd", "lic");
                        URL license = ApplicationController.class.getResource("resources/license");
                        if ( license == null ){
                            throw new RuntimeException("Could not find license file in jar");
                        }
                        InputStream in = license.openStream();
                        OutputStream out = new FileOutputStream(tmpLic);
                        CopyTool.copy(in, out);
                        if ( !tmpLic.exists() ){
                            throw new RuntimeException("Failed to create tmp license: "+tmpLic+". File does not exist");
                        }
                        licenseManager.storeLicenseFile(tmpLic, licenseManager.getLicenseKeyFile());
                        if ( !licenseManager.getLicenseKeyFile().exists() ){
                            throw new RuntimeException("Failed to create license key file: "+licenseManager.getLicenseKeyFile());
                        }
                        // Second load after the per-user key file has been written; a further
                        // DataFileNotFoundException here falls to the outer catch and aborts
                        // startup.
                        licenseManager.loadData();
                    }
                    
                    pagePreferencesListener = new PagePreferencesListener();
                    // Set before ApplicationWindow is constructed, because the Mac look and feel
                    // reads this property when the menu bar is created, so it shows at the top of
                    // the screen.
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                    
                    view = new ApplicationWindow();
                    // Every SpreadsheetView the window creates gets a SpreadsheetDelegate, so cut
                    // and copy inside spreadsheets go through the license check.
                    view.addApplicationWindowListener(new ApplicationWindow.ApplicationWindowListener(){

                        public void spreadsheetCreated(SpreadsheetView view) {
                            view.setDelegate(new SpreadsheetDelegate());
                        }

                    }
                    
                    );
                    model = view.getModel();
                    // The open dialog filter comes from the model (getInputFilenameFilter in
                    // OpenAction), so registering the extension here decides which files can be
                    // chosen.
                    model.addAllowedExtension(".pdf");

                    model.addPropertyChangeListener( new ModelListener()  );
                    // converterListener handles "conversions" from the FileModel it is attached
                    // to. The new ConversionModel is added under its source file in the left list
                    // and shown. The listener then removes itself, refreshes dirty state and
                    // subscribes conversionModelListener to the conversion.
                    converterListener = new PropertyChangeListener(){

                        public void propertyChange(PropertyChangeEvent pce) {
                            ApplicationModel.FileModel m = (ApplicationModel.FileModel)pce.getSource();
                            if ( "conversions".equals(pce.getPropertyName()) ){
                                ApplicationModel.ConversionModel cm = (ApplicationModel.ConversionModel)pce.getNewValue();
                                if ( cm != null ){
                                    view.addConversionToLeftList(m.getFile(), cm);
                                    view.showConversion(cm);
                                    view.getRootPane().revalidate();
                                }
                                // Removing itself here means each conversion dialog session
                                // delivers at most one conversion to the list;
                                // ConvertToSpreadsheetAction attaches the listener again on the
                                // next run.
                                m.removePropertyChangeListener(this);
                                updateDirtySettings();
                                cm.addPropertyChangeListener(conversionModelListener);
                            }
                        }

                    };
                    // Both listener objects are created before any selection can occur, because
                    // ModelListener and setActiveConverter attach and detach these same instances
                    // by identity.
                    currentConverterListener = new CurrentConverterListener();
                    fileModelListener = new FileModelListener();
                    conversionModelListener = new PropertyChangeListener(){

                        public void propertyChange(PropertyChangeEvent pce) {
                            if ( "dirty".equals(pce.getPropertyName()) ){
                                updateDirtySettings();
                            }
                        }

                    };

                    // Created before registration because PDFViewerMouseListener forwards clicks,
                    // enters, exits and moves to pdfViewerRulerMouseListener through the field.
                    pdfViewerMouseListener = new PDFViewerMouseListener();
                    pdfViewerRulerMouseListener = new PDFViewerRulerMouseListener();
                    // The viewer fires "page" changes to PDFViewerListener. Drags on the page
                    // define a scan box, and the ruler handles column guide clicks and hover
                    // cursors.
                    view.getPDFView().getViewer().addPropertyChangeListener( new PDFViewerListener() );
                    view.getPDFView().getViewer().addMouseListener( pdfViewerMouseListener );
                    view.getPDFView().getViewer().addMouseMotionListener( pdfViewerMouseListener );
                    view.getPDFView().getRuler().addMouseListener(pdfViewerRulerMouseListener);
                    view.getPDFView().getRuler().addMouseMotionListener(pdfViewerRulerMouseListener);
                    view.getLeftList().addSourceListClickListener( new LeftListClickListener() );
                    

                    // Must run before updateActions, which reads every action field and the
                    // straighten menu item.
                    installActions();

                    view.pack();
                    view.setVisible(true);


                    updateActions();
                    
                    // Only open-file and quit do any work; the other callbacks are required by the
                    // interface and left empty.
                    ApplicationListener applicationListener = new ApplicationListener(){
                        
                            public void handleAbout(ApplicationEvent ae) {
                            }

                            public void handleOpenApplication(ApplicationEvent ae) {
                            }

                            // Opening happens on a new thread so the platform callback returns at
                            // once. A file that is already open is selected instead of reopened.
                            // The status message is posted through invokeLater, while openFile
                            // runs on the worker thread.
                            public void handleOpenFile(final ApplicationEvent ae) {
                                    Thread t = new Thread(new Runnable(){
                                        public void run(){
                                            try {
                                                try {
                                                    SwingUtilities.invokeLater(new Runnable(){
                                                        public void run(){
                                                            view.setStatusMessage("Opening file "+ae.getFilename(),true);

                                                        }
                                                    });
                                                    model.openFile(new File(ae.getFilename()));
                                                    view.setCurrContent(view.getPDFView());
                                                } catch (ApplicationModel.FileAlreadyOpenedException ex) {
                                                    model.setSelectedFile(new File(ae.getFilename()));
                                                } catch (FileNotFoundException ex) {
                                                    errorAlert("The file could not be opened because it does not exist or is not readable.");
                                                }
                                            } catch ( Throwable t){
                                                throw t;
                                            }
                                        }
                                    });
                                    t.start();

                            }

                            public void handlePreferences(ApplicationEvent ae) {
                            }

                            public void handlePrintFile(ApplicationEvent ae) {
                            }

                            public void handleQuit(final ApplicationEvent ae) {
                                    // Quit terminates the JVM directly without consulting the
                                    // model.
                                    System.exit(0);
                            }

                            public void handleReOpenApplication(ApplicationEvent ae) {
                            }
                    };

                    // The Mac Application object routes Finder open requests and the application
                    // menu's quit item to the listener above.
                    macApplication = new Application();
                    macApplication.addApplicationListener(applicationListener);
                    
                    
                    
                    
            

                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (InvalidKeyException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (BackingStoreException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex.getMessage());
                } catch (InvalidKeySpecException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex.getMessage());
                } catch (DataFileNotFoundException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex.getMessage());
                }
                

	}

	/**
	 * Builds each action once and attaches it to toolbar buttons and menus; the order of the add
	 * calls is the menu order. Registered users see "Registration Details…" and others see
	 * "Register…", chosen once here. LicenseManager.register later only toggles enablement.
	 */
	private void installActions(){
            
            

                openAction = new OpenAction();
		view.setOpenButtonAction(openAction);
                view.getFileMenu().add(openAction);
                
		closeAction = new CloseAction();
                view.setCloseButtonAction(closeAction);
                view.getFileMenu().add(closeAction);
                view.getFileMenu().addSeparator();

		nextPageAction = new NextPageAction();
		view.setNextButtonAction(nextPageAction);
		prevPageAction = new PrevPageAction();
		view.setPrevButtonAction(prevPageAction);
		
		convertAction = new ConvertToSpreadsheetAction();
		view.setConvertButtonAction(convertAction);

		saveAction = new SaveAction();
		view.getFileMenu().add(saveAction);
                view.getFileMenu().addSeparator();
                
                copyAction = new CopyAction();
                view.getEditMenu().add(copyAction);
                
                registerAction = new RegisterAction();
                // isRegistered is evaluated twice, and each call hashes the serial number and
                // therefore runs an external command; the two checks cannot disagree unless the
                // license data changes in between.
                if ( !licenseManager.isRegistered() ){
                    view.getFileMenu().add(registerAction);
                }
                registrationDetailsAction = new RegistrationDetailsAction();
		if ( licenseManager.isRegistered() ){
                    view.getFileMenu().add(registrationDetailsAction);
                }
                straightenImageAction = new StraightenImageAction();
                readManualAction = new ReadManualAction();
                view.getHelpMenu().add(readManualAction);
                improveRowColDetectionAction = new ImproveRowColumnDetectionHelpAction();
                view.getHelpMenu().add(improveRowColDetectionAction);
		

		// The item listener pushes the checkbox state into the active converter on a new thread.
		// setActiveConverter and CurrentConverterListener also set this checkbox from the
		// converter. That fires this listener again only when the state actually changes, and then
		// it writes back the value the converter already holds.
		globalColumnGuides = new JCheckBoxMenuItem("Use Static Column Guides");
		globalColumnGuides.addItemListener(new ItemListener(){

			public void itemStateChanged(ItemEvent ie) {
                            Thread t = new Thread(new Runnable(){
                                public void run(){
                                    if ( activeConverter != null ) activeConverter.setUseGlobalColumnGuides(globalColumnGuides.isSelected());

                                }
                            });
                            t.start();
			}

		});
                
		view.getSettingsMenu().add(globalColumnGuides);
                // Binding the action to the checkbox item makes StraightenImageAction run on each
                // toggle; the action reads the item's new selected state rather than tracking its
                // own.
                straightenImageMenuItem = new JCheckBoxMenuItem("Straighten Page");
                straightenImageMenuItem.setAction(straightenImageAction);
		view.getSettingsMenu().add(straightenImageMenuItem);
                
	}

	
	/**
	 * Moves currentConverterListener from the old converter to the new one and syncs the static
	 * column guide checkbox. Passing the same converter is a no-op. Passing null just detaches,
	 * and the checkbox then keeps its last state.
	 */
	public void setActiveConverter(PDFToSpreadsheetConverter c){
		if ( c != activeConverter ){
			if ( activeConverter != null ){
				activeConverter.removePropertyChangeListener(currentConverterListener);
			}
			activeConverter = c;
			if ( activeConverter != null ){
				activeConverter.addPropertyChangeListener(currentConverterListener);
				globalColumnGuides.setSelected(activeConverter.useGlobalColumnGuides());

			}
		}
	}
	
	/**
	 * Same swap pattern as setActiveConverter, and also redraws guides and transform for the new
	 * page. Setting the same object again does nothing, so no redraw happens. The declared
	 * IOException never comes from the redraw itself, because updateActivePage does that work on
	 * its own thread.
	 */
	public void setActivePagePreferences(PDFToSpreadsheetConverter.PagePreferences p) throws IOException{
		if ( activePagePreferences != p ){
			if ( activePagePreferences != null ){
				activePagePreferences.removePropertyChangeListener(pagePreferencesListener);
			}
			activePagePreferences = p;
			if ( activePagePreferences != null ){
				activePagePreferences.addPropertyChangeListener(pagePreferencesListener);
			}
			updateActivePage();
		}
	}
	
	/**
	 * Derives save enablement and the Mac window markers from the item selected in the left list.
	 * "Window.documentModified" shows the unsaved-changes dot, and "Window.documentFile" sets the
	 * title bar file proxy. A file item uses its FileModel, and a conversion item uses its
	 * ConversionModel.
	 */
	public void updateDirtySettings(){
            SourceListItem sli = view.getLeftList().getSelectedItem();
            // With nothing selected in the list, the method changes nothing and leaves the
            // previous save state and markers in place.
            if ( sli != null ){
                if( sli instanceof ApplicationWindow.FileListItem ){
                        ApplicationWindow.FileListItem fli = (ApplicationWindow.FileListItem)sli;
                        ApplicationModel.FileModel fm = model.getOpenedFile(fli.getFile());
                        saveAction.setEnabled(fm.isDirty());
                        if ( fm.isDirty() ){
                                view.getRootPane().putClientProperty( "Window.documentModified", Boolean.TRUE );
                        } else {
                                view.getRootPane().putClientProperty( "Window.documentModified", Boolean.FALSE);
                        }
                        // The proxy file is set only when the file exists on disk; otherwise it is
                        // cleared to null so the title bar shows no stale file.
                        if ( fm.getFile() != null && fm.getFile().exists() ){
                                view.getRootPane().putClientProperty( "Window.documentFile", fm.getFile() );
                        } else {
                                view.getRootPane().putClientProperty( "Window.documentFile", null );
                        }
                } else if ( sli instanceof ApplicationWindow.ConversionListItem ){
                        ApplicationWindow.ConversionListItem cli = (ApplicationWindow.ConversionListItem)sli;
                        model.getOpenedFile(cli.getFile());
                        ApplicationModel.ConversionModel cm = cli.getConversion();
                        saveAction.setEnabled(cm.isDirty());
                        if ( cm.isDirty() ) {
                            view.getRootPane().putClientProperty( "Window.documentModified", Boolean.TRUE );
                        } else {
                            view.getRootPane().putClientProperty( "Window.documentModified", Boolean.FALSE);
                        }
                        if ( cm.getFile() != null && cm.getFile().exists() ){
                            view.getRootPane().putClientProperty( "Window.documentFile", cm.getFile() );
                        } else {
                            view.getRootPane().putClientProperty( "Window.documentFile", null );
                        }


                } else {
                    saveAction.setEnabled(false);
                    view.getRootPane().putClientProperty( "Window.documentModified", Boolean.FALSE);
                    view.getRootPane().putClientProperty( "Window.documentFile", null );
                }
            }
	}
	
	/**
	 * Redraws the active page's guides and transform on a new thread. Guides are fetched in the
	 * PDF view's current resolution so they line up with the rendered page. Old guides are cleared
	 * before the new ones are added, so guides from the previous page do not linger. Without
	 * active page preferences nothing happens.
	 */
	public void updateActivePage() throws IOException{
		if ( activePagePreferences != null ){
                    Thread t = new Thread(new Runnable(){
                            public void run(){	
                                    try {
                                        view.getPDFView().getViewer().showProgressBar();
                                            List<Integer> cguides = activePagePreferences.getColumnGuides(view.getPDFView().getResolution());
                                            List<Integer> rguides = activePagePreferences.getRowGuides(view.getPDFView().getResolution());
                                            view.getPDFView().setTransform(activePagePreferences.getTransform());
                                            view.getPDFView().clearColumnGuides();
                                            view.getPDFView().clearRowGuides();
                                            for ( Integer i : cguides ){
                                                    view.getPDFView().addColumnGuide(i);
                                            }
                                            for ( Integer i : rguides ){
                                                    view.getPDFView().addRowGuide(i);
                                            }
                                            view.getPDFView().getViewer().hideProgressBar();
                                            view.getPDFView().invalidate();
                                            view.getPDFView().repaint();
                                            view.getPDFView().getViewer().refreshPage();
                                    } catch (Exception ex ){
                                            ex.printStackTrace(System.err);
                                            view.getPDFView().getViewer().hideProgressBar();
                                    }
                            }
                    });
                    t.start();
		}
	}
	
	/**
	 * Returns the JOptionPane result of a Yes/No/Cancel dialog. Callers compare it with OK_OPTION,
	 * which has the same value (0) as YES_OPTION, so "Yes" counts as confirmation.
	 */
	public int confirm(String msg){
		return JOptionPane.showConfirmDialog(view, msg);
	}
	
	public void errorAlert(String msg){
		JOptionPane.showMessageDialog(view, msg, "Oops...", JOptionPane.ERROR_MESSAGE);
	}
	
	public void alert(String msg){
		JOptionPane.showMessageDialog(view, msg, "Alert", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public void alert(String label, String msg){
		JOptionPane.showMessageDialog(view, msg, label, JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Saves the selected conversion with no follow-up callback.
	 */
	public void save(){
		save(null);
	}
        
        /**
         * Shows the trial-version notice with two buttons, and "Learn More…" is the default. The
         * result is the chosen index: 0 for Cancel, 1 for Learn More, or CLOSED_OPTION (-1) when
         * the dialog is dismissed. Only 1 opens the upgrade page in the browser.
         */
        public void handleRequiresFullVersion(){
            String msg = "You are currently using the trial version of PDF to Spreadsheet Pro.\n\nSaving and exporting requires the full version.";
            String title = "Requires full version";
            String cancelOption = "Cancel";
            String learnMoreOption = "Learn More...";
            String[] options = new String[]{cancelOption, learnMoreOption};
            
            
            // A wrapping, transparent JTextArea is used as the message so the long text wraps at
            // about 30 columns instead of stretching the dialog.
            JTextArea jta = new JTextArea();
            jta.setLineWrap(true);
            jta.setWrapStyleWord(true);
            jta.setColumns(30);
            jta.setText(msg);
            jta.setOpaque(false);

            int res = JOptionPane.showOptionDialog(view, new Object[]{jta}, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

            switch ( res ){
                case 1: 
                    Desktop.browse("http://app-vendor.example/pdf-to-spreadsheet/upgrade.php");
                default:

            }
        }
	
	/**
	 * Saves only when a conversion item is selected in the left list; file items and an empty
	 * selection do nothing. The first attempt uses the conversion's own file. A
	 * NoFileChosenException leads to a save dialog and a second attempt with the chosen file, and
	 * IO errors are reported in an alert.
	 */
	public void save(final Runnable afterSave){
            SourceListItem sli = view.getLeftList().getSelectedItem();
            if ( sli instanceof ApplicationWindow.ConversionListItem ){
                ApplicationWindow.ConversionListItem cli = (ApplicationWindow.ConversionListItem)sli;
                ApplicationModel.ConversionModel cm = cli.getConversion();
                try {
                    cm.save(afterSave);
                } catch (ApplicationModel.NoFileChosenException nfce) {
                    FileDialog d = new FileDialog(view, "Save Converted File As...");
                    d.setMode(FileDialog.SAVE);
                    d.setVisible(true);
                    String file = d.getFile();
                    // A null file means the user cancelled the dialog, so nothing is saved and
                    // afterSave is never handed on.
                    if ( file == null ){
                            return;
                    }
                    // Forces a .csv extension. For example, "report" becomes "report.csv", while
                    // "data.csv" stays as it is; "data.CSV" would become "data.CSV.csv" because
                    // the check is case sensitive.
                    if ( !file.endsWith(".csv") ){
                            file += ".csv";
                    }
                    File f = new File(d.getDirectory(), file);
                    // Only an explicit Yes replaces an existing file. No, Cancel or closing the
                    // dialog aborts without changing the conversion's file.
                    if ( f.exists() ){
                            if ( confirm("The file already exists.  Would you like to replace it?") != JOptionPane.OK_OPTION ){
                                    return;
                            }
                    }
                    // The chosen file is stored on the conversion before the retry, so later saves
                    // of this conversion go straight to it without asking.
                    cm.setFile(f);
                    try {
                        cm.save(afterSave);
                    } catch (IOException ioe) {
                        alert("Savce failed", "The file failed to save due to an IO error: "+ioe.getMessage());
                    }
                } catch (IOException ioe) {
                    alert("Save Failed", "The file failed to save due to an IO error: "+ioe.getMessage());
                }
            }
		
	}
	
	/**
	 * Recomputes which actions are enabled from the model's selected file and the content the
	 * window is showing. With no selection everything but Open is disabled. Page navigation and
	 * straightening are enabled only while the PDF view is the current content.
	 */
	public void updateActions(){
		openAction.setEnabled(true);
		if ( model.getSelectedFile() == null ){
			saveAction.setEnabled(false);
			closeAction.setEnabled(false);
			convertAction.setEnabled(false);
			nextPageAction.setEnabled(false);
			prevPageAction.setEnabled(false);
			straightenImageAction.setEnabled(false);
		} else {
			// Assumes the selected file is also in the model's opened files, since getOpenedFile's
			// result is dereferenced without a check.
			if ( model.getOpenedFile(model.getSelectedFile()).isDirty() ){
				saveAction.setEnabled(true);
			} else {
				saveAction.setEnabled(false);
			}
			closeAction.setEnabled(true);
			convertAction.setEnabled(true);
			if ( view.currContent == view.getPDFView() ){
				PDFViewer v = view.getPDFView().getViewer();
				// Pages are zero-based. With 3 pages on the last page (index 2), 2 < 2 is false,
				// so Next is disabled; on index 0, Prev is disabled because 0 > 0 is false.
				nextPageAction.setEnabled(v.getPage() < v.getNumberOfPages()-1);
				prevPageAction.setEnabled(v.getPage() > 0);
				straightenImageAction.setEnabled(true);
				if ( activeConverter != null ){
					// Keeps the straighten checkbox in step with the active converter each time
					// actions are refreshed.
					straightenImageMenuItem.setSelected(activeConverter.getStraightenImage());
				}
			} else {
				nextPageAction.setEnabled(false);
				prevPageAction.setEnabled(false);
				straightenImageAction.setEnabled(false);
			}
			
		}
	}


	/**
	 * Routes clicks in the left source list. A file item selects that file and shows the PDF view.
	 * A conversion item selects its source file and shows the conversion. In both cases dirty
	 * state and action enablement are refreshed afterwards. Category clicks are ignored.
	 */
	public class LeftListClickListener implements SourceListClickListener {

		public void sourceListCategoryClicked(SourceListCategory slc, Button button, int i) {
		}

		public void sourceListItemClicked(SourceListItem sl, Button button, int i) {
			final SourceListItem sli = sl;
			// The work runs on a new thread, so the list's click handler returns before the model
			// and view are updated.
			Thread t = new Thread(new Runnable(){
				public void run(){
					if( sli instanceof ApplicationWindow.FileListItem){
						ApplicationWindow.FileListItem fli = (ApplicationWindow.FileListItem)sli;
						model.setSelectedFile(fli.getFile());
						view.setCurrContent(view.getPDFView());
						view.validate();
						view.repaint();
					}
					else if ( sli instanceof ApplicationWindow.ConversionListItem ){
						ApplicationWindow.ConversionListItem cli = (ApplicationWindow.ConversionListItem)sli;
						model.setSelectedFile(cli.getFile());
						view.showConversion(cli.getConversion());
						view.getRootPane().validate();
						view.getRootPane().repaint();
					
					}
					// updateDirtySettings runs before updateActions, and both write saveAction.
					// The later updateActions call decides its final state from the selected
					// file's dirty flag.
					updateDirtySettings();
					updateActions();
				}
			});
			
			t.start();
		}

	}

	/**
	 * Reacts only to the viewer's "page" property. It updates the title and the Prev/Next buttons,
	 * then makes the new page's preferences active, which redraws that page's guides and
	 * transform.
	 */
	public class PDFViewerListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent pce) {
			String pname = pce.getPropertyName();
			if ( "page".equals(pname) ){
				Thread t = new Thread(new Runnable(){
					public void run(){
                                                PDFViewer v = view.getPDFView().getViewer();
                                                // Shows a one-based page number: index 0 of a 5-page
                                                // file gives "name (Page 1 of 5)".
                                                view.setTitle(v.getFile().getName()+" (Page "+(v.getPage()+1)+" of "+v.getNumberOfPages()+")");
                                                if ( v.getPage() == 0 ){
                                                        prevPageAction.setEnabled(false);
                                                } else {
                                                        prevPageAction.setEnabled(true);
                                                }
                                                if ( v.getPage() == v.getNumberOfPages()-1 ){
                                                        nextPageAction.setEnabled(false);
                                                } else {
                                                        nextPageAction.setEnabled(true);
                                                }

                                                ApplicationModel.FileModel currFile = model.getOpenedFile(model.getSelectedFile());
                                                // Page preferences come from the selected FileModel
                                                // by zero-based page index, and their straighten
                                                // flag is copied to the menu item before activation.
                                                PDFToSpreadsheetConverter.PagePreferences p = currFile.getPagePreferences(v.getPage());
                                                straightenImageMenuItem.setSelected(p.getStraightenImage());
                                                try {
                                                    setActivePagePreferences(p);
                                                } catch ( IOException ioe ){
                                                    ioe.printStackTrace(System.err);
                                                }
                                                updateActions();
					}
				});
				t.start();
			}
		}

	}
	

	/**
	 * Keeps the window in step with the model's "openedFiles" and "selectedFile" events, each
	 * handled on a new thread. A newly selected file is rendered, and its converter becomes the
	 * active one. A one-time quick tip is also shown unless the user turned it off.
	 */
	public class ModelListener implements PropertyChangeListener {
            /**
             * Starts as true when the stored "disable_quick_tips" preference is true, so the tip
             * is skipped for users who ticked "Don't show this again".
             */
            boolean quickTipShown = false;
            public ModelListener(){
                Preferences prefs = Preferences.userNodeForPackage(this.getClass());
                quickTipShown = prefs.getBoolean("disable_quick_tips", false);
                
            }
		public void propertyChange(PropertyChangeEvent pce) {
			final String n = pce.getPropertyName();
			final PropertyChangeEvent pce2 = pce;
			Thread t = new Thread(new Runnable(){
				public void run(){
					if ( "openedFiles".equals(n) ){
							ApplicationModel.FileModel oldVal = (ApplicationModel.FileModel)pce2.getOldValue();
							ApplicationModel.FileModel newVal = (ApplicationModel.FileModel)pce2.getNewValue();
							// An old value of null with a new value means a file was opened; the
							// reverse means a file was closed. A change from one file to another
							// matches neither branch and leaves the list unchanged.
							if ( oldVal == null && newVal != null ){
								view.addFileToLeftList(newVal.getFile());
								
							} else if ( oldVal != null && newVal == null ){
								view.removeFileFromLeftList(oldVal.getFile());
							}
							view.setStatusMessage("", false);
					} else if ( "selectedFile".equals(n) ){
						ApplicationModel.FileModel oldVal = (ApplicationModel.FileModel)pce2.getOldValue();
						if ( oldVal != null ){
							// Detaches from the previously selected file so fileModelListener
							// stays attached to at most the current one.
							oldVal.removePropertyChangeListener(fileModelListener);
						}
						final ApplicationModel.FileModel newVal = (ApplicationModel.FileModel)pce2.getNewValue();
						if ( newVal != null ){
                                                    // Rendering runs on yet another thread, so
                                                    // setActiveConverter and updateDirtySettings below
                                                    // may run before the new file has been drawn.
                                                    Thread t = new Thread( new Runnable(){
                                                        public void run(){
                                                                view.setStatusMessage("Rendering "+newVal.getFile(), true);
                                                                view.setLeftListFileSelection(newVal.getFile());
                                                                view.getPDFView().getViewer().setFile(newVal.getFile());
                                                                view.getPDFView().getViewer().refreshPage();
                                                                convertAction.setEnabled(true);
                                                                view.setStatusMessage("", false);
                                                                // The flag is set before the window is built, so the
                                                                // tip appears at most once for each ModelListener,
                                                                // even if selection changes again while it is open.
                                                                if ( !quickTipShown ){
                                                                    quickTipShown = true;
                                                                    HudWindow hud = new HudWindow("Did you know?");
                                                                    hud.getJDialog().setSize(300,200);
                                                                    hud.getJDialog().setLocationRelativeTo(null);
                                                                    hud.getJDialog().setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                                                                    JTextArea jep = new JTextArea();
                                                                    jep.setText("You can improve row and column detection by dragging your mouse over the rows and columns you want to detect.\n\nExperiment with different areas to see which gives the best results.");
                                                                    jep.setLineWrap(true);
                                                                    jep.setWrapStyleWord(true);
                                                                    jep.setForeground(Color.white);
                                                                    jep.setOpaque(false);
                                                                    jep.setPreferredSize(new Dimension(250,125));
                                                                    hud.getContentPane().add(jep);
                                                                    final JCheckBox checkBox = HudWidgetFactory.createHudCheckBox("Don't show this again");
                                                                    checkBox.addChangeListener(
                                                                        new ChangeListener(){
                                                                            public void stateChanged(ChangeEvent ce){
                                                                                // getClass() here is the anonymous listener class,
                                                                                // which lives in the same package as ModelListener,
                                                                                // so this is the same preference node the
                                                                                // constructor reads.
                                                                                Preferences prefs = Preferences.userNodeForPackage(getClass());
                                                                                boolean sel = checkBox.isSelected();
                                                                                // Written on every checkbox change and flushed at
                                                                                // once, so the choice persists even if the
                                                                                // application quits right away; a flush failure is
                                                                                // only logged.
                                                                                prefs.putBoolean("disable_quick_tips", sel);
                                                                                try {
                                                                                    prefs.flush();
                                                                                } catch (BackingStoreException ex) {
                                                                                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                                                                                }
                                                                            }
                                                                        
                                                                        }
                                                                    );
                                                                    hud.getContentPane().add(checkBox);
                                                                    hud.getJDialog().setVisible(true);
                                                                }
                                                        }
                                                    });
                                                    t.start();

						} else {
                                                    // With no selected file, the left list selection is
                                                    // cleared and conversion is disabled.
                                                    Thread t = new Thread(new Runnable(){
                                                        public void run(){
                                                                view.setLeftListFileSelection(null);
                                                                convertAction.setEnabled(false);

                                                        }
                                                    });
                                                    t.start();
						}

						// A null selection detaches the converter listener and leaves no active
						// converter for the ruler and page handlers.
						setActiveConverter(newVal != null ? newVal.getConverter() : null);
						
						updateDirtySettings();
					}
					// Runs for every event type, including names this listener does not handle, so
					// enablement is always recomputed.
					updateActions();
				}
			});
			
			t.start();
		}

	}
	
	/**
	 * Ignores every event. It exists so setActivePagePreferences has a fixed instance to attach
	 * and detach.
	 */
	public class PagePreferencesListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent pce) {
		}

	}
	
	/**
	 * Ignores every event; ModelListener removes this instance from a previously selected
	 * FileModel.
	 */
	public class FileModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent pce) {
		}

	}
        
        /**
         * Redraws the active page whenever the active converter changes a property that affects
         * guides, straightening or the scan box. A "useGlobalColumnGuides" change is also mirrored
         * into the Settings checkbox.
         */
        public class CurrentConverterListener implements PropertyChangeListener {

            public void propertyChange(PropertyChangeEvent pce) {
                if ( "straightenImage".equals(pce.getPropertyName())
                        || "scanBox".equals(pce.getPropertyName())
                    || "userColumnGuides".equals(pce.getPropertyName())
                    || "globalColumnGuides".equals(pce.getPropertyName())
                    || "useGlobalColumnGuides".equals(pce.getPropertyName())){
                    // This extra thread only calls updateActivePage, which starts its own thread
                    // for the redraw.
                    Thread t = new Thread(new Runnable(){
                        public void run(){
                            try {
                                updateActivePage();
                            } catch (IOException ex) {
                                Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            
                        }
                    });
                    
                    t.start();
                }
                if ( "useGlobalColumnGuides".equals(pce.getPropertyName()) ){
                    Boolean v = (Boolean)pce.getNewValue();
                    // Unboxing the new value assumes the converter always fires this property with
                    // a non-null Boolean.
                    globalColumnGuides.setSelected(v);
                }
            }
            
        }
        
        /**
         * Converts a view pixel x into converter coordinates, then removes a guide within 10 units
         * or adds one there. For example, with converter resolution 300 and view resolution 100
         * the scale is 3, so x = 40 maps to 120. Any guide between 110 and 130 would then be
         * removed.
         */
        public void toggleColumnGuide(int x){
            PDFToSpreadsheetConverter c = activeConverter;
            if ( c == null ) return;
            double target = c.getResolution();
            double src = view.getPDFView().getResolution();
            double scale = target/src;
            int xpos = (int)Math.round(x*scale);
            // A return of -1 means no user or global guide lies within 10 converter units of xpos.
            int closest = c.getUserOrGlobalColumnGuideNear(xpos,10);
            try {
            if  ( closest != -1 ){
                c.removeUserAndGlobalColumnGuide(closest);
            } else {
                c.addUserColumnGuide(xpos);
            }
            } catch ( PDFToSpreadsheetConverter.RequiresGlobalColumnsException ex ){
                String msg = "Manually adding and removing column guides requires 'Static Column Guides' to be enabled.  It is currently disabled.\n\nEnabling this option will cause all pages of the current document to use the same column guides.  \n\nWould you like to enable this option now? (It can be disabled later in the 'Settings' menu)";
                int res = DialogTool.showDialog(view, "Static Column Guides Disabled", msg, new String[]{"Cancel", "Enable Static Column Guides"} , 1);
                switch (res){
                    case 1:
                        activeConverter.setUseGlobalColumnGuides(true);
                        toggleColumnGuide(x);
                        
                    default:
                }
            }
        }
        
        /**
         * Handles mouse input on the column ruler and, through forwarding, on the page. A click
         * toggles a column guide. Entering, exiting and moving update the hover position drawn by
         * the PDF view, and moving also picks an add or delete cursor.
         */
        public class PDFViewerRulerMouseListener implements MouseListener, MouseMotionListener {

            public void mouseClicked(final MouseEvent me) {
                // Toggling runs on a new thread because it may show a modal dialog. The viewer is
                // then marked dirty so refreshPage renders again rather than reusing the previous
                // page image.
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        toggleColumnGuide(me.getX());
                        
                        view.getPDFView().getViewer().setDirty(true);
                        view.getPDFView().getViewer().refreshPage();
                    }
                });
                t.start();
                
            }

            public void mousePressed(MouseEvent me) {
                
            }

            public void mouseReleased(MouseEvent me) {
                
            }

            public void mouseEntered(final MouseEvent me) {
                SwingUtilities.invokeLater(new Runnable(){

                    public void run() {
                        view.getPDFView().setMouseX(me.getX());
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                    }
                    
                });
                
                
                
            }

            public void mouseExited(final MouseEvent me) {
                SwingUtilities.invokeLater(new Runnable(){

                    public void run() {
                        // An x of -1 is passed when the mouse leaves, so the view has no hover
                        // position to draw.
                        view.getPDFView().setMouseX(-1);
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                    }
                });
                
            }

            public void mouseDragged(MouseEvent me) {
                
            }

            /**
             * Runs on the event thread via invokeLater. It uses the same view-to-converter scaling
             * and 10-unit tolerance as toggleColumnGuide, so the cursor predicts what a click will
             * do: delete near an existing guide, add elsewhere.
             */
            public void mouseMoved(final MouseEvent me) {
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                        PDFToSpreadsheetConverter c = activeConverter;
                        if ( c == null ) return;
                        double target = c.getResolution();
                        double src = view.getPDFView().getResolution();
                        double scale = target/src;
                        int xpos = (int)Math.round(me.getX()*scale);
                        int x = activeConverter.getUserOrGlobalColumnGuideNear(xpos,10);
                        Cursor cursor;
                        if ( x != -1 ){
                            cursor = view.getPDFView().getRuler().getDeleteCursor();
                        } else {
                            cursor = view.getPDFView().getRuler().getAddCursor();
                        }
                        
                        view.getPDFView().getRuler().setCursor(cursor);
                        view.getPDFView().setMouseX(me.getX());
                        view.getPDFView().invalidate();
                        view.getPDFView().repaint();
                    }
                    
                });
                
            }

        }

	/**
	 * Tracks a press-and-drag on the page to define a scan box in view pixels, and on release
	 * stores it in the selected file's converter in converter coordinates. Clicks, enters, exits
	 * and moves go to the ruler listener, so clicking on the page also toggles a column guide at
	 * that x.
	 */
	public class PDFViewerMouseListener implements MouseListener, MouseMotionListener {
            /**
             * start is the press point for the current drag and is reset to null on release.
             * scanBox is the last dragged rectangle in view pixels, or null when the last drag was
             * too small.
             */
            Point start;
            Rectangle scanBox;

            public void mouseClicked(MouseEvent me) {
                pdfViewerRulerMouseListener.mouseClicked(me);

            }

            public void mousePressed(MouseEvent me) {
                start = me.getPoint();
            }

            public void mouseReleased(MouseEvent me) {
                start = null;
                
                Thread t = new Thread(new Runnable(){
                    public void run(){
                        if ( scanBox != null ){
                            ApplicationModel.FileModel fm = model.getOpenedFile(model.getSelectedFile());
                            double target = fm.getConverter().getResolution();
                            double src = view.getPDFView().getResolution();
                            double scale = target/src;
                            // Scales every edge into converter resolution and rounds it. With view
                            // resolution 72 and converter resolution 144 the scale is 2, so a view
                            // box (10,20,30,40) becomes (20,40,60,80).
                            Rectangle r = new Rectangle((int)Math.round(scanBox.x*scale),
                                    (int)Math.round(scanBox.y*scale),
                                    (int)Math.round(scanBox.width*scale),
                                    (int)Math.round(scanBox.height*scale));
                            fm.getConverter().setScanBox(r);
                            view.getPDFView().getViewer().setDirty(true);
                            view.getPDFView().getViewer().refreshPage();
                
                        } else {
                            // A release with no qualifying box clears the converter's scan box,
                            // and the page is re-rendered without it.
                            ApplicationModel.FileModel fm = model.getOpenedFile(model.getSelectedFile());
                            fm.getConverter().setScanBox(null);
                            view.getPDFView().getViewer().setDirty(true);
                            view.getPDFView().getViewer().refreshPage();
                
                        }
                    }
                });
                t.start();
            }

            public void mouseEntered(MouseEvent me) {
                pdfViewerRulerMouseListener.mouseEntered(me);
            }

            public void mouseExited(MouseEvent me) {
                pdfViewerRulerMouseListener.mouseExited(me);
            }

            public void mouseDragged(MouseEvent me) {
                // Normalises the rectangle whichever way the user drags. For example, pressing at
                // (100,50) and dragging to (40,90) gives x=40, y=50, width 60, height 40. This
                // relies on mousePressed having set start first.
                int x = Math.min(start.x, me.getX());
                int y = Math.min(start.y, me.getY());
                int width = Math.max(start.x, me.getX())-x;
                int height = Math.max(start.y, me.getY())-y;
                // Both sides must exceed 20 pixels, which treats small jitters during a click as
                // no box at all.
                if ( width > 20 && height > 20 ){
                    scanBox = new Rectangle(x,y,width, height);
                } else {
                    scanBox = null;
                }
                view.getPDFView().setScanBox(scanBox);
                view.getPDFView().invalidate();
                view.getPDFView().repaint();
            }

            public void mouseMoved(MouseEvent me) {
                pdfViewerRulerMouseListener.mouseMoved(me);
            }

	}

	/**
	 * Shows a load dialog filtered by the model and opens the chosen file; a file that is already
	 * open is selected instead. The dialog blocks a worker thread rather than the event thread.
	 */
	public class OpenAction extends AbstractAction {
                /**
                 * Set while a dialog or an open is in progress, so pressing the shortcut again
                 * does nothing until the first attempt finishes.
                 */
                boolean locked = false;
		public OpenAction(){
			super("Open");
			this.putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ));
		}
		public void actionPerformed(ActionEvent ae) {

                    if ( locked ) return;
                    locked = true;
                    view.setStatusMessage("",true);
                    final Thread t = new Thread(new Runnable(){
                        public void run(){

                                final FileDialog d = new FileDialog(view, "Open Image or PDF");
                                d.setMode(FileDialog.LOAD);
                                d.setFilenameFilter(model.getInputFilenameFilter());
                                d.pack();
                                SwingUtilities.invokeLater(new Runnable(){
                                    public void run(){
                                        view.setStatusMessage("", false);
                                    }
                                });
                                d.setVisible(true);
                                // A null file means the user cancelled, so the lock is released
                                // here because the finally block below is not reached on this
                                // path.
                                if ( d.getFile() == null ) {
                                    locked = false;
                                    return;
                                }
                                
                                try {
                                    SwingUtilities.invokeLater(new Runnable(){
                                        public void run(){
                                            view.setStatusMessage("Opening file "+d.getFile(),true);

                                        }
                                    });
                                    model.openFile(new File(d.getDirectory(), d.getFile()));
                                    view.setCurrContent(view.getPDFView());
                                } catch ( ApplicationModel.FileAlreadyOpenedException ex ){
                                    model.setSelectedFile(new File(d.getDirectory(), d.getFile()));
                                } catch ( FileNotFoundException ex ){
                                    errorAlert("The file could not be opened because it does not exist or is not readable.");
                                } finally {
                                    locked = false;
                                }
                        }
                    });
                    t.start();
		}

	}
        
        /**
         * Opens the online user manual in the default browser.
         */
        public class ReadManualAction extends AbstractAction {
            public ReadManualAction(){
                super("Read Users Manual...");
            }
            
            public void actionPerformed(ActionEvent ae){
                Desktop.browse("http://app-vendor.example/pdf-to-spreadsheet/support.php");
            }
        }
        
        /**
         * Opens the online guide on improving row and column detection in the default browser.
         */
        public class ImproveRowColumnDetectionHelpAction extends AbstractAction {
            public ImproveRowColumnDetectionHelpAction(){
                super("Improve Row & Column Detection...");
            }
            
            public void actionPerformed(ActionEvent ae) {
                Desktop.browse("http://app-vendor.example/pdf-to-spreadsheet/improve-cell-detection.php");
            }
            
        }
        
        /**
         * Copies the Straighten Page menu item's state into the selected file's converter, then
         * marks the viewer dirty and refreshes it so the page is rendered with or without
         * straightening.
         */
        public class StraightenImageAction extends AbstractAction {
            public StraightenImageAction(){
                super("Straighten Page");
            }
            
            public void actionPerformed(ActionEvent ae){
                Thread t = new Thread(new Runnable() {
            
                    public void run() {
                        final ApplicationModel.FileModel fm = model.getOpenedFile(model.getSelectedFile());
                        // By the time the action fires, the checkbox item has already toggled, so
                        // isSelected reports the new state the user asked for.
                        if ( straightenImageMenuItem.isSelected() ){
                            fm.getConverter().setStraightenImage(true);
                        } else {
                            fm.getConverter().setStraightenImage(false);
                        }

                        view.getPDFView().getViewer().setDirty(true);

                        

                        view.getPDFView().getViewer().refreshPage(); 
                    }
                
                    
                });
        
                t.start();
            }
        }
        
        /**
         * Extends the text-kit copy action so copying from text fields works as usual, and is
         * gated on registration. For registered users a text component is copied by the
         * superclass, a JTable through its own "copy" action, and any other focus owner is
         * ignored.
         */
        public class CopyAction extends DefaultEditorKit.CopyAction {
            public CopyAction(){
                putValue(Action.NAME, "Copy");
                putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ));
                
            }
            
            public void actionPerformed(ActionEvent ae){
                if ( licenseManager.isRegistered() ){
                    // Uses the permanent focus owner rather than the momentary one, because
                    // choosing the menu item can shift temporary focus away from the component
                    // being copied.
                    Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                    .getPermanentFocusOwner();
                    if(permanentFocusOwner instanceof JTextComponent) {
                        super.actionPerformed(ae);
                        
                    } else if ( permanentFocusOwner instanceof JTable ){
                        JTable t = (JTable)permanentFocusOwner;
                        t.getActionMap().get("copy").actionPerformed(ae);
                    }
                } else {
                    // For unregistered users the notice runs on a new thread, and registration is
                    // checked again there before it is shown.
                    Thread t = new Thread(new Runnable(){
                       public void run(){ 
                            if ( !licenseManager.isRegistered() ){

                                handleRequiresFullVersion();
                            }
                       } 
                    });
                    t.start();
                    
                }
                
                
            }
        }
	
	/**
	 * Saves the selected conversion on the event thread for registered users, and shows the
	 * full-version notice to everyone else.
	 */
	public class SaveAction extends AbstractAction {
		public SaveAction(){
			super("Save");
			this.putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ));
		}
		public void actionPerformed(ActionEvent ae) {
                    SwingUtilities.invokeLater(new Runnable(){
                       public void run(){
                            if ( !licenseManager.isRegistered() ){
                                handleRequiresFullVersion();
                            } else {
                                save();
                            }  
                       } 
                    });
			
		}

	}

	/**
	 * Closes the selected file. If the model reports unsaved changes, the user chooses Yes to save
	 * and then close, No to discard and close, or Cancel to keep it open.
	 */
	public class CloseAction extends AbstractAction {
		public CloseAction(){
			super("Close");
			this.putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke (KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ));
		}
		public void actionPerformed(ActionEvent ae) {
                    final ActionEvent aeFinal = ae;
                    try {
                        // A file with unsaved changes makes closeFile throw FileNotSavedException
                        // instead of closing. An unopened selection throws FileNotOpenedException,
                        // which is only printed.
                        model.closeFile(model.getSelectedFile());
                    } catch ( ApplicationModel.FileNotOpenedException ex ){
                        ex.printStackTrace(System.err);
                    } catch ( ApplicationModel.FileNotSavedException ex ){
                        int res = confirm("This file has unsaved changes.  Would you like to save changes before closing?");
                        switch ( res ){
                                case JOptionPane.OK_OPTION:
                                        if ( !licenseManager.isRegistered() ){
                                            handleRequiresFullVersion();
                                            return;
                                        }
                                        // After a successful save this action runs again with the
                                        // same event, so closeFile is tried once more, now against
                                        // the saved state.
                                        save(new Runnable(){

                                                public void run() {
                                                       closeAction.actionPerformed(aeFinal);
                                                }

                                        } );
                                        return;
                                case JOptionPane.NO_OPTION:
                                        try {
                                                // The second argument forces the close and discards
                                                // changes; the exceptions it declares are ignored
                                                // because nothing more can be done here.
                                                model.closeFile(model.getSelectedFile(), true);
                                        } catch ( ApplicationModel.FileNotOpenedException ex1 ){

                                        } catch ( ApplicationModel.FileNotSavedException ex1 ){

                                        }
                                        return;
                                default:
                                        return;
                        }
                    }
		}

	}
	
	/**
	 * Opens the registration dialog on a new thread. The anonymous subclass supplies the details
	 * dialog shown after success, titled "Registration Successful", and a "Learn More" action that
	 * opens the upgrade page.
	 */
	public class RegisterAction extends AbstractAction {
		public RegisterAction(){
			super("Register...");
		}
		public void actionPerformed(ActionEvent ae) {
			Thread t = new Thread(new Runnable(){
				public void run(){
					RegistrationDialog d = new RegistrationDialog(view, licenseManager){
                                                private Action obtainCodeAction;

                                                @Override
                                                public JDialog getRegistrationDetailsDialog(){
                                                    JDialog d = new ApplicationRegistrationDetailsDialog();
                                                    d.setTitle("Registration Successful");
                                                    return d;
                                                }
                                            	public Action getObtainCodeAction(){
                                                    // Created lazily and cached, so repeated calls
                                                    // return the same Action instance.
                                                    if ( obtainCodeAction == null ){
                                                        obtainCodeAction = new AbstractAction(){
                                                            public void actionPerformed(ActionEvent ae){
                                                                Thread t = new Thread(new Runnable(){
                                                                    public void run(){
                                                                        Desktop.browse("http://app-vendor.example/pdf-to-spreadsheet/upgrade.php");
                                                                    }
                                                                });
                                                                t.start();
                                                            }
                                                        };
                                                        obtainCodeAction.putValue(Action.NAME, "Learn More");
                                                    }
                                                    return obtainCodeAction;
                                                }
                                            };
					d.pack();
					d.setVisible(true);
				}
			});
			t.start();
		}

	}
        
        /**
         * Shows the licensee details stored in the license data, in a dialog built on a new
         * thread.
         */
        public class RegistrationDetailsAction extends AbstractAction {
		public RegistrationDetailsAction(){
			super("Registration Details...");
		}
		public void actionPerformed(ActionEvent e) {
                    Thread t = new Thread(new Runnable(){
                        public void run(){
                            JDialog d = new ApplicationRegistrationDetailsDialog();
                            d.pack();
                            d.setVisible(true);
                        }
                    });
                    t.start();
		}

	}
	
	/**
	 * Opens the modal conversion dialog for the selected file. converterListener is attached only
	 * while the dialog is open, so a conversion produced there is added to the left list. The
	 * remove afterwards is harmless when the listener has already removed itself.
	 */
	public class ConvertToSpreadsheetAction extends AbstractAction {
		public ConvertToSpreadsheetAction(){
			super("Convert to Spreadsheet");
		}
		public void actionPerformed(ActionEvent ae) {
			ConversionDialog dlg = new ConversionDialog(view, true);
			ApplicationModel.FileModel m = model.getOpenedFile(model.getSelectedFile());
			m.addPropertyChangeListener(converterListener);
			new ConversionDialogController(dlg, m);
			// Only the last positioning call decides where the dialog appears. It is centred
			// horizontally in the main window 150 pixels down: a 1000-pixel-wide window and a
			// 400-pixel dialog give x = 300.
			dlg.setLocationRelativeTo(view);
			dlg.setBounds(200, 300, dlg.getWidth(), dlg.getHeight());
			dlg.setLocation(new Point((view.getWidth()-dlg.getWidth())/2,150));
			dlg.setTitle("Convert "+model.getSelectedFile().getName()+" to Spreadsheet");
			dlg.setVisible(true);
			m.removePropertyChangeListener(converterListener);
			
		}

	}

	/**
	 * Moves to the next page on a new thread. The next page's transform is applied before the page
	 * switch, so the page is drawn with its own transform. Bounds are not checked here, so this
	 * depends on the action being disabled on the last page.
	 */
	public class NextPageAction extends AbstractAction {
		public NextPageAction(){
			super("Next Page");
		}
		public void actionPerformed(ActionEvent ae) {
			Thread t = new Thread(new Runnable(){
				public void run(){
					view.getPDFView().getViewer().showProgressBar();
					int currPage = view.getPDFView().getViewer().getPage();
					if ( activeConverter != null ){
						PDFToSpreadsheetConverter.PagePreferences pp = activeConverter.getPagePreferences(currPage+1);
						view.getPDFView().setTransform(pp.getTransform());
					}
					view.getPDFView().getViewer().setPage(currPage+1);
					view.getPDFView().getViewer().refreshPage();
				}
			});
			t.start();
		}
		

	}

	/**
	 * Moves to the previous page on a new thread. Unlike NextPageAction it does not apply a
	 * transform before switching, and it relies on being disabled on the first page.
	 */
	public class PrevPageAction extends AbstractAction {
		public PrevPageAction(){
			super("Prev Page");
		}
		public void actionPerformed(ActionEvent ae) {
			Thread t = new Thread(new Runnable(){
				public void run(){
					view.getPDFView().getViewer().showProgressBar();
					int currPage = view.getPDFView().getViewer().getPage();
					view.getPDFView().getViewer().setPage(currPage-1);
					view.getPDFView().getViewer().refreshPage();
				}
			});
			t.start();
		}
		

	}
        
        /**
         * Supplies the rows of the registration details table from the loaded license properties,
         * as label and value pairs.
         */
        public class ApplicationRegistrationDetailsDialog extends RegistrationDetailsDialog {

            public ApplicationRegistrationDetailsDialog(){
                super(view,licenseManager);
            }
            
            @Override
            public Object[][] getRegistrationDetails() {
                Properties data = licenseManager.getData();
                // Name is joined from two properties. A missing property comes back as null, and
                // string concatenation prints it as the word "null".
                return new Object[][]{
                    {"Name:", data.getProperty("first_name")+" "+data.getProperty("last_name")},
                    {"Email:", data.getProperty("payer_email")},
                    {"Address:", data.getProperty("address_street")},
                    {"City:", data.getProperty("address_city")},
                    {"State:", data.getProperty("address_state")},
                    {"Country:", data.getProperty("address_country")},
                    {"Registered:", data.getProperty("REGISTERED")}
                };
            }
            
        }

        
        /**
         * License client tied to this machine's hardware serial number. It fetches license keys
         * from the registration server, stores them under the user's home folder, and treats the
         * copy as registered only when the license's userid matches a hash of the serial. It also
         * blocks the copy and save permission tokens for unregistered users.
         */
        public class LicenseManager extends LicenseClient {

            
            @Override
            public File loadRegistrationKey(String key) throws IOException, ca.weblite.license.InvalidKeyException{
                // The key is streamed into a temporary file that is created before the request is
                // sent; that file is the method's result.
                File out = File.createTempFile("license", ".key");
                FileOutputStream outs = new FileOutputStream(out);
                DefaultHttpClient c = new DefaultHttpClient();
                // The "registration.url" system property overrides the endpoint, so a different
                // server can be used without rebuilding.
                HttpPost post = new HttpPost(System.getProperty("registration.url", "http://app-vendor.example/pdf-to-spreadsheet/register.php"));
                List <NameValuePair> formparams = new ArrayList <NameValuePair>();
                formparams.add(new BasicNameValuePair("license_code", key));
                formparams.add(new BasicNameValuePair("serial", getSerialNumber()));
                // Sends the license code and machine serial as a UTF-8 form body.
                UrlEncodedFormEntity entity1 = new UrlEncodedFormEntity(formparams, "UTF-8");
                post.setEntity(entity1);
                HttpResponse response = c.execute(post);
                
                
                // The server reports the registration outcome in this custom header rather than
                // the HTTP status line; if the header repeats, the last value wins.
                Header keyStatus = response.getLastHeader("X-WEBLITE-REGISTRATION-STATUS");
                
                if ( keyStatus == null ){
                    throw new IOException("A server communication error occurred.  Missing the registration response header.  Please try again later");
                } else if ( !"200".equals(keyStatus.getValue()) ){
                    try {
                        String msg="";
                    
                        // Each known status code maps to a message. Code or key problems (301,
                        // 403, 404, 408, 501 to 503) throw InvalidKeyException, and request, rate
                        // or server problems throw IOException. A non-numeric header throws
                        // NumberFormatException.
                        int code = Integer.parseInt(keyStatus.getValue());

                        switch (code){

                            case 301:
                                msg = "This license key is expired.  A new one has been generated and sent to the email address that you originally used to purchase your license key.  Please check your email for the new license key, and copy it into this form in order to unlock your copy of PDF to Spreadsheet Pro.";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            case 400:
                                msg = "Registration failed due to a problem with the registration request.  Either the serial code or the license code were absent from the request.  Please try again.";
                                throw new IOException(msg);

                            case 403:
                                msg = "Registration failed because this license code has already been used the maximum allowable number of times.  Please reactivate this code and try again.";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            case 404: 
                                msg = "Registration failed because the license code did not match any codes on file.  Please check your code and try again.";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            case 408:
                                msg = "Registration failed because the license code you provided is expired.  Please reactivate the code and try again.";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            case 499:
                                msg = "Registration failed because your IP has made too many requests.  Please try again later.";
                                throw new IOException(msg);

                            case 500:
                                msg = "Registration failed due to a server error.  Please try again later.";
                                throw new IOException(msg);

                            case 501: 
                                msg = "Registration failed because the license key that you entered is expired.  An attempt was made to generate a new license key for you, but the transaction associated with the original license key contained no data.  Please contact Northwind Software support for assistance in registering your copy of PDF to Spreadsheet Pro at support@app-vendor.example.";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            case 502:
                                msg = "Registration failed because the license key that you entered is expired.  An attempt was made to generate a new key but we don't have an email address on file to send the key to.  Please contact Northwind Software support for assistance in unlocking your copy of PDF to Spreadsheet Pro at support@app-vendor.example";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            case 503:
                                msg = "Registration failed because the license key that you entered is expired.  An attempt was made to generate a new key but a server error prevented us from sending the key to your email.  Please contact Northwind Software support for assistance in unlocking your copy of PDF to Spreadsheet Pro at support@app-vendor.example";
                                throw new ca.weblite.license.InvalidKeyException(msg);

                            default:
                                msg = "Registration failed due to an unspecified error.  Error code "+code;
                                throw new IOException(msg);
                        }
                    } catch ( Exception ex ){
                        throw new RegistrationServerException(ex.getMessage());
                    }
                }
                
                HttpEntity entity = response.getEntity();
                
                
                
                if ( entity == null ){
                    throw new RegistrationServerException("The registration server returned a null response.  Likely it is temporarily offline.  Please try again in a few minutes");
                }
                
                InputStream is = entity.getContent();
                
                // Copies the response body in 2048-byte chunks until read returns -1, then flushes
                // and closes both streams.
                byte[] tmp = new byte[2048];
                int l;
                while ( (l=is.read(tmp)) != -1 ){
                    outs.write(tmp, 0, l);
                }
                outs.flush();outs.close();
                is.close();
                
                return out;
                
            }
            
            @Override
            public File getLicenseKeyFile(){
                File userhome = new File(System.getProperty("user.home"));
                File apphome = new File(userhome, ".pdf-to-spreadsheet");
                if ( !apphome.isDirectory() ) apphome.mkdir();
                File license = new File(apphome, "license");
                return license;
            }
            
            @Override
            public boolean isRegistered(){
                try {
                    Properties data = getData();
                    String code = data.getProperty("userid","");

                    String serial =  getSerialNumber();

                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(serial.getBytes(),0,serial.length());
                    // Comparing the hashes as BigIntegers instead of strings ignores leading
                    // zeros: toString(16) drops them, so "0af3…" and "af3…" still match.
                    String hex = new BigInteger(1, digest.digest()).toString(16);
                    BigInteger b1 = new BigInteger(hex,16);
                    BigInteger b2 = new BigInteger(code,16);
                    
                    
                    if ( !b1.equals(b2) ){
                        System.err.println("Serial number does not match license: License has "+hex+" and pc has "+code);
                        
                        return false;
                    }

                    // The test is case sensitive, so "yes" or "Yes" counts as unregistered.
                    if ( "YES".equals(data.getProperty("registered")) ){
                        return true;
                    } else {
                        System.err.println("registered property not YES in license");
                        return false;
                    }
                } catch ( NoSuchAlgorithmException ex ){
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex.getMessage());
                } catch ( NumberFormatException nfe ){
                    System.err.println(nfe.getMessage());
                    
                }

                return false;

                
            }
            
            /**
             * Runs system_profiler through /bin/sh and uses awk to print the text after "Serial
             * Number: ". Only the last output line is kept and trimmed, so no output yields "".
             * Each call starts a new process.
             */
            private String getSerialNumber(){
                BufferedReader bin = null;
                try {
                    Process p = Runtime.getRuntime().exec(
                        new String[]{
                            "/bin/sh",
                            "-c",
                            "system_profiler SPHardwareDataType | awk -F ': ' '/Serial Number/ {print $2}'"
                            
                        }
                    );
                    bin = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    String line2="";
                    while ( (line=bin.readLine()) != null ){
                        line2 = line;
                    }
                    return line2.trim();
                } catch (IOException ex) {
                    Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex.getMessage());
                } finally {
                    // If exec itself threw, bin is still null. The resulting NullPointerException
                    // from close is swallowed here along with any other close failure.
                    try {
                        bin.close();
                    } catch ( Exception ex ){
                        
                    }
                }
            }
            
            @Override
            public void checkPermissions(Object action) throws ActionNotPermittedException {
                if ( !this.isRegistered() ){
                    if ( canCopy == action || canSave == action ){
                        try {
                            throw new ActionNotPermittedException("You are currently using the trial version of this program.  In order to save or export your converted text, please upgrade to the full version.", new URL("http://app-vendor.example/pdf-to-spreadsheet/"), new URL("http://app-vendor.example/pdf-to-spreadsheet/upgrade.php"));
                        } catch (MalformedURLException ex) {
                            Logger.getLogger(ApplicationController.class.getName()).log(Level.SEVERE, null, ex);
                            throw new RuntimeException(ex.getMessage());
                        }
                    }
                }
            }
            
            @Override
            public void register(String key) throws IOException, BackingStoreException, ca.weblite.license.InvalidKeyException {
                super.register(key);
                
                if (!isRegistered()){
                    System.err.println("Registration complete but apparently we are still not registered.");
                    if ( getLicenseKeyFile().exists() ){
                        System.err.println("License key file : "+getLicenseKeyFile()+" exists");
                    } else {
                        System.err.println("The License key file "+getLicenseKeyFile()+" does not exist");
                    }
                    for ( Object o : getData().keySet() ){
                        System.err.println("Data["+o+"] = "+getData().getProperty((String)o));
                    }
                    System.err.println("Serial number: "+getSerialNumber());
                }
                
                registerAction.setEnabled(false);
                registrationDetailsAction.setEnabled(true);
            }
            
        
        }
            
        
        /**
         * Lets spreadsheet views ask permission before clipboard actions. Copy is checked exactly
         * like cut, paste is always allowed, and the after-hooks do nothing.
         */
        public class SpreadsheetDelegate implements SpreadsheetView.Delegate {

            
            public void beforeCopy() throws SpreadsheetView.ActionNotPermittedException {
                beforeCut();
            }

            public void afterCopy() {
                
            }

            public void beforePaste() throws SpreadsheetView.ActionNotPermittedException{
                
            }

            public void afterPaste() {
                
            }

            public void beforeCut() throws SpreadsheetView.ActionNotPermittedException {
                
                // The notice is shown from a new thread, so the exception that cancels the cut or
                // copy is thrown at once rather than after the dialog closes.
                if ( !licenseManager.isRegistered() ){
                    Thread t = new Thread(new Runnable(){
                        public void run(){
                            handleRequiresFullVersion();
                        }
                    });
                    t.start();
                    throw new SpreadsheetView.ActionNotPermittedException();
                }
                
            }

            public void afterCut() {
                
            }

        }
                    
	/**
	 * Constructing the controller does all startup work, including showing the window, and no
	 * reference needs to be kept.
	 */
	public static void main(String[] args){
		new ApplicationController();
	}

}
