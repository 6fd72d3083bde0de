package ca.weblite.desktop;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Desktop {

    /**
     * Opens the URL in the system browser.  A failure is logged.
     */
    public static void browse(String url){
        // A malformed URL, or a platform without a browser or desktop support, ends up in the log
        // and never reaches the caller.
        try {
            java.awt.Desktop.getDesktop().browse(new URI(url));
        } catch ( Exception ex ){
            Logger.getLogger(Desktop.class.getName()).log(Level.WARNING, "Could not open "+url, ex);
        }
    }
}
