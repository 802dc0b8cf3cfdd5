package hu.lanroro.wincryptwrapper;

/**
 * 
 * Cryptographic service provider
 * 
 */

public class Provider {
	
	private void DEBUG(String sMessage) {
		WinCryptWrapper.DEBUG(sMessage);
	}
	
	/**
	 * This parameter is not used any longer. This flag is set by using the CryptVerifyContext function;
	 * its use in other calls is not supported. This must be the only flag set.
	 */
	public static long CRYPT_ACQUIRE_ZERO_FLAG = 0;
	/**
	 * The caller prefers that the CSP store handle data in the cache.
	 * This flag enables an application to take the same handle acquired in one thread of the application
	 * and use it in another; for example, when a thread goes out of scope and the handle is not freed,
	 * other threads in the process can still use the cached handle.
	 * If this flag is not set, a calculation about performance loss and memory increase might be made for certain CSPs,
	 * and caching might not be done. If the flag is set, caching will always be done.  This flag must be set when the 
	 * CRYPT_MACHINE_KEYSET flag is also set in order to obtain the container for the local computer in a Local System service context.
	 * For more information related to the use of this flag,
	 * see Spoofing Vulnerability of Cryptographic Functions Used by IIS.
	 * If a CSP cannot import certificates into memory, then this flag must not be set when the CRYPT_MACHINE_KEYSET flag is set.
	 */
	public static long CRYPT_ACQUIRE_CACHE_FLAG = 1;
	/**
	 * Do not query the user using a user interface. The CSP uses the dwFlags field of the CRYPTOAPI_BLOB structure
	 * to retrieve the CRYPTPROTECT_PROMPTSTRUCT structure that defines the prompting requirements.
	 * For more information related to the use of this flag,
	 * see Spoofing Vulnerability of Cryptographic Functions Used by IIS.
	 */
	public static long CRYPT_ACQUIRE_USE_PROV_INFO_FLAG = 2;
	/**
	 * This flag should only be used if the hProv is NULL; it should not be used if hProv is not NULL.
	 * The CSP checks the certificate passed in through CRYPT_KEY_PROV_INFO that
	 * the application supplied (using either CertSetCertificateContextProperty or CertCreateCertificateContext)
	 * against the key container. This extra check will have an associated performance loss. For more information related to the use of this flag,
	 * see Spoofing Vulnerability of Cryptographic Functions Used by IIS.
	 */
	public static long CRYPT_ACQUIRE_COMPARE_KEY_FLAG = 4;
	/**
	 * These are CryptoAPI bit flags passed unchanged as dwFlags, so they can be combined, e.g.
	 * CRYPT_MACHINE_KEYSET | CRYPT_ACQUIRE_SILENT_FLAG = 96.
	 */
	public static long CRYPT_NEWKEYSET = 8;
	/**
	 * The keys are stored in a local computer store instead of a current user store.
	 * This flag is used by the Local System account to create keys associated with the local computer.
	 */
	public static long CRYPT_MACHINE_KEYSET = 32;
	public static long CRYPT_ACQUIRE_SILENT_FLAG = 64;
	
	
	private native long CryptAcquireContext(
			String pszContainer, 
			String pszProvider, 
			long dwProvType, 
			long dwFlags);
	

	
	private native boolean CryptReleaseContext(
			long hProv, 
			long dwFlags);
	
	private native long CryptAcquireCertificatePrivateKey(
			long pCert, 
			long dwFlags, 
			long[] pdwKeySpec, 
			boolean[] pfCallerFreeProv);
	
	/**
	 * Zero means no context is held; acquire sets it and release resets it to zero after success.
	 */
	private long	m_hCryptProv;	
	private boolean m_bDebug;
	private long	m_dwKeySpec;
	/**
	 * Not set in the constructor, so it reads false until an acquire succeeds.
	 */
	private boolean m_fCallerFreeProv;
	
	public Provider()
	{
		m_hCryptProv 		= 0;
		m_dwKeySpec	 		= 0;
		// A snapshot of the global switch at construction; later debugOn or debugOff calls do not
		// change it.
		m_bDebug	 		= WinCryptWrapper.m_bDebug;
	}
		
	
	/**
	 * The private key belonging to certificate.
	 * @param pCert Certificate
	 * @throws WinCryptWrapperException
	 */
	public void acquire(CertificateContext pCert) throws WinCryptWrapperException
	{
		// First asks for the certificate's own private key with key comparison. On any failure it
		// reopens the certificate's container by name in the machine keyset. That context comes
		// from CryptAcquireContext, so the key spec is taken from the certificate and the handle
		// is marked for the caller to free. If the fallback also fails, its exception propagates.
		try
		{
			acquire(pCert, Provider.CRYPT_ACQUIRE_COMPARE_KEY_FLAG);
		}
		catch (WinCryptWrapperException e) 
		{
			DEBUG("Falling back to acquire 2: " + e.getMessage());
			acquire(pCert.getContainerName(), pCert.getProvName(), pCert.getProvType(), Provider.CRYPT_MACHINE_KEYSET);
			m_dwKeySpec = pCert.getKeySpec();
			m_fCallerFreeProv = true;
		}
		DEBUG("Acquiring provider done");
		DEBUG("Provider keySpec: " + m_dwKeySpec);
	}
	
	/**
	 * Acquire the crypto provider context of a specific provider, 
	 * container of the key pair.
	 * If you get error 1018, you might have attempt to acquire MACHINE keyset
	 * of a key pair stored in USER keyset.
	 * @param szContainer Container name
	 * @param szProvider Provider name
	 * @param dwProvType Provider type
	 * @throws WinCryptWrapperException
	 */
	private void acquire(String szContainer, String szProvider, long dwProvType, long dwFlags) throws WinCryptWrapperException
	{
		DEBUG("Entering: Acquire 2");
		// A zero handle is the native failure signal; the field then holds zero.
		m_hCryptProv = CryptAcquireContext(szContainer, szProvider, dwProvType, dwFlags);
		if (m_hCryptProv == 0)
		{
			DEBUG("Failed to acquire context!");
			throw new WinCryptWrapperException("Failed to acquire context!");
		}
	}
	
	/**
	 * The private key belonging to certificate pCert.
	 * If you get error 0x80092010 (CRYPT_E_NOT_FOUND), most probably
	 * you are acquiring private key of MACHINE keyset and the staff
	 * is not marked exportable.
	 * If you get error 1018 and are running IIS in APPPOOL process,
	 * you might need to turn on LOCAL SYSTEM logon in Advanced Settings of the Application pool.
	 * @param pCert Certificate
	 * @param dwFlags For flags please refer to Provider class
	 * @throws WinCryptWrapperException
	 */
	private void acquire(CertificateContext pCert, long dwFlags) throws WinCryptWrapperException
	{
		DEBUG("Entering: Acquire 1");
		// These one-element arrays are handed to the native call, which writes into them, and then
		// copied into the key spec and caller-free fields.
		long[] pdwKeySpec  		= {0L};
		boolean[] pfCallerFreeProv	= {true};
		
		m_hCryptProv = CryptAcquireCertificatePrivateKey(pCert.getPointer(), dwFlags, pdwKeySpec, pfCallerFreeProv);
		if (m_hCryptProv == 0)
		{
			DEBUG("Failed to acquire certificate private key!");
			throw new WinCryptWrapperException("Failed to acquire certificate private key!");
		}
		m_dwKeySpec = pdwKeySpec[0];
		m_fCallerFreeProv = pfCallerFreeProv[0];
	}
	
	/**
	 * Releases the CSP Context.
	 * @param dwFlags Reserved for future use and must be zero.
	 * @throws WinCryptWrapperException 
	 */
	public void release(long dwFlags) throws WinCryptWrapperException
	{
		// On failure the handle is kept, so release can be called again; it is cleared only after
		// success.
		if (!CryptReleaseContext(m_hCryptProv, dwFlags))
		{
			DEBUG("Failed to release context!");
			throw new WinCryptWrapperException("Failed to release context!");
		}
		m_hCryptProv = 0;
	}
	
	/**
	 * 
	 * @return Provider handle
	 */
	public long getHandle()
	{
		// The getters log through the debug callback, so the message string is built on every
		// call, even with debugging off.
		DEBUG("Provider handle: "+ m_hCryptProv);
		return m_hCryptProv;
	}
	/**
	 * 
	 * @return KeySpec value
	 */
	public long getKeySpec()
	{
		DEBUG("Keyspec value: "+ m_dwKeySpec);
		return m_dwKeySpec;
	}
	
	/**
	 * 
	 * @return CallerFreeProv value
	 */
	public boolean getCallerFreeProv()
	{
		DEBUG("CallerFreeProv value: "+ m_fCallerFreeProv);
		return m_fCallerFreeProv;
	}
}
