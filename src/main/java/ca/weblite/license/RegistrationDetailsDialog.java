/*
 * Builds a modal dialog with the registration rows in a two-column grid and an OK button that
 * disposes it; the caller packs it and shows it.
 */
package ca.weblite.license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the label/value rows that getRegistrationDetails() gives.
 */
public abstract class RegistrationDetailsDialog extends JDialog {
    public RegistrationDetailsDialog(Frame owner, LicenseClient client){
        super(owner, "Registration Details", true);
        // Zero rows means any number of rows, so labels fill the left column and values the right,
        // in row order.
        JPanel details = new JPanel(new GridLayout(0, 2, 10, 5));
        details.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Called while this constructor runs, before a subclass's own fields are set; the rows are
        // read only once, each needs at least two elements, any extra ones are ignored, and a null
        // element shows as "null".
        for ( Object[] row : getRegistrationDetails() ){
            details.add(new JLabel(String.valueOf(row[0])));
            details.add(new JLabel(String.valueOf(row[1])));
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        getContentPane().add(details, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Label/value rows of the registration.
     */
    public abstract Object[][] getRegistrationDetails();
}
