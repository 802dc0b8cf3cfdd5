package hu.lanroro.system.independent;

import java.util.logging.Logger;

/**
 * Interface to deal with logging.
 */
public interface MscLoggingInterFace {
    /**
     * Shows error.
     * @param strMsg Message to display.
     */
    void showError(String strMsg);
    
    /** Get logger object
     * 
     * @return Logger object
     */
    Logger getLogger();
    
}
