/*
 * Shows a modal option dialog whose message is a word-wrapping text area, so long text stays in a
 * narrow column instead of one wide line. It returns the index of the button the user picked.
 */
package ca.weblite.ui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class DialogTool {
	
	/**
	 * Shows message in a JOptionPane dialog box.  Message is word wrapped.
	 *
	 */
	public static int showDialog(Component parent, String title, String msg, String[] options, int defaultOption){
		JTextArea jta = new JTextArea();
		// Wraps at word boundaries within a 30-column width.
		jta.setLineWrap(true);
		jta.setWrapStyleWord(true);
		jta.setColumns(30);
		jta.setText(msg);
		// Setting a fixed width with a very large height first makes the preferred size report the
		// wrapped height; the second call then shrinks the area to fit that height.
		jta.setSize(400,9999999);
		jta.setSize(jta.getPreferredSize());
		// Non-opaque so the dialog background shows through the text area.
		jta.setOpaque(false);
		// The value is the index into options, or JOptionPane.CLOSED_OPTION when the dialog is
		// closed; defaultOption must be a valid index into options.
		int res = JOptionPane.showOptionDialog(parent, new Object[]{jta}, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[defaultOption] );
		return res;
		
	}
	
	/**
	 * Demo showing a long paragraph with two buttons, with OK as the default.
	 */
	public static void main(String[] args){
		String msg = "This is a test one\n\nThis is line 2 \n\n Hello world.  Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum";
		DialogTool.showDialog(null, "Test", msg, new String[]{"OK", "Cancel"}, 0);
	}
}
