/*
 * Wraps one native certificate context, held as a long pointer where 0 means none. create builds
 * the context from encoded bytes, free releases it, and the other methods pass the pointer to
 * native code for names, properties, validity strings and DER bytes. Key provider details are
 * fetched at most once per successful call and cached in m_KeyProvInfo, which is shared by four
 * getters. A failed fetch leaves the cache null, so the next getter call tries again.
 */
package hu.lanroro.wincryptwrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateContext
{
    /**
     * Native pointer passed to every native method here. It is 0 before create succeeds and after
     * free succeeds.
     */
    private long m_pCertContext;
    /**
     * Lazily filled cache of key provider details. It is null until a fetch succeeds.
     */
    private KeyProvInfo m_KeyProvInfo;

    private void DEBUG(String sMessage){WinCryptWrapper.DEBUG(sMessage);}

    /**
     * Holder that CertGetCertificateContextProperty1 fills in place with container name, provider
     * name, key spec and provider type.
     */
    private static class KeyProvInfo
    {
        public String m_ContainerName;
        public String m_ProvName;
        public long m_KeySpec;
        public long m_ProvType;

        public KeyProvInfo()
        {
            m_ContainerName = null;
            m_ProvName = null;
            m_KeySpec = 0;
            m_ProvType = 0;
        }
    }

        /**
         * Returns the cached provider type, fetching the details on first use. Throws when the
         * native fetch reports failure.
         */
        public long getProvType() throws WinCryptWrapperException
        {
                if(m_KeyProvInfo == null)
                {
                        m_KeyProvInfo = new KeyProvInfo();
                        if(!CertGetCertificateContextProperty1(m_pCertContext, m_KeyProvInfo))
                        {
                                DEBUG("Failed to get certificate context property!");
                                // The object is dropped so that a failed fetch is not cached and a
                                // later call retries.
                                m_KeyProvInfo = null;
                        }
                }
                if(m_KeyProvInfo == null)
                {
                        throw new WinCryptWrapperException("Failed to get certificate context property!");
                }
                return m_KeyProvInfo.m_ProvType;
        }

    /***** Interface to native functions *****/
    private native boolean CertFreeCertificateContext(long pCertContext);
    private native long CertCreateCertificateContext(byte[] inCert);
    private native boolean CertGetCertificateContextProperty1(long pCertContext, KeyProvInfo keyProvInfo);
    private native String CertGetCertificateContextProperty2(long pCertContext, long propId);
    private native byte[] getCertificateInDER(long pCertContext);
    private native String CertGetNameString(long pCertContext, long nameType, long nameFlags, long typePara);
    private native static String GetNotBefore(long pCertContext);
    private native static String GetNotAfter(long pCertContext);
    /***** Interface to native functions *****/

    private static long CERT_FRIENDLY_NAME_PROP_ID = 11;
    private static long CERT_DESCRIPTION_PROP_ID   = 13;
    private static long CERT_SOURCE_LOCATION_PROP_ID= 72;

    /**
     * Display-name type passed to CertGetNameString. The two flags below choose the subject (0) or
     * the issuer (1).
     */
    private static long CERT_NAME_SIMPLE_DISPLAY_TYPE= 4;
    private static long CERT_NAME_SUBJECT_FLAG=0;
    private static long CERT_NAME_ISSUER_FLAG= 1;

    public CertificateContext()
    {
        m_pCertContext = 0;
        m_KeyProvInfo = null;
    }

    /**
     * Wraps a pointer obtained elsewhere, for example from a store search. m_KeyProvInfo keeps its
     * default of null, so the first getter fetches it.
     */
    public CertificateContext(long pCertContext)
    {
        m_pCertContext = pCertContext;
    }

    public void create(byte[] inCert) throws WinCryptWrapperException
    {
        // A return of 0 means the native side built nothing. The field then stays 0 and the
        // exception is raised.
        m_pCertContext = CertCreateCertificateContext(inCert);
        if(m_pCertContext == 0)
        {
            DEBUG("Failed to create certificate context!");
            throw new WinCryptWrapperException("Failed to create certificate context!");
        }
    }

    public void free() throws WinCryptWrapperException
    {
        // The pointer is reset to 0 only when the native free succeeds. On failure it keeps its
        // old value.
        if(!CertFreeCertificateContext(m_pCertContext))
        {
            DEBUG("Failed to free certificate context!");
            throw new WinCryptWrapperException("Failed to free certificate context!");
        }
        m_pCertContext = 0;
    }

    /**
     * Raw pointer handed to other native calls, for example by CertificateStore.addCertificate.
     * Each call also writes a debug line.
     */
    public long getPointer()
    {
        DEBUG("Certificate context pointer: " + m_pCertContext);
        return m_pCertContext;
    }

        /**
         * Parses the DER bytes returned by native code into a JDK X509Certificate. It returns null
         * when parsing throws CertificateException, but a failure to close the stream is only
         * logged and the parsed certificate is still returned.
         */
        public X509Certificate getX509Certificate()
    {
        X509Certificate x509Certificate = null;
        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(getCertificateInDER(m_pCertContext));
            x509Certificate = (X509Certificate) certificateFactory.generateCertificate(bais);
            try
            {
                bais.close();
            }
            catch (IOException e)
            {
                DEBUG(WinCryptWrapper.getStackTrace(e));
            }
        }
        catch (CertificateException e)
        {
            DEBUG(WinCryptWrapper.getStackTrace(e));
        }
        return x509Certificate;
    }

    /**
     * getContainerName, getProvName and getKeySpec follow the same lazy fetch-and-cache pattern as
     * getProvType and share the one cached object.
     */
    public String getContainerName() throws WinCryptWrapperException
    {
        if(m_KeyProvInfo == null)
        {
            m_KeyProvInfo = new KeyProvInfo();
            if(!CertGetCertificateContextProperty1(m_pCertContext, m_KeyProvInfo))
            {
                DEBUG("Failed to get certificate context property!");
                m_KeyProvInfo = null;
            }
        }
        if(m_KeyProvInfo == null)
        {
            throw new WinCryptWrapperException("Failed to get certificate context property!");
        }
        return m_KeyProvInfo.m_ContainerName;
    }

    public String getProvName() throws WinCryptWrapperException
    {
        if(m_KeyProvInfo == null)
        {
            m_KeyProvInfo = new KeyProvInfo();
            if(!CertGetCertificateContextProperty1(m_pCertContext, m_KeyProvInfo))
            {
                DEBUG("Failed to get certificate context property!");
                m_KeyProvInfo = null;
            }
        }
        if(m_KeyProvInfo == null)
        {
            throw new WinCryptWrapperException("Failed to get certificate context property!");
        }
        return m_KeyProvInfo.m_ProvName;
    }

    public long getKeySpec() throws WinCryptWrapperException
    {
        if(m_KeyProvInfo == null)
        {
            m_KeyProvInfo = new KeyProvInfo();
            if(!CertGetCertificateContextProperty1(m_pCertContext, m_KeyProvInfo))
            {
                DEBUG("Failed to get certificate context property!");
                m_KeyProvInfo = null;
            }
        }
        if(m_KeyProvInfo == null)
        {
            throw new WinCryptWrapperException("Failed to get certificate context property!");
        }
        return m_KeyProvInfo.m_KeySpec;
    }

    /**
     * Subject display name, passing 0 as the last argument. getIssuedBy differs only in the issuer
     * flag.
     */
    public String getIssuedTo()
    {
        return CertGetNameString(m_pCertContext, CERT_NAME_SIMPLE_DISPLAY_TYPE,
                                 CERT_NAME_SUBJECT_FLAG, 0);
    }

    public String getIssuedBy()
    {
        return CertGetNameString(m_pCertContext, CERT_NAME_SIMPLE_DISPLAY_TYPE,
                                 CERT_NAME_ISSUER_FLAG, 0);
    }

    /**
     * getFriendlyName, getDescription and getSourceLocation each read one property ID from the
     * certificate's context through the same native call.
     */
    public String getFriendlyName()
    {
        return CertGetCertificateContextProperty2(m_pCertContext,
                                                  CERT_FRIENDLY_NAME_PROP_ID);
    }

    public String getDescription()
    {
        return CertGetCertificateContextProperty2(m_pCertContext,
                                                  CERT_DESCRIPTION_PROP_ID);
    }

    public String getSourceLocation()
    {
        return CertGetCertificateContextProperty2(m_pCertContext,
                                                  CERT_SOURCE_LOCATION_PROP_ID);
    }

    /**
     * Validity bounds come back as strings already formatted by native code. These instance
     * methods forward to static natives of the same name, which take the pointer as their
     * argument.
     */
    public String GetNotBefore()
    {
        return GetNotBefore(m_pCertContext);
    }

    public String GetNotAfter()
    {
        return GetNotAfter(m_pCertContext);
    }
}
