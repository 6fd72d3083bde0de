/*
 * Builds a Swing form of OCR conversion options: the recognition language, the output format
 * (plain text or searchable PDF), a single or multi-column layout with an optional column
 * separator, and soft or hard text wrap. The constructor lays out the controls, then sets the
 * defaults and which dependent controls start enabled. After that, the radio-button handlers show,
 * hide or enable the separator controls and the text-only options to match the current choices.
 * Most labels come from the OCRSettingsPanel resource bundle. getDialog wraps the panel in a
 * JOptionPane with Convert and Cancel buttons, and the public component fields give outside code
 * direct access to the chosen settings.
 */
package ca.weblite.ocr;

import ca.weblite.desktop.Desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class OCRSettingsPanel extends javax.swing.JPanel {
    
    
    /**
     * Cache for getResources. It stays null until that method is first called, because
     * initComponents loads its own copy of the bundle and never sets this field.
     */
    private ResourceBundle resources = null;
    
    
    /**
     * Every pane that getDialog builds is appended here. Nothing in this class removes entries, so
     * the list grows by one with each call.
     */
    private List<JOptionPane> dialogs;
    
    
    /** Creates a new instance of OCRSettingsPanel */
    public OCRSettingsPanel() {
        // Must run first, because every component field used in the lines below is null until
        // initComponents creates it.
        initComponents();
        dialogs = new ArrayList<JOptionPane>();
        // Calling setSelected does not fire action listeners. That is why the next lines set the
        // dependent controls by hand instead of relying on the radio handlers.
        singleColumn.setSelected(true);
        softWrap.setSelected(true);
        // With single column chosen, multiColumn is unselected, so the column separator checkbox
        // and field start disabled. They stay visible until one of the column radios is clicked.
        columnSeparatorCheckbox.setEnabled(multiColumn.isSelected());
        columnSeparatorFld.setEnabled(multiColumn.isSelected());
        // Soft wrap is the default, so the line separator controls start disabled. The next two
        // lines also hide them, and no handler in this class shows them again.
        lineSeparatorCheckbox.setEnabled(!softWrap.isSelected());
        lineSeparatorFld.setEnabled(!softWrap.isSelected());
        lineSeparatorFld.setVisible(false);
        lineSeparatorCheckbox.setVisible(false);
        
                
    }
    
    /**
     * Loads the bundle lazily on the first call and returns the same instance afterwards. If the
     * bundle is missing, getBundle throws MissingResourceException.
     */
    public ResourceBundle getResources(){
        if ( resources == null){
            resources = ResourceBundle.getBundle("ca.weblite.ocr.OCRSettingsPanel");
        }
        return resources;
    }
   
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Creates every component before any is configured, so the listener and layout code below
        // can refer to all of them.
        textWrap = new javax.swing.ButtonGroup();
        layout = new javax.swing.ButtonGroup();
        buttonGroup1 = new javax.swing.ButtonGroup();
        singleColumn = new javax.swing.JRadioButton();
        multiColumn = new javax.swing.JRadioButton();
        layoutLabel = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        language = new javax.swing.JComboBox();
        jLabel3 = new javax.swing.JLabel();
        outputSettingsHeading = new javax.swing.JLabel();
        textWrapLabel = new javax.swing.JLabel();
        softWrap = new javax.swing.JRadioButton();
        hardWrap = new javax.swing.JRadioButton();
        multiColumnIcon = new javax.swing.JLabel();
        singleColumnIcon = new javax.swing.JLabel();
        introMessage = new javax.swing.JLabel();
        help = new javax.swing.JButton();
        upgrade = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        columnSeparatorCheckbox = new javax.swing.JCheckBox();
        columnSeparatorFld = new javax.swing.JTextField();
        lineSeparatorCheckbox = new javax.swing.JCheckBox();
        lineSeparatorFld = new javax.swing.JTextField();
        outputFormatLabel = new javax.swing.JLabel();
        outputTextBtn = new javax.swing.JRadioButton();
        outputPDFBtn = new javax.swing.JRadioButton();

        // Putting singleColumn and multiColumn in one ButtonGroup makes them mutually exclusive.
        // At this point layout still means the ButtonGroup field, not the GroupLayout local
        // declared further down.
        layout.add(singleColumn);
        // Each getString below throws MissingResourceException if its key is absent from this
        // bundle, so one missing key stops construction of the whole panel.
        ResourceBundle bundle = ResourceBundle.getBundle("ca/weblite/ocr/OCRSettingsPanel"); // NOI18N
        singleColumn.setText(bundle.getString("RADIO_SINGLE_COLUMN")); // NOI18N
        singleColumn.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        singleColumn.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Each anonymous listener only forwards its event to a private handler method, so changes
        // in behaviour belong in those handlers.
        singleColumn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                singleColumnActionPerformed(evt);
            }
        });

        layout.add(multiColumn);
        multiColumn.setText(bundle.getString("RADIO_MULTI_COLUMN")); // NOI18N
        multiColumn.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        multiColumn.setMargin(new java.awt.Insets(0, 0, 0, 0));
        multiColumn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                multiColumnActionPerformed(evt);
            }
        });

        layoutLabel.setText(bundle.getString("LABEL_LAYOUT")); // NOI18N

        jLabel2.setText(bundle.getString("LABEL_LANGUAGE")); // NOI18N

        // Style 1 is Font.BOLD, which gives the two section headings bold 14-point text. If the
        // named family is not installed, AWT substitutes a default font.
        jLabel3.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        jLabel3.setText(bundle.getString("LABEL_INPUT_SETTINGS")); // NOI18N

        outputSettingsHeading.setFont(new java.awt.Font("Lucida Grande", 1, 14));
        outputSettingsHeading.setText(bundle.getString("LABEL_OUTPUT_SETTINGS")); // NOI18N

        textWrapLabel.setText(bundle.getString("LABEL_TEXT_WRAP")); // NOI18N

        // softWrap and hardWrap share the textWrap group, which is separate from the column group,
        // so one wrap mode and one layout can be chosen independently.
        textWrap.add(softWrap);
        softWrap.setText(bundle.getString("RADIO_SOFT_WRAP")); // NOI18N
        softWrap.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        softWrap.setMargin(new java.awt.Insets(0, 0, 0, 0));
        softWrap.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                softWrapActionPerformed(evt);
            }
        });

        textWrap.add(hardWrap);
        hardWrap.setText(bundle.getString("RADIO_HARD_WRAP")); // NOI18N
        hardWrap.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        hardWrap.setMargin(new java.awt.Insets(0, 0, 0, 0));
        hardWrap.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hardWrapActionPerformed(evt);
            }
        });

        // Absolute resource paths are resolved from the classpath root. getResource returns null
        // for a missing image, and ImageIcon cannot be built from a null URL.
        multiColumnIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ca/weblite/ocr/text_columns.png"))); // NOI18N

        singleColumnIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/ca/weblite/ocr/text_align_justify.png"))); // NOI18N

        introMessage.setText(bundle.getString("FILE_SELECTED_FOR_CONVERSION")); // NOI18N

        help.setText(bundle.getString("BTN_HELP")); // NOI18N
        help.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpActionPerformed(evt);
            }
        });

        upgrade.setText(bundle.getString("UPGRADE_TO_ENTERPRISE")); // NOI18N
        upgrade.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                upgradeActionPerformed(evt);
            }
        });

        // Blue 10-point plain text with a hand cursor makes this label look like a link. Labels
        // fire no action events, so the click is caught through a mouse listener instead.
        jLabel8.setFont(new java.awt.Font("Lucida Grande", 0, 10));
        jLabel8.setForeground(new java.awt.Color(0, 0, 255));
        jLabel8.setText(bundle.getString("LINK_ADD_MORE_LANGUAGES")); // NOI18N
        jLabel8.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jLabel8.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel8MouseClicked(evt);
            }
        });

        // These separator captions, and the output format texts further down, are literal strings
        // rather than bundle entries. They stay the same whatever locale the bundle resolves to.
        columnSeparatorCheckbox.setFont(new java.awt.Font("Lucida Grande", 0, 9));
        columnSeparatorCheckbox.setText("Use Custom Separator");
        columnSeparatorCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                columnSeparatorCheckboxActionPerformed(evt);
            }
        });

        columnSeparatorFld.setFont(new java.awt.Font("Lucida Grande", 0, 10));

        lineSeparatorCheckbox.setFont(new java.awt.Font("Lucida Grande", 0, 9));
        lineSeparatorCheckbox.setText("Use Custom Separator");

        lineSeparatorFld.setFont(new java.awt.Font("Lucida Grande", 0, 10));

        outputFormatLabel.setText("Output Format");

        // outputTextBtn and outputPDFBtn form a third exclusive group. Neither is selected at
        // construction, and within this class updateFields runs only when one of them is clicked.
        buttonGroup1.add(outputTextBtn);
        outputTextBtn.setText("Text");
        outputTextBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputTextBtnActionPerformed(evt);
            }
        });

        buttonGroup1.add(outputPDFBtn);
        outputPDFBtn.setText("Searchable PDF");
        outputPDFBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputPDFBtnActionPerformed(evt);
            }
        });

        // This local shadows the layout ButtonGroup field for the rest of the method. This
        // GroupLayout is the org.jdesktop.layout one, where add(n, n, n) with three equal numbers
        // is a fixed gap of n pixels.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the intro message spans the full width, preferring 405 pixels and free to
        // grow. Below it, the label column is right-aligned and indented 13 pixels. After an
        // 18-pixel gap comes the column of controls: help, the 178-pixel language box, the
        // language link, the column radios with their icons, the indented separator checkbox
        // beside a 31-pixel field, and the two format radios. The upgrade button and the wrap row
        // are separate rows underneath.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(introMessage, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 405, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(13, 13, 13)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(jLabel3)
                            .add(layoutLabel)
                            .add(layout.createSequentialGroup()
                                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                                    .add(outputFormatLabel)
                                    .add(jLabel2))
                                .add(5, 5, 5)))
                        .add(18, 18, 18)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(160, 160, 160)
                                .add(help))
                            .add(language, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 178, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                .add(jLabel8)
                                .add(layout.createSequentialGroup()
                                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                            .add(singleColumn)
                                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                            .add(singleColumnIcon))
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                            .add(multiColumn)
                                            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                            .add(multiColumnIcon))
                                        .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                                            .add(24, 24, 24)
                                            .add(columnSeparatorCheckbox)))
                                    .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                    .add(columnSeparatorFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                            .add(layout.createSequentialGroup()
                                .add(outputTextBtn)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(outputPDFBtn))))
                    .add(layout.createSequentialGroup()
                        .add(124, 124, 124)
                        .add(upgrade)
                        .addContainerGap(53, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(textWrapLabel)
                            .add(outputSettingsHeading))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(softWrap)
                        .add(18, 18, 18)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(lineSeparatorCheckbox)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(lineSeparatorFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                            .add(hardWrap))
                        .addContainerGap(18, Short.MAX_VALUE))))
        );
        // Vertically, the rows run: intro; input heading beside help; language; link; a 32-pixel
        // gap; output format; single column; multi column; column separator; output heading; wrap
        // choices; line separator; then upgrade after a 31-pixel gap. Rows built as BASELINE
        // groups line up their text baselines.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(2, layout.createSequentialGroup()
                .addContainerGap()
                .add(introMessage)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jLabel3)
                    .add(help))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(language, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel8)
                .add(32, 32, 32)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(outputTextBtn)
                            .add(outputPDFBtn)
                            .add(outputFormatLabel))
                        .add(21, 21, 21)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(singleColumn)
                            .add(layoutLabel)))
                    .add(singleColumnIcon))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(2, multiColumnIcon)
                    .add(2, multiColumn))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(columnSeparatorCheckbox)
                    .add(columnSeparatorFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(11, 11, 11)
                .add(outputSettingsHeading)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(textWrapLabel)
                    .add(softWrap)
                    .add(hardWrap))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(lineSeparatorCheckbox)
                    .add(lineSeparatorFld, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(31, 31, 31)
                .add(upgrade))
        );
    }

    /**
     * Passes a fixed help page address to Desktop.browse and ignores the event itself.
     */
    private void helpActionPerformed(java.awt.event.ActionEvent evt) {
        Desktop.browse("http://solutions.vendor.example/pdfocrx/help.html");
    }

    /**
     * Same pattern as the help button, with a different fixed address.
     */
    private void upgradeActionPerformed(java.awt.event.ActionEvent evt) {
        Desktop.browse("http://solutions.vendor.example/pdfocrx");
    }

    /**
     * Runs on every click, so both clicks of a double click each call Desktop.browse with the
     * languages page address.
     */
    private void jLabel8MouseClicked(java.awt.event.MouseEvent evt) {
        Desktop.browse("http://solutions.vendor.example/pdfocrx/languages.php");
    }

    private void columnSeparatorCheckboxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * By the time the action fires, the button group has already updated the selection, so
     * multiColumn.isSelected() reports the new choice. The separator controls are enabled and
     * shown only in multi-column mode.
     */
    private void multiColumnActionPerformed(java.awt.event.ActionEvent evt) {
        columnSeparatorCheckbox.setEnabled(multiColumn.isSelected());
        columnSeparatorFld.setEnabled(multiColumn.isSelected());
        columnSeparatorFld.setVisible(multiColumn.isSelected());
        columnSeparatorCheckbox.setVisible(multiColumn.isSelected());
    }

    /**
     * Does the same as multiColumnActionPerformed. Both read multiColumn rather than the button
     * that was clicked, so clicking single column finds multiColumn unselected and hides the
     * separator controls.
     */
    private void singleColumnActionPerformed(java.awt.event.ActionEvent evt) {
        columnSeparatorCheckbox.setEnabled(multiColumn.isSelected());
        columnSeparatorFld.setEnabled(multiColumn.isSelected());
        columnSeparatorFld.setVisible(multiColumn.isSelected());
        columnSeparatorCheckbox.setVisible(multiColumn.isSelected());
    }

    private void hardWrapActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    private void softWrapActionPerformed(java.awt.event.ActionEvent evt) {
        
    }

    /**
     * Both format handlers call updateFields, which reads outputTextBtn itself, so the result is
     * the same whichever button fired.
     */
    private void outputTextBtnActionPerformed(java.awt.event.ActionEvent evt) {
        updateFields();
    }

    private void outputPDFBtnActionPerformed(java.awt.event.ActionEvent evt) {
        updateFields();
    }
    
    /**
     * Only constructs the panel and discards it without showing a window. It exercises
     * construction, bundle lookups and icon loading, and nothing more.
     */
    public static void main(String[] args){
        new OCRSettingsPanel();
        
    }
    
    /**
     * Each call builds a new pane whose message is this panel, records it in dialogs and returns
     * it. The caller puts it on screen, for example through JOptionPane.createDialog.
     */
    public JOptionPane getDialog(){
        // Because an options array is given, the pane's value after a choice is the chosen string,
        // Convert or Cancel, rather than an OK/Cancel integer. Convert is the initial selection.
        // The logo name has no leading slash, so it is looked up in this class's package folder.
        JOptionPane p =  new JOptionPane(this, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, 
                new ImageIcon(getClass().getResource("pdfocrx-logo.png")),
                new String[]{"Convert","Cancel"},
                "Convert"
                );
        dialogs.add(p);
        return p;
    }
    
    
    /**
     * Shows the text-output options when Text is selected and hides them when Searchable PDF is.
     * The language controls, the format radios and the line separator controls are left as they
     * are.
     */
    public void updateFields(){
        boolean sel = outputTextBtn.isSelected();
        textWrapLabel.setVisible(sel);
        layoutLabel.setVisible(sel);
        // The column separator controls are also set by the column handlers, so their visibility
        // follows whichever of these methods ran last.
        columnSeparatorCheckbox.setVisible(sel);
        columnSeparatorFld.setVisible(sel);
        hardWrap.setVisible(sel);
        multiColumn.setVisible(sel);
        singleColumn.setVisible(sel);
        softWrap.setVisible(sel);
        singleColumnIcon.setVisible(sel);
        multiColumnIcon.setVisible(sel);
        outputSettingsHeading.setVisible(sel);
    }
    
    
    /**
     * Public fields, assigned once in initComponents, so code outside the panel can read the
     * selections from them directly.
     */
    public javax.swing.ButtonGroup buttonGroup1;
    public javax.swing.JCheckBox columnSeparatorCheckbox;
    public javax.swing.JTextField columnSeparatorFld;
    public javax.swing.JRadioButton hardWrap;
    public javax.swing.JButton help;
    public javax.swing.JLabel introMessage;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JLabel jLabel3;
    public javax.swing.JLabel jLabel8;
    public javax.swing.JComboBox language;
    /**
     * Groups the two column radio buttons. It is not the panel's layout manager, despite the name.
     */
    public javax.swing.ButtonGroup layout;
    public javax.swing.JLabel layoutLabel;
    public javax.swing.JCheckBox lineSeparatorCheckbox;
    public javax.swing.JTextField lineSeparatorFld;
    public javax.swing.JRadioButton multiColumn;
    public javax.swing.JLabel multiColumnIcon;
    public javax.swing.JLabel outputFormatLabel;
    public javax.swing.JRadioButton outputPDFBtn;
    public javax.swing.JLabel outputSettingsHeading;
    public javax.swing.JRadioButton outputTextBtn;
    public javax.swing.JRadioButton singleColumn;
    public javax.swing.JLabel singleColumnIcon;
    public javax.swing.JRadioButton softWrap;
    public javax.swing.ButtonGroup textWrap;
    public javax.swing.JLabel textWrapLabel;
    public javax.swing.JButton upgrade;
    
}
