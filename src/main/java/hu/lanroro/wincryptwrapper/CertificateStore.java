/*
 * Holds one native certificate store handle, where 0 means none is open. Each open variant sets
 * the handle and throws if the native call returns 0, and close resets it to 0 after a successful
 * close. Lookups return CertificateContext objects that wrap native pointers, or null when the
 * native side returns 0 or null. Open must come before adding, finding, selecting or listing,
 * since all of these pass the current handle.
 */
package hu.lanroro.wincryptwrapper;

public class CertificateStore
{
    /**
     * Each open call overwrites this handle. close resets it only on success.
     */
    private long m_hCertStore = 0;

    /**
     * Disposition codes for addCertificate, passed unchanged to the native add call.
     */
    public static long CERT_STORE_ADD_NEW = 1;
    public static long CERT_STORE_ADD_USE_EXISTING = 2;
    public static long CERT_STORE_ADD_REPLACE_EXISTING = 3;
    public static long CERT_STORE_ADD_ALWAYS = 4;
    public static long CERT_STORE_ADD_REPLACE_EXISTING_INHERIT_PROPERTIES = 5;

        /**
         * Dialog style passed to the native selection call, chosen from the OS name in
         * selectCertificateFromStore.
         */
        private static int DLG_TYPE_WIN1 = 1;
        private static int DLG_TYPE_WIN2 = 2;

    private void DEBUG(String sMessage){WinCryptWrapper.DEBUG(sMessage);}

    /***** Interface to native functions *****/
    private native long CertOpenSystemStore(long hProv, String sSubsystemProtocol);
    private native long CertOpenStore(String sStoreProvider, long lEncodingType, long hCryptProv, long lFlags, byte pvPara[]);
    private native boolean CertCloseStore(long hCertStore, long lFlags);
    private native boolean CertAddCertificateContextToStore(long hCertStore, long pCertContext, long lAddDisposition);
    private native long FindCertificateInStore(long hCertStore, byte inCert[]);
        private native long SelectCertificateFromStore(long hCertStore, String sTitle, boolean signingCerts, boolean authCerts, boolean encCerts, boolean others, boolean qualifiedOnly, int iDlgType);
        private native long[] GetCertificatesFromStore(long hCertStore);
    /***** Interface to native functions *****/

    public CertificateStore()
    {
    }

    public void open(String sSubsystemProtocol) throws WinCryptWrapperException
    {
        // Passes 0 as the provider handle together with the caller's subsystem name.
        m_hCertStore = CertOpenSystemStore(0, sSubsystemProtocol);
        if(m_hCertStore == 0)
        {
            DEBUG("Failed to open system certificate store!");
            throw new WinCryptWrapperException("Failed to open system certificate store!");
        }
    }

    /**
     * openFile, openMemory and openSystem differ only in the provider name string. Each passes
     * zero encoding type, provider and flags and a null parameter array.
     */
    public void openFile() throws WinCryptWrapperException
    {
        m_hCertStore = CertOpenStore("File", 0, 0, 0, null);
        if(m_hCertStore == 0)
        {
            DEBUG("Failed to open certificate store!");
            throw new WinCryptWrapperException("Failed to open certificate store!");
        }
    }

    public void openMemory() throws WinCryptWrapperException
    {
        m_hCertStore = CertOpenStore("Memory", 0, 0, 0, null);
        if(m_hCertStore == 0)
        {
            DEBUG("Failed to open certificate store!");
            throw new WinCryptWrapperException("Failed to open certificate store!");
        }
    }

    public void openSystem() throws WinCryptWrapperException
    {
        m_hCertStore = CertOpenStore("System", 0, 0, 0, null);
        if(m_hCertStore == 0)
        {
            DEBUG("Failed to open certificate store!");
            throw new WinCryptWrapperException("Failed to open certificate store!");
        }
    }

    /**
     * The flags go straight to the native close. On failure the handle stays in place and the
     * exception is thrown.
     */
    public void close(long lFlags) throws WinCryptWrapperException
    {
        if(!CertCloseStore(m_hCertStore, lFlags))
        {
            DEBUG("Failed to close certificate store!");
            throw new WinCryptWrapperException("Failed to close certificate store!");
        }
        m_hCertStore = 0;
    }

    public void addCertificate(CertificateContext certificate, long lAddDisposition) throws WinCryptWrapperException
    {
        // Takes the raw pointer from the given context, so that context must already hold a live
        // pointer.
        if(!CertAddCertificateContextToStore(m_hCertStore, certificate.getPointer(), lAddDisposition))
        {
            DEBUG("Failed to add certificate context to store!");
            throw new WinCryptWrapperException("Failed to add certificate context to store!");
        }
    }

    public long getHandle()
    {
        DEBUG("Certificate store handle: " + m_hCertStore);
        return m_hCertStore;
    }

    /**
     * Returns null when the native search gives 0. Otherwise it returns a new wrapper around the
     * found pointer.
     */
    public CertificateContext findCertificateInStore(byte[] inCert)
    {
        CertificateContext certificate = null;
        long pCertContext = FindCertificateInStore(m_hCertStore, inCert);
        if(pCertContext != 0)
        {
            certificate = new CertificateContext(pCertContext);
        }
        return certificate;
    }

    /**
     * Asks native code to present a selection dialog with the given title and certificate filters.
     * Returns null when the native call returns 0.
     */
    public CertificateContext selectCertificateFromStore(String sTitle,
                                                         boolean signingCerts,
                                                         boolean authCerts,
                                                         boolean encCerts,
                                                         boolean others,
                                                         boolean qualifiedOnly)
    {
                CertificateContext certificate = null;

                int iDlgType = 0;

         	// Only an exact os.name of "Windows 2000" gives type 1. Any other name, such as
         	// "Windows 10", gives type 2.
         	if(System.getProperty("os.name").equals("Windows 2000"))
		{
	            iDlgType = DLG_TYPE_WIN1;
                }
	        else
                {
        	    iDlgType = DLG_TYPE_WIN2;
        	}

        	long pCertContext = SelectCertificateFromStore(m_hCertStore,
                                                    	   sTitle,
                                                       	       signingCerts,
                                                           authCerts,
                                                           encCerts,
                                                           others,
                                                           qualifiedOnly,
                                                           iDlgType);

        	if(pCertContext != 0)
        	{
            	    certificate = new CertificateContext(pCertContext);
        	}
        	return certificate;
    }

    /**
     * Returns null when native code returns null. Otherwise it builds one wrapper per pointer in
     * the same order, and an empty native array yields an empty Java array.
     */
    public CertificateContext[] getCertificatesFromStore()
    {
        CertificateContext[] certContextList = null;
        long[] pCertContextList = GetCertificatesFromStore(m_hCertStore);
        if(pCertContextList != null)
        {
            certContextList = new CertificateContext[pCertContextList.length];
            for(int i = 0; i < pCertContextList.length; i++)
            {
                certContextList[i] = new CertificateContext(pCertContextList[i]);
            }
        }
        return certContextList;
    }
}
