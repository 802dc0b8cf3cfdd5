package hu.lanroro.system.independent;

import hu.lanroro.cryptokiwrapper.CryptokiWrapper;
import hu.lanroro.cryptokiwrapper.CryptokiWrapperException;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/** Singleton helper for making sure that the pcsc service is scanned only once.
 *
 */
public class PCSCScan {
    
    /**
     * Created on first getInstance call, so every caller shares one cached scan result.
     */
    private static PCSCScan singleton = null;
    
    /**
     * Null until the first isCardTypePresent call. The scan then runs once and is reused, so
     * readers or cards attached later are never seen.
     */
    private ReaderInfo[] readerInfos = null;
    
    /**
     * Don't allow instantiation
     */
    private PCSCScan() {}
    
    /** Get information about the connected readers and the ATRs of the cards present in them.
     * 
     * @return reader infos
     */
    private ReaderInfo[] getReaderInfos() {
        // Runs the scan under doPrivileged so the smartcardio calls are checked against this
        // class's permissions, not those of its callers.
        return AccessController.doPrivileged(new PrivilegedAction<ReaderInfo[]>() {
            @Override
            public ReaderInfo[] run() {
                String smartcardioLib = System.getProperty("sun.security.smartcardio.library");
                // Logs which native PC/SC library was configured; this is null when the property
                // is unset.
                MicrosecSigner.getLogger().log(Level.INFO,"sun.security.smartcardio.library={0}", smartcardioLib);
                ArrayList<ReaderInfo> readerInfoList = new ArrayList<ReaderInfo>();
                TerminalFactory tf = TerminalFactory.getDefault();
                CardTerminals cts = tf.terminals();
                try {
                    for (CardTerminal ct : cts.list()) {
                        ReaderInfo readerInfo = new ReaderInfo(ct.getName());
                        try {
                            if (ct.isCardPresent()) {
                                // "*" accepts any protocol. The connection is held only long enough to
                                // read the ATR.
                                Card c = ct.connect("*");
                                try {
                                    ATR atr = c.getATR();
                                    if (atr != null) {
                                        readerInfo.setATR(atr.getBytes());
                                    }            
                                }finally {
                                    // false disconnects without resetting the card.
                                    c.disconnect(false);                                 
                                }               
                            }
                        } catch (CardException ex) {
                            // A reader whose card can't be read is logged, and the scan goes on.
                            MicrosecSigner.getLogger().log(Level.SEVERE,
                                    "Failed to read the card in " + ct.getName(), ex);
                        }
                        // A reader with no card, or whose card gave no ATR or couldn't be read, is
                        // still listed. It can match by name but never by ATR.
                        readerInfoList.add(readerInfo);
                    }
                } catch (CardException ex) {
                    // A CardException from listing ends the scan with no readers.
                    MicrosecSigner.getLogger().log(Level.SEVERE,
                            "Failed to list card terminals!",
                            ex);                    
                }
                return readerInfoList.toArray(new ReaderInfo[0]);
            }
        });
    }
    
    /** Determine if connected reader has a card with one of the provided ATRs present.
     *  Stop search when first match with one of the ATRs.
     * 
     * @param atrs ATRs which matching is being checked for
     * @return true if match with one of the ATRs found
     * @throws CryptokiWrapperException Thrown if error provided by Cryptoki layer.
     */    
    public boolean isCardTypePresent(byte[][] atrs) throws CryptokiWrapperException { 
        // Even an empty scan result is cached, so the scan is not retried.
        if (readerInfos == null) {
            readerInfos= getReaderInfos();
        }
        
        CryptokiWrapper.DEBUG("PCSCScan.isCardTyptPresent: Looking for ATR match");        
        for (ReaderInfo readerInfo : readerInfos) {
            if (readerInfo.isCardTypePresent(atrs)) {
                return true;
            }
        }
        return false;
    }
    
    /** Determine if reader has a card with one of the provided ATRs present.
     *  Stop search when first match with one of the ATRs.
     * 
     * @param readerDescription Name of the reader which is supposed to have the card.     
     * @param atrs ATRs which matching is being checked for.
     * @return true if match with one of the ATRs found
     * @throws CryptokiWrapperException Thrown if error provided by Cryptoki layer.
     */
    public boolean isCardTypePresent(String readerDescription, byte[][] atrs) throws CryptokiWrapperException {
           if (readerInfos == null) {
            readerInfos= getReaderInfos();
        }
        
        CryptokiWrapper.DEBUG("PCSCScan.isCardTyptPresent: Looking for ATR match and description match for: " + readerDescription);
        for (ReaderInfo readerInfo : readerInfos) {
            CryptokiWrapper.DEBUG("PCSCScan.isCardTyptPresent: Matching with: " + readerInfo.getReaderName());
            // Names must be equal after trimming, case-sensitive. Only the first matching reader
            // is checked, and its answer is returned even when false.
            if (readerInfo.getReaderName().trim().compareTo(readerDescription.trim()) == 0) {
                CryptokiWrapper.DEBUG("PCSCScan.isCardTyptPresent: Slot found, looking for ATR");
                return readerInfo.isCardTypePresent(atrs);
            }
        }
        return false;
    }
    
    /** Get instance of singleton object.
     * 
     * @return The singleton
     */
    public static PCSCScan getInstance() {
        if (singleton == null) {
            singleton = new PCSCScan();
        }
        return singleton;
    }
}
