package hu.lanroro.wincryptwrapper;

/**
 * 
 * 
 * Provider Types
 */
public class ProvType {
	 /**
     * RSA Full Provider
     *
     * This crypto provider type supports both digital signatures and encryption.
     * 
     * RSA Full Provider supports the MD5, SHA, MAC, RSASIGN and RSA key exchange algorithms
     */
	public static long PROV_RSA_FULL = 1;
	
	/**
     * RSA Signature Provider
     * 
     * This crypto provider type is suitable for creating digital signatures.
     * 
     * RSA Signature Provider supports the MD5, SHA and MAC algorithms.
     */
	public static long PROV_RSA_SIG = 2;
	/**
     * DSS and Diffie-Hellman Provider
     *
     * This provider type is suitable for creating digital signatures and key exchange operations.
     * 
     * DSS and DH Provider supports the MD5, SHA, MAC and DH key exchange algorithms.
     */
    
	public static long PROV_DSS = 3;
	/**
     * Fortezza Provider
     * 
     * This crypto provider type supports the Capstone or Fortezza security device.
     * 
     * MU is the default method for Fortezza providers.
     */
	public static long PROV_FORTEZZA = 4;
	/**
     * Microsoft Exchange Provider
     * 
     * This provider supports the Microsoft Exchange and Internet Explorer 3.0 and 4.0 software products.
     * 
     * MS Exchange supports the RC2, RC4, MD2, MD5, RSASIGN and RSA key exchange algorithms. For backward-compatibility,
     * MS Exchange also supports the DES and DES X Cipher Block Chaining (CBC) and Message Authentication Code (MAC) algorithms.
     */
	public static long PROV_MS_EXCHANGE = 5;
	
	/**
     * Microsoft Server Gated Cryptography (SGC) Provider
     *
     * This provider supports Small Business Server applications.
     * 
     * SSL Provider CSP supports the MD5, SHA, SSL2MD5, SSL3SHAMD5, MAC, SSL2MAC, SSL3MAC, SSL3, TLS1, RSAENC,
     * RSA_SIGN and RSA key exchange algorithms. It also supports the RSA, DSS and SHA signature, as well as DH key exchange
     * public key algorithms.
     * 
     */
	public static long PROV_SSL = 6;
	
	
	/**
     * Secure Channel Provider
     *
     * This crypto provider type supports the SSL and TLS protocols.
     * 
     * The RSA Schannel CSP provider supports RSA and RC2/RC4 algorithms.
     */
	public static long PROV_RSA_SCHANNEL = 12;
	/**
     * Diffie-Hellman Schannel Provider 
     *
     * This provider type supports Diffie-Hellman and SSL connections.
     */
	public static long PROV_DSS_DH = 13;
	/**
     * Elliptic Curve Digital Signature Algorithm Secure Channel Provider 
     *
     * The EC DSS Schannel CSP provider supports Diffie-Hellman, ECDH, and SSL protocols, as well as ECDSA signatures
     * and signature verification.
     */
	public static long PROV_EC_ECDSA_SIG = 14;
	/**
     * Elliptic Curve Diffie-Hellman Schannel Provider 
     *
     * The EC Schannel CSP provider supports Diffie-Hellman, ECDH, and SSL protocols, as well as ECNRA signatures
     * and signature verification.
     */
	public static long PROV_EC_ECNRA_SIG = 15;
	
	/**
     * Elliptic Curve Digital Signature Algorithm Full Provider
     *
     * The EC DSS Schannel CSP provider supports Diffie-Hellman, ECDH, and SSL protocols, as well as ECDSA signatures
     * and signature verification.
     */
	public static long PROV_EC_ECDSA_FULL = 16;
	/**
     * Elliptic Curve Diffie-Hellman Full Provider
     *
     * The EC Schannel CSP provider supports Diffie-Hellman, ECDH, and SSL protocols, as well as ECNRA signatures
     * and signature verification.
     */
	public static long PROV_EC_ECNRA_FULL = 17;
	/**
     * Diffie-Hellman Schannel Provider 
     *
     * This provider type supports Diffie-Hellman and SSL connections.
     */
	public static long PROV_DH_SCHANNEL = 18;
	/**
     * Spyrus LYNKS Provider
     */
	public static long PROV_SPYRUS_LYNKS = 20;
	/**
     * RNG Provider
     *
     * Provider for random number generation.
     */
	public static long PROV_RNG = 21;
	/**
     * Intel PKC Security System Provider 
     */
	public static long PROV_INTEL_SEC = 22;
	/**
     * Substitutes One-Way Function Provider 
     */
	public static long PROV_REPLACE_OWF = 23;
	/**
     * RSA AES Provider 
     */
	public static long PROV_RSA_AES = 24;
	
}
