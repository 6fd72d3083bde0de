/*
 * Builds a dialog that gathers conversion options and shows conversion progress. It has radio
 * buttons for all pages or a page range, with start and end fields, OCR and grid-line checkboxes
 * each paired with a help icon, Start and Cancel buttons, and a progress bar with a status label.
 * The constructor creates every widget and sizes the window; no conversion logic lives here. Other
 * code attaches behaviour through the getters, which return the live component fields. A main
 * method shows the dialog on its own and ends the process when its window is closed.
 */
package ca.weblite.spreadsheetocrx;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ConversionDialog extends javax.swing.JDialog {

    /**
     * Creates new form ConversionDialog
     */
    public ConversionDialog(java.awt.Frame parent, boolean modal) {
        // The dialog is owned by parent, and when modal is true it blocks input to the owner's
        // other windows while visible.
        super(parent, modal);
        // Every component field stays null until this runs, so the getters are only usable after
        // construction completes.
        initComponents();
    }

    /**
     * Creates each component, sets its text and icons, wires the two forwarding listeners, then
     * builds the GroupLayout. pack must come last because it sizes the window from that layout.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        jLabel1 = new JLabel();
        allPagesRadioBtn = new JRadioButton();
        pageRangeRadioBtn = new JRadioButton();
        startPageField = new JTextField();
        jLabel2 = new JLabel();
        endPageField = new JTextField();
        progressBar = new JProgressBar();
        progressLabel = new JLabel();
        useOCRCheckbox = new JCheckBox();
        startButton = new JButton();
        cancelButton = new JButton();
        statusMessage = new JLabel();
        removeGridLines = new JCheckBox();
        ocrHelpButton = new JLabel();
        removeGridLinesHelpBtn = new JLabel();

        // Closing the window disposes the dialog instead of merely hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("Pages:");

        // Both radio buttons share buttonGroup1, so selecting one deselects the other. Neither is
        // selected here, which leaves the initial choice to the caller.
        buttonGroup1.add(allPagesRadioBtn);
        allPagesRadioBtn.setText("All");
        // The anonymous listener only forwards the event to the private handler method below.
        allPagesRadioBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allPagesRadioBtnActionPerformed(evt);
            }
        });

        // The range button gets no listener here; the controller attaches one to both radio
        // buttons.
        buttonGroup1.add(pageRangeRadioBtn);
        pageRangeRadioBtn.setText("From:");

        startPageField.setText("jTextField1");

        jLabel2.setText("to");

        endPageField.setText("jTextField2");

        progressLabel.setText("Progress");

        useOCRCheckbox.setText("Use OCR");
        useOCRCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useOCRCheckboxActionPerformed(evt);
            }
        });

        startButton.setText("Start");

        cancelButton.setText("Cancel");

        statusMessage.setHorizontalAlignment(SwingConstants.CENTER);
        statusMessage.setText("Status Message");

        removeGridLines.setText("Remove Grid Lines");

        // getResource returns null if help.png is not on the classpath at this path, and
        // constructing an ImageIcon from a null URL throws, so the dialog cannot be built without
        // the resource.
        ocrHelpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ca/weblite/spreadsheetocrx/resources/help.png"))); // NOI18N

        // Both help labels show the same icon. They are plain labels, so click handling has to be
        // added with a mouse listener from outside.
        removeGridLinesHelpBtn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ca/weblite/spreadsheetocrx/resources/help.png"))); // NOI18N

        // The layout classes come from org.jdesktop.layout, not javax.swing, and the layout is
        // installed on the content pane rather than on the dialog itself.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Four horizontal rows sit in one parallel group: the page row indented 31 pixels, the
        // progress row, the status row, and the options-and-buttons row indented 84 pixels. The
        // numeric triples are fixed min, preferred and max gaps. The start and end fields are
        // pinned to a preferred width of 50, while the progress bar and status label can stretch
        // to Short.MAX_VALUE.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(31, 31, 31)
                .add(jLabel1)
                .add(8, 8, 8)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(allPagesRadioBtn)
                    .add(layout.createSequentialGroup()
                        .add(pageRangeRadioBtn)
                        .add(18, 18, 18)
                        .add(startPageField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(endPageField, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(progressLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(progressBar, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
                .add(20, 20, 20))
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(statusMessage, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                .addContainerGap())
            .add(layout.createSequentialGroup()
                .add(84, 84, 84)
                .add(useOCRCheckbox)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(ocrHelpButton)
                .addPreferredGap(LayoutStyle.RELATED, 20, Short.MAX_VALUE)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(removeGridLines)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(removeGridLinesHelpBtn))
                    .add(layout.createSequentialGroup()
                        .add(cancelButton)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(startButton)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Top to bottom: the two page rows, an 18-pixel gap, the checkbox row, a 23-pixel gap, the
        // buttons, an 18-pixel gap, the progress row, then the status label. A bottom container
        // gap of at least 73 pixels can grow when the dialog is made taller.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(jLabel1)
                            .add(allPagesRadioBtn))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
                            .add(pageRangeRadioBtn)
                            .add(startPageField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(jLabel2)
                            .add(endPageField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .add(18, 18, 18)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                .add(useOCRCheckbox)
                                .add(removeGridLines))
                            .add(ocrHelpButton)))
                    .add(removeGridLinesHelpBtn))
                .add(23, 23, 23)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(startButton)
                    .add(cancelButton))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(progressLabel))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(statusMessage)
                .addContainerGap(73, Short.MAX_VALUE))
        );

        // The preferred height computed here is later overridden by the controller's setSize
        // calls.
        pack();
    }                                        

    private void allPagesRadioBtnActionPerformed(ActionEvent evt) {                                                 
        
    }                                                

    private void useOCRCheckboxActionPerformed(ActionEvent evt) {                                               
        
    }                                              

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Runs on the event dispatch thread because Swing components must be created and shown
            // there.
            public void run() {
                // The owner frame is created but never shown; it only serves as the dialog's
                // parent.
                ConversionDialog dialog = new ConversionDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        // Closing this stand-alone dialog ends the whole process.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Each field is assigned exactly once, in initComponents.
     */
    private JRadioButton allPagesRadioBtn;
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private JButton cancelButton;
    private JTextField endPageField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel ocrHelpButton;
    private JRadioButton pageRangeRadioBtn;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JCheckBox removeGridLines;
    private JLabel removeGridLinesHelpBtn;
    private JButton startButton;
    private JTextField startPageField;
    private JLabel statusMessage;
    private JCheckBox useOCRCheckbox;
    /**
     * The getters hand out the same component instances that are displayed, so any change a caller
     * makes appears in the dialog immediately.
     */
    public JRadioButton getAllPagesRadioBtn() {
        return allPagesRadioBtn;
    }

    public ButtonGroup getButtonGroup1() {
        return buttonGroup1;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public JTextField getEndPageField() {
        return endPageField;
    }

    public JLabel getjLabel1() {
        return jLabel1;
    }

    public JLabel getjLabel2() {
        return jLabel2;
    }

    public JRadioButton getPageRangeRadioBtn() {
        return pageRangeRadioBtn;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public JLabel getProgressLabel() {
        return progressLabel;
    }

    public JButton getStartButton() {
        return startButton;
    }

    public JTextField getStartPageField() {
        return startPageField;
    }

    public JLabel getStatusMessage() {
        return statusMessage;
    }

    public JCheckBox getUseOCRCheckbox() {
        return useOCRCheckbox;
    }

    /**
     * The getter name differs from the field name removeGridLines; both refer to the same
     * checkbox.
     */
    public JCheckBox getRemoveGridLinesCheckbox()
    {
        return removeGridLines;
    }
    
    public JLabel getRemoveGridLinesHelpBtn()
    {
        return removeGridLinesHelpBtn;
    }
    
    /**
     * Returns a label used as a clickable icon, not a button, so it takes mouse listeners rather
     * than action listeners.
     */
    public JLabel getOCRHelpBtn()
    {
        return ocrHelpButton;
    }
    
    
}
