/*
 * Checked exception for a refused action, carrying a message and two URLs given to the constructor
 * and returned unchanged by the getters.
 */
package ca.weblite.license;

import java.net.URL;

public class ActionNotPermittedException extends Exception {
    URL infoURL;
    URL upgradeURL;
    public ActionNotPermittedException(String msg, URL infoURL, URL upgradeURL){
        super(msg);
        this.infoURL = infoURL;
        this.upgradeURL = upgradeURL;
        
    }
    
    public URL getInfoURL(){
        return infoURL;
    }
    
    public URL getUpgradeURL(){
        return upgradeURL;
    }
}
