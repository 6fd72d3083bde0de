package ca.weblite.util;

import javax.swing.text.Document;

/**
 * Checks the text of a field's document.
 */
public interface TextFieldValidator {
    public boolean validate(Document doc, String text) throws Throwable;
}
