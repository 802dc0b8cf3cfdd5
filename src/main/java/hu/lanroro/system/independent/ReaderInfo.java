/*
 * Holds one card reader's name and, once read, the ATR bytes of the card in it, and matches those
 * bytes against lists of expected ATRs. PCSCScan builds one per listed terminal and sets the ATR
 * only when a card answered. It then checks either by ATR alone or by trimmed reader name first.
 * The nested tables give ready-made ATR lists to pass in.
 */
package hu.lanroro.system.independent;

import hu.lanroro.cryptokiwrapper.CryptokiWrapper;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/** Information related to PCSC card reader.
 *
 */
public class ReaderInfo {
        
    private final String readerName;
    /**
     * Null until setATR runs, so a reader with no card, or whose card gave no ATR, can never
     * match.
     */
    private byte[] ATR;
    
    public ReaderInfo(String readerName) {
        this.readerName = readerName;
        this.ATR = null;
    }
    
    /**
     * Stores the caller's array itself rather than a copy.
     */
    public void setATR(byte[] ATR) {
        this.ATR = ATR;
    }
    
    public String getReaderName() {
        return readerName;
    }
    
    /**
     * Returns true on the first list entry that equals the stored ATR byte for byte. Lengths must
     * match too, so an entry sharing only a prefix is no match.
     */
    public boolean isCardTypePresent(byte[][] atrs) {
        // Checked first, so with no ATR the method returns false without logging and without
        // touching atrs.
        if ((ATR == null) || (ATR.length == 0)) {
            return false;
        }
        
        // Check ATR
            for(byte[] atr : atrs) {
                // Every target is logged before any comparing, so the debug log shows the whole
                // list even when the first entry matches. A null atrs throws NullPointerException
                // in this loop.
                CryptokiWrapper.DEBUG("ATR-Target : " + Hex.toHexString(atr));
            }
            CryptokiWrapper.DEBUG("ATR-Present: " + Hex.toHexString(ATR));
        // An empty atrs array falls through to false.
        for(byte[] atr : atrs) {   
            if (Arrays.equals(atr, ATR)) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Named groups of known ATRs, each a byte[][] that can be passed straight to
     * isCardTypePresent. A group matches if any one of its arrays equals the card's ATR.
     */
    public static class CardATR {
        /**
         * Two accepted ATRs; a card matches if it equals either one.
         */
        public static byte[][] Gemalto = new byte[][] {new byte[]  { 
            (byte) 0x3B, (byte) 0x7D, (byte) 0x96, (byte) 0x00, (byte) 0x00,
            (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0, 
            (byte) 0x83, (byte) 0x11, (byte) 0x00, (byte) 0xC8, (byte) 0x83, 
            (byte) 0x00, (byte) 0x90, (byte) 0x00}, new byte[]  { 
              (byte) 0x3B, (byte) 0x7D, (byte) 0x96, (byte) 0x00, (byte) 0x00,
              (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xB0, 
              (byte) 0x83, (byte) 0x02, (byte) 0x01, (byte) 0xF3, (byte) 0x83, 
              (byte) 0x00, (byte) 0x90, (byte) 0x00}};
    
        public static byte[][] Bit4IDTouchAndSign = new byte[][] {new byte[]  { 
            (byte) 0x3B, (byte) 0xFF, (byte) 0x18, (byte) 0x00, (byte) 0xFF, 
            (byte) 0x81, (byte) 0x31, (byte) 0xFE, (byte) 0x55, (byte) 0x00, 
            (byte) 0x6B, (byte) 0x02, (byte) 0x09, (byte) 0x03, (byte) 0x03, 
            (byte) 0x01, (byte) 0x11, (byte) 0x01, (byte) 0x43, (byte) 0x4E, 
            (byte) 0x53, (byte) 0x11, (byte) 0x31, (byte) 0x80, (byte) 0x8C}};
    
        /**
         * Four accepted ATRs of differing lengths; since matching is exact, each length has to be
         * listed separately.
         */
        public static byte[][] Oberthur = new byte[][] {new byte[]  { 
            (byte) 0x3B, (byte) 0x7B, (byte) 0x18, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x31, (byte) 0xC0, (byte) 0x64, (byte) 0x77, 
            (byte) 0xE9, (byte) 0x10, (byte) 0x00, (byte) 0x01, (byte) 0x90, 
            (byte) 0x00},new byte[]  { 
            (byte) 0x3B, (byte) 0x7B, (byte) 0x18, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x31, (byte) 0xC0, (byte) 0x64, (byte) 0x77, 
            (byte) 0xE9, (byte) 0x10, (byte) 0x00, (byte) 0x0F, (byte) 0x90, 
            (byte) 0x00},new byte[]  { 
            (byte) 0x3B, (byte) 0xDD, (byte) 0x18, (byte) 0x00, (byte) 0x81,
            (byte) 0x31, (byte) 0xFE, (byte) 0x45, (byte) 0x80, (byte) 0xF9, 
            (byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x77, 
            (byte) 0x01, (byte) 0x08, (byte) 0x00, (byte) 0x07, (byte) 0x90, 
            (byte) 0x00, (byte) 0xFE},new byte[]  { 
            (byte) 0x3B, (byte) 0xFB, (byte) 0x96, (byte) 0x00, (byte) 0x00,
            (byte) 0x81, (byte) 0x31, (byte) 0xFE, (byte) 0x45, (byte) 0x00, 
            (byte) 0x31, (byte) 0xC0, (byte) 0x64, (byte) 0x77, (byte) 0xE9, 
            (byte) 0x10, (byte) 0x00, (byte) 0x01, (byte) 0x90, (byte) 0x00, 
            (byte) 0xEC}};
    
        public static byte[][] HunTrust = new byte[][] {new byte[]  { 
            (byte) 0x3B, (byte) 0xB7, (byte) 0x94, (byte) 0x00, (byte) 0x81,
            (byte) 0x31, (byte) 0xFE, (byte) 0x65, (byte) 0x53, (byte) 0x50, 
            (byte) 0x4B, (byte) 0x32, (byte) 0x33, (byte) 0x90, (byte) 0x00, 
            (byte) 0xD1}};
    }
}
