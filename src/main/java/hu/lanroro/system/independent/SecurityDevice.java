package hu.lanroro.system.independent;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Abstract base class for different SecurityDevesice classes.
 */
public abstract class SecurityDevice {
    /**
     * The constructor always overwrites this default, even with null.
     */
    protected String name = "DefaultSecurityDeviceName";      

    /**
     * Don't allow creating instances directly but from derived class.
     * @param name Provides name for the security device.
     */
    protected SecurityDevice(String name) {
        MicrosecSigner.getLogger().entering("SecurityDevice","constructor");        
        this.name = name;
        MicrosecSigner.getLogger().exiting("SecurityDevice","constructor");
    }
    
    /**
     * Basic getter for the name.
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /** Uninitialize.
     */
    public abstract void uninitialize();
    
    /**
     * Get the certificates.
     * @return certificate map
     */    
    public abstract HashMap<String,X509Certificate> getCertificates();
    
    /** Determine if the selected certificate is in possesion of this Security Device.
     * @param cert certificate being queried.
     * @return true if it is.
     */    
    public abstract boolean containsCertificate(X509Certificate cert);    
    
    /**
     * Sign hash.
     * @param cert Certificate relevant for signing.
     * @param hash Hash to be signed.
     * @return Signature octets.
     */
    public abstract byte[] signHash(X509Certificate cert, byte[] hash);
    
    /**
     * Sign hashes.
     * @param cert Certificate relevant for signing.
     * @param hashes Vector of hashes to be signed.
     * @return OCTET-STRING signatures matching the hash request items.
     */    
    public abstract ArrayList<byte[]> signHashes(X509Certificate cert, ArrayList<byte[]> hashes);
    
    /**
     * Determine if algorithm is supported by security device/token for signing.
     * @param cert Certificate relevant for signing.
     * @param hashAlgOID OID identifying the hashing algorithm to be used for signing.
     * @return true if supported.
     */    
    public abstract boolean isHashAlgorithmSupported(X509Certificate cert, long hashAlgOID);
    
    /**
     * For each key its double encrypted form should be decoded with a single (asymetric) decryption and the result returned.
     * @param cert Certificate relevant for decryption.     
     * @param vToBeDecryptedKeys a vector of keys the decryption of which is requested
     * @return the result of the decryption of those keys
     */
    public abstract ArrayList<byte[]> decryptKeys(X509Certificate cert, ArrayList<byte[]> vToBeDecryptedKeys);
    
    /**
     * Add hard-coded ID for SHA1 or SHA256 to the front of the passed byte array.
     * @param baHash Hash whose ID needs to be added.
     * @return baHash extended with ID of algorithm.
     */
    public static byte[] addAlgIDPrefix(byte[] baHash) {
        MicrosecSigner.getLogger().entering("SecurityDevice","addAlgIDPrefix");
        
        MicrosecSigner.getLogger().log(Level.INFO,"SmartCard-.addAlgIDPrefix");
        
        // The empty default means a hash of any other length is returned copied, with no prefix.
        byte[] shaID = new byte[0];
        
        // Only the length selects the prefix: 20 bytes is the SHA-1 digest size and 32 is the
        // SHA-256 digest size.
        if (baHash.length == 20)
            shaID = MicrosecSigner.sha1ID;
        else if (baHash.length == 32) 
            shaID = MicrosecSigner.sha256ID;

        // The result is the prefix followed by the hash. For example, a prefix of p bytes and a
        // 32-byte hash give p+32 bytes.
        byte[] baHashWithAlgID = new byte[shaID.length + baHash.length];
        
        // The prefix is copied first, and the hash is copied after it at offset shaID.length.
        for(int x = 0 ; x < shaID.length ; x++)
            baHashWithAlgID[x] = shaID[x];
        
        for(int y = 0 ; y < baHash.length ; y++)
            baHashWithAlgID[shaID.length+y] = baHash[y];
        
        MicrosecSigner.getLogger().exiting("SecurityDevice","addAlgIDPrefix");
        return baHashWithAlgID;
    }
    
    /** Decrypt PKCS#7 with security device
     * 
     * @param baToBeDecrypted PKCS#7
     * @return decrypted result
     * @throws CertificateEncodingException
     * @throws PKCS7EnvelopedKeyTransTypeDataException 
     */
    public abstract byte[] decryptPKCS7(byte[] baToBeDecrypted) throws CertificateEncodingException, PKCS7EnvelopedKeyTransTypeDataException;
}
