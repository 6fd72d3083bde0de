/*
 * Builds a modal form with a code field and Obtain, Cancel and Register buttons; Register runs
 * register(), which hands the trimmed code to the LicenseClient on a new thread. On success this
 * dialog is disposed and the subclass's details dialog is packed and shown. On failure the
 * exception's message appears in an error box and this dialog stays open for another try.
 */
package ca.weblite.license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for a licence code and registers it with the LicenseClient.  A refusal
 * is shown to the user; success closes this dialog and shows the registration
 * details.
 */
public abstract class RegistrationDialog extends JDialog {
    LicenseClient client;
    JTextField codeField;
    JButton registerButton;

    public RegistrationDialog(Frame owner, LicenseClient client){
        super(owner, "Register", true);
        this.client = client;
        codeField = new JTextField(30);
        registerButton = new JButton("Register");
        registerButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                register();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                dispose();
            }
        });
        JPanel form = new JPanel(new BorderLayout(5, 5));
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        form.add(new JLabel("Please enter your license code:"), BorderLayout.NORTH);
        form.add(codeField, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // getObtainCodeAction() is called while this constructor runs, before a subclass's own
        // fields are set.
        buttons.add(new JButton(getObtainCodeAction()));
        buttons.add(cancelButton);
        buttons.add(registerButton);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the code field acts as a click on Register.
        getRootPane().setDefaultButton(registerButton);
    }

    /**
     * The dialog shown after a successful registration.
     */
    public abstract JDialog getRegistrationDetailsDialog();

    /**
     * The action of the button for obtaining a licence code.
     */
    public abstract javax.swing.Action getObtainCodeAction();

    private void register(){
        // Only surrounding whitespace is removed, so an empty code is still sent to
        // client.register.
        final String code = codeField.getText().trim();
        // Disabled so that clicks during a running registration start no second one; the finally
        // block re-enables it after success and failure alike.
        registerButton.setEnabled(false);
        Thread t = new Thread(new Runnable(){
            public void run(){
                try {
                    // An exception from register, or from building or showing the details dialog,
                    // goes to the catch below.
                    client.register(code);
                    dispose();
                    JDialog d = getRegistrationDetailsDialog();
                    d.pack();
                    d.setVisible(true);
                } catch ( Exception ex ){
                    // Logged with no message of its own, only the exception.
                    Logger.getLogger(RegistrationDialog.class.getName()).log(Level.INFO, null, ex);
                    JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), "Registration Failed", JOptionPane.ERROR_MESSAGE);
                } finally {
                    registerButton.setEnabled(true);
                }
            }
        });
        t.start();
    }
}
