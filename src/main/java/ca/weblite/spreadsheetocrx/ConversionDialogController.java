/*
 * Binds a ConversionDialog to a file model's converter. It copies converter settings into the
 * widgets, writes widget edits back into the converter, runs the conversion on a background
 * thread, and mirrors progress and status in the dialog. Model and converter listeners are
 * registered only while the dialog is shown and are removed when it is hidden. Converter events
 * may arrive off the event dispatch thread, so their Swing updates are queued with invokeLater.
 * Cancelling is cooperative: the Cancel button sets a volatile flag, and the next "progress" event
 * turns that flag into a ConversionCancelledException, which is caught around model.convert().
 */
package ca.weblite.spreadsheetocrx;

import ca.weblite.util.TextFieldValidator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class ConversionDialogController {
    /**
     * The dialog whose getters this controller uses to read and drive its widgets.
     */
    ConversionDialog view;
    ApplicationModel.FileModel model;
    PropertyChangeListener viewListener;
    PropertyChangeListener modelListener;
    PropertyChangeListener converterListener;
    /**
     * The worker running the current or most recent conversion. It is null until Start is first
     * pressed.
     */
    Thread conversionThread;
    
    /**
     * Used by the range validator to tell which field it is checking, by identity comparison. Both
     * are set near the end of initFields, before any focus event can reach the validator.
     */
    Document startDoc=null;
    Document endDoc = null;
    
    /**
     * Written on the event dispatch thread and read on whichever thread fires converter progress
     * events, hence volatile.
     */
    volatile boolean killConversion = false;
    
    /**
     * initFields wires listeners and resets the page range before updateFields first renders the
     * widgets. Model and converter listeners are attached later, in componentShown.
     */
    public ConversionDialogController(ConversionDialog view, ApplicationModel.FileModel model){
        this.model = model;
        this.view = view;
        initFields();
        updateFields();

        modelListener = new PropertyChangeListener(){

            public void propertyChange(PropertyChangeEvent pce) {
                updateFields();
            }
        
        };
        converterListener = new PropertyChangeListener(){

            public void propertyChange(PropertyChangeEvent pce){
                // A progress event is where a pending cancel takes effect, by throwing into the
                // code that fired the event. If the conversion thread has already ended, the flag
                // is cleared instead, so it cannot cancel a later run.
                if ( "progress".equals(pce.getPropertyName()) ){
                    if ( killConversion ){
                        if ( conversionThread !=null && conversionThread.isAlive() ){
                            throw new PDFToSpreadsheetConverter.ConversionCancelledException();
                        } else {
                            killConversion = false;
                        }
                    }
                    // The event may come from the conversion thread, so widget updates are posted
                    // to the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            updateProgress();
                        }
                    });
                } else {

                    // Any converter property other than progress triggers a full refresh of the
                    // widgets.
                    SwingUtilities.invokeLater(new Runnable(){
                       public void run(){
                            updateFields();
                       } 
                    });
                }
            }
        
        };
       view.addComponentListener(new ComponentListener(){

            public void componentResized(ComponentEvent ce) {
                
            }

            public void componentMoved(ComponentEvent ce) {
                
            }

            // Subscribing only while the dialog is visible means a hidden dialog receives no
            // updates. Each show and hide also refreshes the widgets once.
            public void componentShown(ComponentEvent ce) {
                ConversionDialogController.this.model.addPropertyChangeListener(modelListener);
                ConversionDialogController.this.model.getConverter().addPropertyChangeListener(converterListener);
                updateFields();
            }

            public void componentHidden(ComponentEvent ce) {
                 ConversionDialogController.this.model.removePropertyChangeListener(modelListener);
                ConversionDialogController.this.model.getConverter().removePropertyChangeListener(converterListener);
                updateFields();
            }
        
        }); 
    }
    
    /**
     * One-time wiring of widget state and listeners; it must run only once, or listeners would be
     * added twice.
     */
    private void initFields(){
        view.getUseOCRCheckbox().setVisible(true);
        view.getUseOCRCheckbox().setSelected(model.getConverter().getUseOCR());
        
        // Writes the OCR choice to the converter and enables the grid-line option only while OCR
        // is selected.
        view.getUseOCRCheckbox().addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent ae) {
            model.getConverter().setUseOCR(view.getUseOCRCheckbox().isSelected());
            view.getRemoveGridLinesCheckbox().setEnabled(view.getUseOCRCheckbox().isSelected());
            }
            
        });
        
        // Applies the same enabling rule to the starting state, since the action listener fires
        // only on user clicks.
        view.getRemoveGridLinesCheckbox().setEnabled(view.getUseOCRCheckbox().isSelected());
        view.getRemoveGridLinesCheckbox().setSelected(model.getConverter().getRemoveGridLines());
        
        view.getRemoveGridLinesCheckbox().addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent ae) {
            model.getConverter().setRemoveGridLines(view.getRemoveGridLinesCheckbox().isSelected());
            }
            
        });
        
        
        
        view.getAllPagesRadioBtn().setSelected(true);
        // Page indices are zero-based and inclusive: a 10-page document gives the range 0 to 9.
        model.getConverter().setPageRange(0, model.getConverter().getNumberOfPages()-1);
        
        
        
        view.getProgressBar().setIndeterminate(true);
        
        // One listener serves both radio buttons. Choosing All disables the fields, restores the
        // full range and refreshes the view, which blanks the fields. Choosing From only enables
        // the fields.
        ActionListener radioListener = new ActionListener(){

            public void actionPerformed(ActionEvent ae) {
                boolean sel = view.getPageRangeRadioBtn().isSelected();
                view.getStartPageField().setEnabled(sel);
                view.getEndPageField().setEnabled(sel);
                if ( !sel ){
                    model.getConverter().setPageRange(0, model.getConverter().getNumberOfPages()-1);
                    updateFields();
                }
            }
        
        };
        view.getPageRangeRadioBtn().addActionListener(radioListener);
        view.getAllPagesRadioBtn().addActionListener(radioListener);
        
        // Parses a one-based page number into the zero-based range, clamps it, stores the clamped
        // range in the converter, and returns false if any clamp happened. Empty text is accepted
        // with no change. With 10 pages, entering 15 as the end gives 14, which is clamped to 9
        // and returns false. With start 5 and end 3 the end becomes 4, equal to the start.
        // Non-numeric text makes parseInt throw, and the caller treats that as a failure.
        final TextFieldValidator rangeValidator = new TextFieldValidator(){

            public boolean validate(Document doc, String text) throws Throwable {
                if ( "".equals(text) ) return true;
                int[] range = model.getConverter().getRange();
                if ( doc == startDoc ){
                    range[0] = Integer.parseInt(text)-1;
                } else if ( doc == endDoc ){
                    range[1] = Integer.parseInt(text)-1;
                }
                boolean success = true;
                if ( range[0]<0 ){
                    success = false;
                    range[0] = 0;
                }
                if ( range[1] >= model.getConverter().getNumberOfPages() ){
                    success = false;
                    range[1] = model.getConverter().getNumberOfPages()-1;
                }
                if ( range[1] < range[0]){
                    success = false;
                    range[1] = range[0];
                }
                model.getConverter().setPageRange(range[0], range[1]);
                
                return success;
                
            }
        
        };
        
        view.getStartPageField().addFocusListener(new FocusListener(){

            public void focusGained(FocusEvent fe) {
            
            }

            // On focus loss the field is validated, and any false result or exception beeps and
            // pulls focus back to the field. The clamped range is already stored, but the field
            // text is not rewritten until the next updateFields.
            public void focusLost(FocusEvent fe) {
                
                try {
                    boolean success = rangeValidator.validate(view.getStartPageField().getDocument(), view.getStartPageField().getText());
                    if ( !success ) throw new RuntimeException("Validation failed");
                } catch ( Throwable t ){
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    view.getStartPageField().requestFocus();
                }
            }
        
        });
        
        view.getEndPageField().addFocusListener(new FocusListener(){

            public void focusGained(FocusEvent fe) {
            
            }

            public void focusLost(FocusEvent fe) {
                
                try {
                    boolean success = rangeValidator.validate(view.getEndPageField().getDocument(), view.getEndPageField().getText());
                    if ( !success ) throw new RuntimeException("Validation failed");
                } catch ( Throwable t ){
                    java.awt.Toolkit.getDefaultToolkit().beep();
                    view.getEndPageField().requestFocus();
                }
            }
        
        });
        // Safe to assign after the validator is created because the focus listeners only run
        // later, on user interaction.
        startDoc = view.getStartPageField().getDocument();
        endDoc = view.getEndPageField().getDocument();
        
        // Ignores the click while a conversion is running; otherwise it starts a new worker
        // thread. After success, cancellation or an IOException, the worker queues disposal of the
        // dialog.
        view.getStartButton().addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent ae) {
                PDFToSpreadsheetConverter c = model.getConverter();
                if ( c.isConverting() ) return;
                conversionThread = new Thread(new Runnable(){

                    public void run() {
                        try {
                            model.convert();
                            
                        } catch ( PDFToSpreadsheetConverter.ConversionCancelledException ex){
                            
                            // Clears the flag so the next conversion is not cancelled by its first
                            // progress event.
                            killConversion =false;
                        } catch ( final IOException ioe ){
                            ioe.printStackTrace(System.err);
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run() {
                                    // The error message is parented to the dialog's owner rather
                                    // than the dialog, which is disposed right after.
                                    JOptionPane.showMessageDialog(view.getOwner(), "Conversion failed: "+ioe.getMessage(), "Conversion Failed", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                        
                        SwingUtilities.invokeLater(new Runnable(){

                            public void run() {
                                view.dispose();
                            }
                        
                        });
                        
                    }
                
                });
                conversionThread.start();
            }
            
        });
        
        view.getCancelButton().addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent ae) {
                // While the worker runs, cancelling only sets the flag, and nothing happens until
                // the converter's next progress event. With no running worker, the dialog is
                // simply disposed.
                if ( conversionThread != null && conversionThread.isAlive() ){
                    // the conversion thread closes the dialog once the conversion stops
                    killConversion = true; 
                } else {
                    SwingUtilities.invokeLater(new Runnable(){

                        public void run() {
                            view.dispose();
                        }
                
                    });
                }
                
            }
            
        });
        
        // Progress values are shown against a 0 to 100 scale; the bar's model clamps values
        // outside that range.
        view.getProgressBar().setMinimum(0);
        view.getProgressBar().setMaximum(100);
        
        
        // The help label reacts to mouse clicks, and the help box is shown from a queued task.
        view.getOCRHelpBtn().addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
            SwingUtilities.invokeLater(new Runnable(){

                public void run() {
                    helpMessage("Enabling OCR (Optical Character Recognition) allows you to extract text that is contained in an image or scanned PDF.  \n\n"+
                                "If your PDF was produced via a print-to-PDF function in MS Word or Excel, then it is probably best to leave this option unchecked.  \n"+
                                "If, however, your document is scanned from a physical document or is an image, you will need to check this option in order for the conversion to work properly.");
                }
                
            });
            }
        });
        
        view.getRemoveGridLinesHelpBtn().addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent me){
            SwingUtilities.invokeLater(new Runnable(){

                public void run() {
            helpMessage("The OCR engine yields best results when there is only text on the page (i.e. no borders or grid lines). \n\n"+
                    "If your document contains visible grid lines, checking this option will attempt to remove the lines before passing the document to the OCR processor.  This can "+
                    "yield better accuracy, but it can sometimes cause text to mistakenly be removed.  \n\n"+
                    "You may want to try conversion both ways and see which works better with your document.");
                    
                }
                
            });
            }
        });
    }
    
    /**
     * Shows the text in a word-wrapped, 30-column, transparent text area forced to a preferred
     * height of 400 pixels. The null parent places the help box independently of the conversion
     * dialog.
     */
    private void helpMessage(String msg){
        final JTextArea jta = new JTextArea();
        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        jta.setColumns(30);
        jta.setText(msg);
        jta.setOpaque(false);
        jta.setPreferredSize(new Dimension(jta.getPreferredSize().width, 400));
        JOptionPane.showMessageDialog(null,jta, "Help", JOptionPane.INFORMATION_MESSAGE);

    }
    
    /**
     * Must run on the event dispatch thread. The page number is shown one-based, so a current page
     * of 0 reads "Processing page 1".
     */
    public void updateProgress(){
        view.getProgressBar().setValue(model.getConverter().getProgress());
        view.getStatusMessage().setText("Processing page "+(model.getConverter().getCurrentPageNumber()+1));
        
    }
    
    /**
     * Brings every widget into line with the converter. In All mode the range fields are blanked
     * and disabled; in range mode they show one-based numbers, so a stored range of 2 to 4
     * displays as 3 and 5. The progress row and status are visible, and the options locked, only
     * while converting.
     */
    public void updateFields(){
        boolean converting  = model.getConverter().isConverting();
        view.getStatusMessage().setText(model.getConverter().getStatusMessage());
        int[] range = model.getConverter().getRange();
        if ( view.getAllPagesRadioBtn().isSelected() ){
            view.getStartPageField().setEnabled(false);
            view.getEndPageField().setEnabled(false);
            view.getEndPageField().setText("");
            view.getStartPageField().setText("");
        } else {
            view.getStartPageField().setEnabled(true);
            view.getEndPageField().setEnabled(true);
            view.getStartPageField().setText(""+(range[0]+1));
            view.getEndPageField().setText(""+(range[1]+1));
        }
        view.getProgressBar().setVisible(converting);
        view.getStatusMessage().setVisible(converting);
        view.getProgressLabel().setVisible(converting);
        view.getAllPagesRadioBtn().setEnabled(!converting);
        view.getPageRangeRadioBtn().setEnabled(!converting);
        
        view.getStartButton().setEnabled(!converting);
        // While converting, the range fields are disabled even in range mode; otherwise the branch
        // above has already set them.
        if ( converting ) view.getStartPageField().setEnabled(!converting);
        if ( converting ) view.getEndPageField().setEnabled(!converting);
        view.getUseOCRCheckbox().setEnabled(!converting);
        
        // Keeps the current width and switches the height to 300 while converting and 200
        // otherwise, overriding the size from pack.
        if ( converting ){
            view.setSize(view.getSize().width, 300);
            
        } else {
            view.setSize(view.getSize().width, 200);
        }
    }
    
}
