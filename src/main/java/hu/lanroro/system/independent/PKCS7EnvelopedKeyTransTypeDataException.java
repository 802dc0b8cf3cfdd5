/*
 * Checked exception for failures with enveloped key-transport CMS data; the cause-only constructor
 * fixes the message to "Failed to decipher".
 */
package hu.lanroro.system.independent;

/**
 * Exception related to EnvelopedKeyTransType CMS data.
 */
public class PKCS7EnvelopedKeyTransTypeDataException extends Exception {

    public PKCS7EnvelopedKeyTransTypeDataException(Throwable hintException) {
        super("Failed to decipher",hintException);
    }
    
    public PKCS7EnvelopedKeyTransTypeDataException(String msg) {
        super(msg);
    }

    public PKCS7EnvelopedKeyTransTypeDataException(String string, Throwable thrwbl) {
        super(string,thrwbl);
    }
}
