/*
 * Checked exception that carries only a message string.
 */
package ca.weblite.spreadsheetocrx;

import java.io.IOException;

class RegistrationServerException extends IOException {

	public RegistrationServerException(String string) {
		super(string);
		
	}
	
}
