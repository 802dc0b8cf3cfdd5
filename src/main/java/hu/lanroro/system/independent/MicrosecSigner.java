/*
 * Gives an applet-facing API for choosing certificates, signing hashes and decrypting keys or
 * PKCS7 data, using the security devices that the SysModule singleton supplies. Inputs arrive as
 * base64 or PEM text. They are unwrapped and decoded to bytes, and findDeviceForCert picks the
 * first device holding the given certificate. The device's byte result is base64-encoded and
 * wrapped back into 76-character lines. The logger, the optional logging interface and the
 * resource bundle are static and set by the constructor, so the constructor must run before any
 * method that logs, and showError relies on that state. Failures are reported through showError
 * and a null or false return rather than by throwing, and uninitialize hands the system module
 * back once the caller is done.
 */
package hu.lanroro.system.independent;

import hu.lanroro.applet.ui.CertSelector;
import hu.lanroro.cryptokiwrapper.CryptokiWrapper;
import hu.lanroro.system.windows.WinCertStore;
import hu.lanroro.wincryptwrapper.DebugCallback;
import hu.lanroro.wincryptwrapper.WinCryptWrapper;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One debugCallback method satisfies both wrapper libraries' DebugCallback interfaces, so the
 * constructor can register this single instance with each of them.
 */
public class MicrosecSigner implements DebugCallback, hu.lanroro.cryptokiwrapper.DebugCallback
{

    public final static byte[] sha1ID =
    {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
        0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };
    public final static byte[] sha256ID =
    {
        0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
        0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
        0x00, 0x04, 0x20
    };
    public final static byte[] noalgID =
    {
    };
    /**
     * Public static slot for a module name or path; no method in this class reads or writes it.
     */
    public static String m_sHunTrustPKCS11Module;
    /**
     * Bundle holding the localized error texts shown through showError, looked up by keys such as
     * no_certificates_found, sign_failed, decryption_failed and cert_conversion_failed.
     */
    public static ResourceBundle rbLangResource;
    public static Applet currentApplet;
    /**
     * Static and shared by all instances; the most recent constructor call decides which logger
     * every instance and the static helpers write to.
     */
    private static Logger mscLogger;
    /**
     * When non-null, showError forwards messages to this interface instead of only logging them;
     * null means errors go to the log alone.
     */
    public static MscLoggingInterFace mscLoggerIF;
    private SysModule sysModule;
    /**
     * Mechanism codes in PKCS#11 naming; isHashAlgorithmSupported passes its lHashAlgorithm
     * argument to the device unchanged, so values like these are what a caller would supply.
     */
    public final static long CKM_SHA1_RSA_PKCS = 0x00000006;
    public final static long CKM_SHA256_RSA_PKCS = 0x00000040;

    public MicrosecSigner(ResourceBundle rbLang, Applet applet, MscLoggingInterFace msclogger)
    {
        // A supplied logging interface provides both the logger and the error display; without
        // one, a class-named JDK logger is used and errors are only logged.
        if (msclogger != null)
        {
            mscLogger = msclogger.getLogger();
            mscLoggerIF = msclogger;
        }
        else
        {
            mscLogger = Logger.getLogger(MicrosecSigner.class.getName());
            mscLoggerIF = null;
        }
        mscLogger.entering("MicrosecSigner", "constructor");
        rbLangResource = rbLang;
        currentApplet = applet;
        // The system module is a singleton and is initialized here, so uninitialize should be
        // called once the signer is no longer needed.
        sysModule = SysModule.getInstance();
        sysModule.initialize();
        // Debug output from the PKCS#11 wrapper is always routed to debugCallback; the Windows
        // crypto wrapper is hooked only when the active module reports the name WinSysModule.
        CryptokiWrapper.debugOn(this);
        if (sysModule.getName().equals("WinSysModule"))
        {
            WinCryptWrapper.debugOn(this);
        }
        mscLogger.exiting("MicrosecSigner", "constructor");
    }

    /**
     * Counterpart to the initialize call in the constructor; it only delegates to the system
     * module.
     */
    public void uninitialize()
    {
        mscLogger.entering("MicrosecSigner", "uninitialize");        
        sysModule.uninitialize();
        mscLogger.exiting("MicrosecSigner", "uninitialize");
    }

    /**
     * Gathers certificates from every device, keeps those matching the requested usage flags, and
     * lets the user pick one. It returns the chosen certificate as PEM text, or null after showing
     * an error when nothing matches, nothing is chosen or encoding fails.
     */
    public String selectCertificate(boolean signingCerts, boolean authCerts, boolean encCerts, boolean others, boolean qualifiedOnly)
    {
        mscLogger.entering("MicrosecSigner", "selectCertificate");
        try
        {
            /*
             * We call the getSecurityDevices method to query the appropriate
             * method of listing the certificates. (This depends on the system
             * module.) And query the certificates from this security module.
             */
            ArrayList<SecurityDevice> securityDevices = sysModule.getSecurityDevices();
            // Keyed by alias; if two devices report the same alias, putAll lets the later device's
            // certificate replace the earlier one.
            HashMap<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

            mscLogger.log(Level.INFO, " Listing aliases");
            for (SecurityDevice sd : securityDevices)
            {
                mscLogger.log(Level.INFO, " Loading certificates from: " + sd.getName());
                // On Windows each device is cast to WinCertStore and handed the filter flags, so
                // the store can pre-filter; every module's results are still filtered again by the
                // loop below.
                if (sysModule.getName().compareTo("WinSysModule") == 0)
                {
                    certificates.putAll(((WinCertStore)sd).getCertificates(signingCerts, authCerts, encCerts, others, qualifiedOnly));
                }
                else
                {
                    certificates.putAll(sd.getCertificates());
                }
            }
            //Logging and filtering the gathered certificates
            mscLogger.log(Level.INFO, " Number of gathered certificates: " + certificates.size());            
            // Aliases to drop are collected first and removed after the loop, because removing
            // from the map while iterating its key set would make the iterator throw
            // ConcurrentModificationException.
            ArrayList<String> aliasesToRemove = new ArrayList<String>();
            Iterator<String> it = certificates.keySet().iterator();
            {
                while (it.hasNext())
                {
                    String alias = it.next();
                    X509Certificate cert = certificates.get(alias);
                    
                    mscLogger.log(Level.INFO, " ####BeginCertData####");
                    mscLogger.log(Level.INFO, " alias: " + alias);
                    mscLogger.log(Level.INFO, " IssuerX500Principal: " + cert.getIssuerX500Principal().getName("RFC1779"));
                    mscLogger.log(Level.INFO, " SubjectX500Principal: " + cert.getSubjectX500Principal().getName("RFC1779"));
                    mscLogger.log(Level.INFO, " Type: " + cert.getType());
                    
                    // The extension lists and the unsupported-critical flag are only logged; they
                    // play no part in deciding whether the certificate is kept.
                    final Set<String> criticals = cert.getCriticalExtensionOIDs();
                    final Set<String> noncriticals = cert.getNonCriticalExtensionOIDs();
                    final boolean hasUnsupported = cert.hasUnsupportedCriticalExtension();                    

                    mscLogger.log(Level.INFO, "  Critical extensions:");
                    if (criticals != null)
                    {
                        Iterator<String> criticalIterator = criticals.iterator();
                        while (criticalIterator.hasNext())
                        {
                            mscLogger.log(Level.INFO, " \t" + criticalIterator.next());
                        }
                    }
                    else
                    {
                        mscLogger.log(Level.INFO, " \tNo Extensions");
                    }

                    mscLogger.log(Level.INFO, "  NonCritical extensions:");
                    if (noncriticals != null)
                    {
                        Iterator<String> nonCriticalIterator = noncriticals.iterator();
                        while (nonCriticalIterator.hasNext())
                        {
                            mscLogger.log(Level.INFO, " \t" + nonCriticalIterator.next());
                        }
                    }
                    else
                    {
                        mscLogger.log(Level.INFO, " \tNo Extensions");
                    }
                    mscLogger.log(Level.INFO, "  Has unsupported extensions? - " + hasUnsupported);
                    
                    // Indexes 0 through 8 are read directly below, so the code relies on a
                    // non-null key usage array having at least nine entries.
                    boolean[] bk = cert.getKeyUsage();                    
					boolean isSigningCertificate = false;
					boolean isAuthentication = false;
					boolean isEncipherment = false;
					boolean qcValid = false;

                    // With no key usage, all three role flags stay false, so isOther becomes true
                    // and the certificate survives only when others is requested (and the
                    // qualified test passes).
                    if (bk == null)
                    {
                        mscLogger.log(Level.SEVERE, " Key usage is null!");
                    }
                    else
                    {
                        
                        mscLogger.log(Level.INFO, " Key Usage: ");                        
                        mscLogger.log(Level.INFO, " \tdigitalSigniture: " + bk[0]);
                        mscLogger.log(Level.INFO, " \tnonRepudiation: " + bk[1]);
                        mscLogger.log(Level.INFO, " \tkeyEncipherment: " + bk[2]);
                        mscLogger.log(Level.INFO, " \tdataEncipherment: " + bk[3]);
                        mscLogger.log(Level.INFO, " \tkeyAgreement: " + bk[4]);
                        mscLogger.log(Level.INFO, " \tkeyCertSign: " + bk[5]);
                        mscLogger.log(Level.INFO, " \tcRLSign: " + bk[6]);
                        mscLogger.log(Level.INFO, " \tencipherOnly: " + bk[7]);
                        mscLogger.log(Level.INFO, " \tdecipherOnly: " + bk[8]);
                        
                        // Signing means digitalSignature or nonRepudiation with every bit from
                        // index 2 upward clear. Example: bits {0,1} set gives true, but adding
                        // keyEncipherment (bit 2) makes it false.
                        isSigningCertificate = bk[0] || bk[1];
                        for (int iii = 2; iii < bk.length; iii++)
                        {
                            if (bk[iii])
                            {
                                isSigningCertificate = false;
                            }
                        }

						// Authentication needs digitalSignature and keyAgreement (bit 4) set,
						// nonRepudiation and dataEncipherment clear, and bits 5 and up clear.
						// keyEncipherment (bit 2) may be on or off. Example: bits {0,4} give true
						// here, while the signing test rejects them because bit 4 is set.
						isAuthentication = bk[0] && !bk[1] && !bk[3] && bk[4];
						for (int iii = 5; iii < bk.length; iii++)
                        {
                            if (bk[iii])
                            {
                                isAuthentication = false;
                            }
                        }

						// Encipherment needs neither signing bit, at least one of keyEncipherment
						// or dataEncipherment, and nothing from bit 4 upward. Example: bits {2,3}
						// give true, and adding keyAgreement (bit 4) makes it false.
						isEncipherment = !bk[0] && !bk[1] && (bk[2] || bk[3]);
						for (int iii = 4; iii < bk.length; iii++)
                        {
                            if (bk[iii])
                            {
                                isEncipherment = false;
                            }
                        }
                    }

                    // The certificate counts as qualified only if this extension is present; its
                    // content is not parsed.
                    byte[] qcstatment = cert.getExtensionValue("1.3.6.1.5.5.7.1.3");
                    boolean hasQCStatements = qcstatment != null;
					mscLogger.log(Level.INFO, "  Is Qualified Certificate? - " + hasQCStatements);                    

					// Same as qcValid = !qualifiedOnly || hasQCStatements: with qualifiedOnly
					// false every certificate passes this test.
					if ((qualifiedOnly && hasQCStatements) || !qualifiedOnly)
					{
						qcValid = true;
					}
					// A certificate matching none of the three role patterns falls into the others
					// group; the three patterns are checked independently, so more than one role
					// flag could be true at once.
					boolean isOther = !isSigningCertificate && !isAuthentication && !isEncipherment;
					mscLogger.log(Level.INFO, " ####EndCertData####");
					// The certificate is kept if it passes the qualified test and any of its roles
					// was requested. Example: a signing-only certificate with signingCerts=false,
					// others=true is removed, because isOther is false for it.
					boolean certSatisfiesRequirements = qcValid
							&& ((isSigningCertificate && signingCerts)
							|| (isEncipherment && encCerts)
							|| (isAuthentication && authCerts)
							|| (isOther && others));
					if (!certSatisfiesRequirements)
					{
						aliasesToRemove.add(alias);
					}
                }
            }
            // The key-set iterator variable is reused to walk the removal list once the scan has
            // finished.
            it = aliasesToRemove.iterator();
            while (it.hasNext())
            {
                String alias = it.next();
                certificates.remove(alias);
                mscLogger.log(Level.INFO, "Removed from list:" + alias);
            }
            if (certificates.isEmpty())
            {
                mscLogger.log(Level.SEVERE, " Something unexpected happened. No certificates present!");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_certificates_found"));
                return null;
            }

            mscLogger.log(Level.INFO, " Aliases listed");

            X509Certificate selectedCert;

            // Only on Windows is a single remaining certificate taken without a dialog; other
            // modules always show the selector, even for one entry.
            if (certificates.size() == 1 && sysModule.getName().compareTo("WinSysModule") == 0)
            {
                selectedCert = certificates.get(certificates.keySet().iterator().next());
            }
            else
            {
                mscLogger.log(Level.INFO, " Selecting Cert");
                CertSelector cs = new CertSelector(certificates);
                selectedCert = cs.getSelectedCert();
                // The selector is disposed once its result has been read, so no window lingers
                // after the choice.
                cs.dispose();
            }


            // A null from the selector is reported as no_certificate_selected and ends the call
            // with null.
            if (selectedCert == null)
            {
                mscLogger.log(Level.SEVERE, " No certificate selected! Returning null");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_certificate_selected"));
                return null;
            }
            mscLogger.log(Level.INFO, " The selected certificate:");
            mscLogger.log(Level.INFO, " Subject DN: " + selectedCert.getSubjectDN().toString());
            mscLogger.log(Level.INFO, " Issuer DN: " + selectedCert.getIssuerDN().toString());
            // The result is PEM text: base64 of the DER encoding in 76-character lines between
            // BEGIN and END CERTIFICATE markers.
            String sX509Certificate = X509CertToB64(selectedCert);
            mscLogger.log(Level.INFO, " The selected certificate in BASE64 format:\n" + sX509Certificate);
            return sX509Certificate;
        }
        catch (CertificateEncodingException e)
        {
            mscLogger.log(Level.SEVERE, e.getMessage(), e);
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));
            return null;
        }
        finally
        {
            mscLogger.exiting("MicrosecSigner", "selectCertificate");
        }
    }

    /**
     * Signs one base64 hash with the private key belonging to the given certificate. The
     * certificate may be PEM or bare base64. It returns the base64 signature in 76-character
     * lines, or null after showing an error.
     */
    public String signHash(String sX509Certificate, String sHash)
    {
        try
        {
            mscLogger.entering("MicrosecSigner", "signHash");

            // Empty or null arguments are turned into IllegalArgumentException so that the shared
            // catch below shows sign_failed and returns null.
            if (sX509Certificate == null || sX509Certificate.length() == 0)
            {
                throw new IllegalArgumentException("sX509Certificate is null or empty!");
            }
            if (sHash == null || sHash.length() == 0)
            {
                throw new IllegalArgumentException("sHash is null or empty!");
            }

            X509Certificate inputCert = B64CertToX509(sX509Certificate);

            //We query all the SecurityDevices and check if there is one that contains
            //our certificate object. If found we sign the hash with this certificate.

            SecurityDevice secDeviceContainingCertificate = findDeviceForCert(inputCert, sysModule.getSecurityDevices());
            
            if (secDeviceContainingCertificate == null)
            {
                mscLogger.log(Level.SEVERE, "Device not found! returning null");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_matching_certificate"));
                return null;
            }

            mscLogger.log(Level.INFO, " creating baHash");
            mscLogger.log(Level.INFO, " Unsigned hash:\n" + sHash);
            // Line breaks are removed before decoding, so the hash may arrive wrapped the same way
            // this class wraps its own output.
            byte[] baHash = Base64Utils.base64Decode(unwrap(sHash));
            mscLogger.log(Level.INFO, " baHash created");

            mscLogger.log(Level.INFO, " signing baHashWithAlgID");
            // The decoded bytes go to the device as given; any algorithm prefix is the caller's or
            // the device's concern, not added here.
            byte[] baSignedHash = secDeviceContainingCertificate.signHash(inputCert, baHash);

            if (baSignedHash == null)
            {
                mscLogger.log(Level.SEVERE, " signed Hash is null!");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("sign_failed"));
                return null;
            }

            String sSignature = wrap(Base64Utils.base64Encode(baSignedHash));
            mscLogger.log(Level.INFO, " baHashWithAlgID signed: " + sSignature);

            return sSignature;
        }
        catch (CertificateException e)
        {
            mscLogger.log(Level.SEVERE, e.getMessage(), e);
            mscLogger.log(Level.SEVERE, " Certificate conversion failed! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));
            return null;
        }
        catch (IllegalArgumentException ex)
        {
            mscLogger.log(Level.SEVERE, ex.getMessage(), ex);
            mscLogger.log(Level.SEVERE, " Bad parameters! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("sign_failed"));
            return null;
        }        
        finally
        {
            mscLogger.exiting("MicrosecSigner", "signHash");
        }
    }

    /**
     * Batch form of signHash: every hash is decoded first and the whole list is signed in one
     * device call. The returned array follows the order and length of the list the device returns.
     */
    public String[] signHashes(String sX509Certificate, String[] unsignedHashes)
    {
        mscLogger.entering("MicrosecSigner", "signHashes");
        try
        {
            //Check parameters
            if (sX509Certificate == null || sX509Certificate.length() == 0)
            {
                throw new IllegalArgumentException("sX509Certificate is null or empty!");
            }
            // An empty hash array is rejected like a null one, so the device is never asked to
            // sign zero items.
            if (unsignedHashes == null || unsignedHashes.length == 0)
            {
                throw new IllegalArgumentException("unsignedHashes is null or empty!");
            }
            mscLogger.log(Level.INFO, " unsignedHashes:");

            for (int a = 0; a < unsignedHashes.length; a++)
            {
                mscLogger.log(Level.INFO, (a + 1) + ". unsigned hash: " + unsignedHashes[a]);
            }
            //Getting certificate from byte array
            X509Certificate selectedX509Certificate = B64CertToX509(sX509Certificate);


            //We query all the SecurityDevices and check if there is one that contains
            //our certificate object. If found we sign the hash with this certificate.
            SecurityDevice secDeviceContainingCertificate = findDeviceForCert(selectedX509Certificate, sysModule.getSecurityDevices());
            if (secDeviceContainingCertificate == null)
            {
                mscLogger.log(Level.SEVERE, " device not found! returning null");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_matching_certificate"));
                return null;
            }
            
            //creating baHashes;
            mscLogger.log(Level.INFO, " creating baHashes");
            ArrayList<byte[]> baHashes = new ArrayList<byte[]>();
            for (int i = 0; i < unsignedHashes.length; i++)
            {
                String sHash = unsignedHashes[i];
                mscLogger.log(Level.INFO, " Unsigned hash:\n" + sHash);

                byte[] baHash = Base64Utils.base64Decode(unwrap(sHash));
                baHashes.add(baHash);
            }
            mscLogger.log(Level.INFO, " baHashes created");

            mscLogger.log(Level.INFO, " signing baHashes");
            ArrayList<byte[]> baSignedHashes = secDeviceContainingCertificate.signHashes(selectedX509Certificate, baHashes);

            // Only a null list is treated as failure; individual entries are not checked for null
            // here.
            if (baSignedHashes == null)
            {
                mscLogger.log(Level.SEVERE, "signed Hashes is null!");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("sign_failed"));
                return null;
            }

            // Sized from the device's result, not from unsignedHashes, so the output length is
            // whatever count the device produced.
            String sSignatures[] = new String[baSignedHashes.size()];
            for (int i = 0; i < baSignedHashes.size(); i++)
            {
                byte[] bs = baSignedHashes.get(i);

                mscLogger.log(Level.INFO, " Signature-" + i + " has a size of: " + bs.length);

                String sSignature = wrap(Base64Utils.base64Encode(bs));
                mscLogger.log(Level.INFO, " baHashesWithAlgID signed: " + sSignature);
                sSignatures[i] = sSignature;
            }

            mscLogger.log(Level.INFO, " baHashesWithAlgID signed: ");


            return sSignatures;

        }
        catch (CertificateException e)
        {
            mscLogger.log(Level.SEVERE, e.getMessage(), e);
            mscLogger.log(Level.SEVERE, " Certificate conversion failed! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));
            return null;
        }
        catch (IllegalArgumentException ex)
        {
            mscLogger.log(Level.SEVERE, ex.getMessage(), ex);
            mscLogger.log(Level.SEVERE, " Bad parameters! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("sign_failed"));
            return null;
        }        
        finally
        {
            mscLogger.exiting("MicrosecSigner", "signHashes");
        }
    }

    /**
     * Asks the device holding the certificate whether it supports the given hash mechanism. Any
     * failure, including no matching device, yields false after showing an error.
     */
    public boolean isHashAlgorithmSupported(String sX509Certificate, long lHashAlgorithm)
    {
        mscLogger.entering("MicrosecSigner", "isHashAlgorithmSupported");
        try
        {
            if (sX509Certificate == null || sX509Certificate.length() == 0)
            {
                throw new IllegalArgumentException("sX509Certificate is null or empty!");
            }

            X509Certificate inputCert = B64CertToX509(sX509Certificate);
            
            //We query all the SecurityDevices and check if there is one that contains
            //our certificate object. If found we check whether the hash algorithm is supported by this certificate.

            SecurityDevice secDeviceContainingCertificate = findDeviceForCert(inputCert, sysModule.getSecurityDevices());
            if (secDeviceContainingCertificate == null)
            {
                mscLogger.log(Level.SEVERE, " device not found! returning false");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_matching_certificate"));
                return false;
            }
            
            return secDeviceContainingCertificate.isHashAlgorithmSupported(inputCert, lHashAlgorithm); 
            
            
        }
        catch (CertificateException e)
        {
            mscLogger.log(Level.SEVERE, e.getMessage(), e);
            mscLogger.log(Level.SEVERE, " Certificate conversion failed! Returning false");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));            
            return false;
        }
        catch (IllegalArgumentException ex)
        {
            mscLogger.log(Level.SEVERE, ex.getMessage(), ex);
            mscLogger.log(Level.SEVERE, " Bad parameters! Returning false");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));            
            return false;
        }        
        finally
        {
            mscLogger.exiting("MicrosecSigner", "isHashAlgorithmSupported");
        }
    }

    /**
     * Single-key convenience over decryptKeys: the key is placed in a one-element array. Any
     * result other than exactly one entry becomes null; decryptKeys has already shown the error
     * for its own failures.
     */
    public String decryptKey(String sX509Certificate, String b64EncryptedKey)
    {
        mscLogger.entering("MicrosecSigner", "decryptKey");
        try
        {
            String[] tmp = new String[1];
            tmp[0] = b64EncryptedKey;
            String[] result = decryptKeys(sX509Certificate, tmp);
            if (result != null && result.length == 1)
            {
                return result[0];
            }
            else
            {
                mscLogger.log(Level.SEVERE, "DecryptKeys returned something weird. Returning null");
                return null;
            }
        }
        finally
        {
            mscLogger.exiting("MicrosecSigner", "decryptKey");
        }
    }

    /**
     * Parses the certificate and delegates decryption. Each decrypted key is returned as base64 in
     * wrapped lines, in the order the device returns them.
     */
    public String[] decryptKeys(String sX509Certificate, String[] b64EncryptedKeys)
    {
        mscLogger.entering("MicrosecSigner", "decryptKeys");
        try
        {
            //Check parameters
            if (sX509Certificate == null || sX509Certificate.length() == 0)
            {
                throw new IllegalArgumentException("sX509Certificate is null or empty!");
            }

            //Getting certificate from byte array
            X509Certificate selectedX509Certificate = B64CertToX509(sX509Certificate);

            //We query all the SecurityDevices and check if there is one that contains
            //our certificate object. If found we decrypt the encrypted key with this certificate.
            ArrayList<byte[]> baKeys = decryptKeysWithX509Certificate(selectedX509Certificate, b64EncryptedKeys);
            // Null means decryptKeysWithX509Certificate has already logged and shown the failure,
            // so no second message is shown here.
            if (baKeys == null)
            {
                return null;
            }

            String sKeys[] = new String[baKeys.size()];
            for (int i = 0; i < baKeys.size(); i++)
            {
                byte[] bs = baKeys.get(i);

                mscLogger.log(Level.INFO, " Key-" + i + " has a size of: " + bs.length);

                String sKey = wrap(Base64Utils.base64Encode(bs));
                mscLogger.log(Level.INFO, " Key decrypted");
                sKeys[i] = sKey;
            }
            return sKeys;

        }
        catch (CertificateException e)
        {
            mscLogger.log(Level.SEVERE, e.getMessage(), e);
            mscLogger.log(Level.SEVERE, " Certificate conversion failed! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));            
            return null;
        }
        catch (IllegalArgumentException ex)
        {
            mscLogger.log(Level.SEVERE, ex.getMessage(), ex);
            mscLogger.log(Level.SEVERE, " Bad parameters! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));            
            return null;
        }        
        finally
        {
            mscLogger.exiting("MicrosecSigner", "decryptKeys");
        }
    }

    /**
     * Checks the arguments, finds the device holding the certificate, and decrypts all keys in one
     * device call. Failures show an error and return null.
     */
    private ArrayList<byte[]> decryptKeysWithX509Certificate(X509Certificate selectedX509Certificate, String[] b64EncryptedKeys)
    {
        mscLogger.entering("MicrosecSigner", "decryptKeysWithX509Certificate");

        try
        {
            //Check parameters
            if (selectedX509Certificate == null)
            {
                throw new IllegalArgumentException("X509Certificate is null!");
            }
            // A null or empty key array is rejected here rather than in decryptKeys, so it is
            // reported as decryption_failed.
            if (b64EncryptedKeys == null || b64EncryptedKeys.length == 0)
            {
                throw new IllegalArgumentException("b64EncryptedKeys is null or empty!");
            }
            mscLogger.log(Level.INFO, " b64EncryptedKeys:");

            for (int a = 0; a < b64EncryptedKeys.length; a++)
            {
                mscLogger.log(Level.INFO, (a + 1) + ". encrypted key: " + b64EncryptedKeys[a]);
            }

            //We query all the SecurityDevices and check if there is one that contains
            //our certificate object. If found we decrypt the encrypted key with this certificate.
            SecurityDevice secDeviceContainingCertificate = findDeviceForCert(selectedX509Certificate, sysModule.getSecurityDevices());
            
            if (secDeviceContainingCertificate == null)
            {
                mscLogger.log(Level.SEVERE, " device not found! returning null");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_matching_certificate"));
                return null;
            }

            //creating baEncKeys;
            mscLogger.log(Level.INFO, " creating baEncKeys");
            ArrayList<byte[]> baEncKeys = new ArrayList<byte[]>();
            for (int i = 0; i < b64EncryptedKeys.length; i++)
            {
                String sEncKey = b64EncryptedKeys[i];
                mscLogger.log(Level.INFO, " sEncKey:\n" + sEncKey);

                byte[] baEncKey = Base64Utils.base64Decode(unwrap(sEncKey));
                baEncKeys.add(baEncKey);
            }
            mscLogger.log(Level.INFO, " baEncKeys created");

            mscLogger.log(Level.INFO, " decrypting baEncKeys");
            ArrayList<byte[]> baKeys = secDeviceContainingCertificate.decryptKeys(selectedX509Certificate, baEncKeys);

            // A single null entry makes the whole batch fail, so callers either get every key or
            // nothing.
            if (baKeys == null || baKeys.contains(null))
            {
                mscLogger.log(Level.SEVERE, " decryption failed null returned by the decrypting device");
                MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("decryption_failed"));
                return null;
            }

            mscLogger.log(Level.INFO, " baEncKeys decrypted");
            return baKeys;


        }
        catch (IllegalArgumentException ex)
        {
            mscLogger.log(Level.SEVERE, ex.getMessage(), ex);
            mscLogger.log(Level.SEVERE, " Bad parameters! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("decryption_failed"));            
            return null;
        }        
        finally
        {
            mscLogger.exiting("MicrosecSigner", "decryptKeysWithX509Certificate");
        }
    }

    /**
     * Tries to decrypt a base64 PKCS7 message with each device in list order, and returns the
     * first non-empty result as wrapped base64.
     */
    public String decryptPKCS7(String b64EncodedPkcs7)
    {
        mscLogger.entering("MicrosecSigner", "decryptPKCS7");

        try
        {
            byte[] encBytes = Base64Utils.base64Decode(unwrap(b64EncodedPkcs7));
            ArrayList<SecurityDevice> securityDevices = sysModule.getSecurityDevices();
            for (SecurityDevice sd : securityDevices)
            {
                byte[] result = sd.decryptPKCS7(encBytes);
                // A null or zero-length result counts as "not this device", so the loop moves on
                // to the next device instead of failing.
                if (result != null && result.length != 0)
                {
                    return wrap(Base64Utils.base64Encode(result));
                }
            }
        }
        catch (CertificateEncodingException ex)
        {
        	mscLogger.log(Level.SEVERE, "Failed to read certificate", ex);
        	MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("decryption_failed"));            
        	return null;
        }
        catch (PKCS7EnvelopedKeyTransTypeDataException ex)
		{
			MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("decryption_failed"));            
			mscLogger.log(Level.SEVERE, "Failed to decipher", ex);
			return null;
		}
        finally
        {
            mscLogger.exiting("MicrosecSigner", "decryptPKCS7");
        }
        // Reached only when no device produced data. The finally block has already logged the
        // exit, so this error is shown after that log entry.
        MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("no_matching_certificate"));        
        return null;
    }

    /**
     * Reports whether any device holds the given certificate. Not finding one is a normal false
     * with no error shown, while bad input or a parse failure shows an error and also returns
     * false.
     */
    public boolean isCertPresent(String sX509Certificate)
    {
        mscLogger.entering("MicrosecSigner", "isCertPresent");
        try
        {
            //Check parameters
            if (sX509Certificate == null || sX509Certificate.length() == 0)
            {
                throw new IllegalArgumentException("sX509Certificate is null or empty!");
            }
            //Getting certificate from byte array
            X509Certificate selectedX509Certificate = B64CertToX509(sX509Certificate);
            //We query all the SecurityDevices and check if there is one that contains
            //our certificate object. 
            SecurityDevice secDeviceContainingCertificate = findDeviceForCert(selectedX509Certificate, sysModule.getSecurityDevices());
            
            if (secDeviceContainingCertificate == null)
            {
                mscLogger.log(Level.INFO, " device not found! returning false");
                return false;
            }
            mscLogger.log(Level.INFO, " device found! returning true");
            return true;
        }
        catch (CertificateException e)
        {
            mscLogger.log(Level.SEVERE, e.getMessage(), e);
            mscLogger.log(Level.SEVERE, " Certificate conversion failed! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("cert_conversion_failed"));            
            return false;
        }
        catch (IllegalArgumentException ex)
        {
            mscLogger.log(Level.SEVERE, ex.getMessage(), ex);
            mscLogger.log(Level.SEVERE, " Bad parameters! Returning null");
            MicrosecSigner.showError(MicrosecSigner.rbLangResource.getString("decryption_failed"));            
            return false;
        }        
        finally
        {
            mscLogger.exiting("MicrosecSigner", "isCertPresent");
        }
    }

    /**
     * Linear search in list order: the first device whose containsCertificate is true wins, so
     * device order decides ties. It returns null for an empty list or when no device matches.
     */
    private SecurityDevice findDeviceForCert(X509Certificate inputCert, ArrayList<SecurityDevice> secDevices)
    {
        mscLogger.entering("MicrosecSigner", "findDeviceForCert");
        SecurityDevice secDeviceContainingCertificate = null;

        Iterator<SecurityDevice> iterator = secDevices.iterator();
        while (iterator.hasNext())
        {
            SecurityDevice securityDevice = iterator.next();
            if (securityDevice.containsCertificate(inputCert))
            {
                secDeviceContainingCertificate = securityDevice;
                mscLogger.log(Level.INFO, "  Device found: " + secDeviceContainingCertificate.getName());
                break;
            }
        }
        mscLogger.exiting("MicrosecSigner", "findDeviceForCert");
        return secDeviceContainingCertificate;
    }

    /**
     * Static so that other classes can report errors too. It relies on the constructor having set
     * mscLogger or mscLoggerIF.
     */
    public static void showError(String msg)
    {
        if (mscLoggerIF == null)
        {
            mscLogger.log(Level.SEVERE, msg);
        }
        else
        {
            mscLoggerIF.showError(msg);
        }
    }

    /**
     * Messages from both wrapper libraries arrive here and are logged at SEVERE whatever their
     * content.
     */
    @Override
    public void debugCallback(String s)
    {
        mscLogger.log(Level.SEVERE, s);
    }

    /**
     * Creates the class-named logger lazily if no constructor has run yet; otherwise it returns
     * whichever logger the last constructor installed.
     */
    public static Logger getLogger()
    {
        if (mscLogger == null)
        {  
           mscLogger = Logger.getLogger(MicrosecSigner.class.getName());
        }
        return mscLogger;
    }


 /**
  * Encodes the DER form and wraps it as PEM; getEncoded's CertificateEncodingException reaches the
  * caller.
  */
 private String X509CertToB64(X509Certificate selectedCert)
            throws CertificateEncodingException
    {
        return wrapCert(Base64Utils.base64Encode(selectedCert.getEncoded()));
    }

    /**
     * Accepts PEM or bare base64, since unwrap strips the markers and line breaks first.
     * CertificateFactory then parses the bytes and throws CertificateException when they are not a
     * valid X.509 certificate.
     */
    private X509Certificate B64CertToX509(
            String sX509Certificate)
            throws CertificateException
    {
        mscLogger.entering("MicrosecSigner", "B64CertToX509");

        sX509Certificate = this.unwrap(sX509Certificate);
        byte[] baCertificate = Base64Utils.base64Decode(sX509Certificate);
        ByteArrayInputStream bis = new ByteArrayInputStream(baCertificate);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate inputCert = (X509Certificate) cf.generateCertificate(bis);

        mscLogger.exiting("MicrosecSigner", "B64CertToX509");

        return inputCert;
    }

    /**
     * Inserts a newline after every 76th character and after the last one. Example: 100 characters
     * give 76, newline, 24, newline. Exactly 76 characters give a single trailing newline, since
     * both conditions hit the same index.
     */
    private String wrap(String target)
    {
        char[] cTarget = target.toCharArray();
        String wrappedTarget = new String();
        for (int j = 0; j < cTarget.length; j++)
        {
            wrappedTarget += cTarget[j];
            if ((j % 76 == 75) || (j == cTarget.length - 1))
            {
                wrappedTarget += "\n";
            }
        }
        return wrappedTarget;
    }

    /**
     * The trailing newline from wrap puts the END marker on its own line.
     */
    private String wrapCert(String target)
    {
        String wrappedCert = wrap(target);
        wrappedCert = "-----BEGIN CERTIFICATE-----\n"
                + wrappedCert;
        wrappedCert += "-----END CERTIFICATE-----\n";

        return wrappedCert;
    }

    /**
     * Only LF, CR and the two certificate markers are removed; spaces, tabs or other PEM labels
     * are left in place for the base64 decoder.
     */
    private String unwrap(String target)
    {
        target = target.replaceAll("\n", "");
        target = target.replaceAll("\r", "");
        target = target.replaceAll("-----BEGIN CERTIFICATE-----", "");
        target = target.replaceAll("-----END CERTIFICATE-----", "");

        return target;
    }
}
