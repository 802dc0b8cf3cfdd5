/*
 * Exposes the Windows personal ("MY") certificate store as a SecurityDevice, routing certificate
 * selection, lookup, hash signing, key decryption and PKCS#7 decryption through the CryptoAPI
 * wrapper classes. Each operation opens the store, finds the certificate by its DER encoding,
 * acquires the handles it needs and releases them in finally blocks in reverse order. For batch
 * signing and key decryption, findProviderData decides per certificate whether to use a CryptoAPI
 * provider handle or to hand the work to a PKCS#11 SmartCard chosen by the store's provider name.
 * SmartCard instances built on that path are cached in smartCards by module path and uninitialized
 * together by uninitialize.
 */
package hu.lanroro.system.windows;

import hu.lanroro.applet.MscSignerApplet;
import hu.lanroro.cryptokiwrapper.CryptokiWrapperException;
import hu.lanroro.system.independent.MicrosecSigner;
import hu.lanroro.system.independent.PKCS7EnvelopedKeyTransTypeDataException;
import hu.lanroro.system.independent.ReaderInfo;
import hu.lanroro.system.independent.SecurityDevice;
import hu.lanroro.system.independent.SmartCard;
import hu.lanroro.wincryptwrapper.AlgId;
import hu.lanroro.wincryptwrapper.CertificateContext;
import hu.lanroro.wincryptwrapper.CertificateStore;
import hu.lanroro.wincryptwrapper.Hash;
import hu.lanroro.wincryptwrapper.Key;
import hu.lanroro.wincryptwrapper.Message;
import hu.lanroro.wincryptwrapper.Provider;
import hu.lanroro.wincryptwrapper.WinCryptWrapper;
import hu.lanroro.wincryptwrapper.WinCryptWrapperException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class WinCertStore extends SecurityDevice {

	/**
	 * Passes the identifier unchanged to SecurityDevice; being protected, the constructor can be
	 * called only from this package or from subclasses.
	 */
	protected WinCertStore(String identifier) {
		super(identifier);
	}

	/**
	 * Result of findProviderData: either a CryptoAPI provider handle with the module path and ATRs
	 * null, or a PKCS#11 module path with card ATRs and a null provider; callers test provider
	 * first, then sPKCS11Module.
	 */
	private class ProviderData {
		public Provider  provider;
		/**
		 * True only when findProviderData acquired the provider itself and the caller must release
		 * it; signHashes and decryptKeys clear it after a successful release.
		 */
		public boolean   bReleaseProvider;
		/**
		 * File name of the PKCS#11 library, used both to build the SmartCard and as its key in
		 * smartCards.
		 */
		public String    sPKCS11Module;
		public byte[][]  baATR;
		
		public ProviderData(Provider provider,boolean bReleaseProvider,
							String sPKCS11Module,byte[][] baATR) {
			this.provider = provider;
			this.bReleaseProvider = bReleaseProvider;
			this.sPKCS11Module = sPKCS11Module;
			this.baATR = baATR;
		}
	}
	
	/**
	 * Cache of PKCS#11 cards keyed by module path, filled lazily by signHashes and decryptKeys so
	 * that repeated calls reuse one SmartCard per library.
	 */
	private HashMap<String,SmartCard> smartCards = new HashMap<String,SmartCard>();

	@Override
	public void uninitialize() {
		// Only cards cached by signHashes or decryptKeys are reached here; the probe instances
		// built inside findPKCS11ProviderData are not in this map.
		for (SmartCard smartCard : smartCards.values()) {
			smartCard.uninitialize();
		}
	}

	@Override
	public HashMap<String,X509Certificate> getCertificates() {
		// Offers every certificate category to the selector and does not restrict it to qualified
		// certificates.
		return getCertificates(true, true, true, true, false);
	}

	/**
	 * Shows the store's certificate selector filtered by the five flags and returns a non-null map
	 * with at most one entry, the chosen certificate under "MsSelectedCert"; the map is empty when
	 * nothing is chosen or a CryptoAPI call throws.
	 */
	public HashMap<String,X509Certificate> getCertificates(boolean signingCerts,
														   boolean authCerts,
														   boolean encCerts,
														   boolean others,
														   boolean qualifiedOnly) {
		MicrosecSigner.getLogger().entering("WinCertStore", "getCertificates");
		HashMap<String,X509Certificate> certs = new HashMap<String,X509Certificate>();
		CertificateStore certificateStore = null;
		CertificateContext certificateContext = null;
		
		try
		{
			certificateStore = new CertificateStore();
			MicrosecSigner.getLogger().log(Level.INFO, " Opening MY store");
		    certificateStore.open("MY");
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate store opened!");
		    // The selector's title is the localized certselector_title text followed by the applet
		    // version; a null context means no certificate was picked.
		    certificateContext = certificateStore.selectCertificateFromStore(
		    		MicrosecSigner.rbLangResource.getString("certselector_title") + " " + MscSignerApplet.getVersion(),signingCerts, authCerts, encCerts, others, qualifiedOnly);
		    if (certificateContext != null)
		    {
		      X509Certificate x509Certificate = certificateContext.getX509Certificate();
		      certs.put("MsSelectedCert",x509Certificate);
				MicrosecSigner.getLogger().log(Level.INFO, "The selected certificate:");
				MicrosecSigner.getLogger().log(Level.INFO, "Subject DN: " + x509Certificate.getSubjectDN().toString());
				MicrosecSigner.getLogger().log(Level.INFO, "Issuer DN: " + x509Certificate.getIssuerDN().toString());
		    }
		}
		catch (WinCryptWrapperException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			
			// The context is freed before the store is closed, the reverse of how they were
			// obtained; errors here are only logged, so the store close still runs.
			if (certificateContext != null)
			{
				try
				{
					certificateContext.free();
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			if (certificateStore != null)
			{
				try
				{
					certificateStore.close(0);
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		MicrosecSigner.getLogger().exiting("WinCertStore", "getCertificates");
		return certs;
	}

	/**
	 * Looks the certificate up in the MY store by its encoded bytes; returns false when encoding
	 * fails, when no match exists, or when any CryptoAPI call throws.
	 */
	@Override
	public boolean containsCertificate(X509Certificate x509Cert) {
		MicrosecSigner.getLogger().entering("WinCertStore", "containsCertificate");
		boolean result = false;
		byte[] baCertificate = null;
		try
		{
			// A certificate that cannot be encoded cannot be looked up, so the method answers
			// false without opening the store.
			baCertificate = x509Cert.getEncoded();
		}
		catch(CertificateEncodingException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			MicrosecSigner.getLogger().exiting("WinCertStore", "containsCertificate");
			return result;
		} 
		CertificateStore certificateStore = null;
		CertificateContext certificateContext = null;
		try
		{
			certificateStore = new CertificateStore();
			certificateStore.open("MY");
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate store opened!");
			certificateContext = certificateStore.findCertificateInStore(baCertificate);

		    if (certificateContext != null)
		    {
		      result = true;
				MicrosecSigner.getLogger().log(Level.INFO, "Result: true");
		    }
		    else
		    {
		      result = false;
				MicrosecSigner.getLogger().log(Level.INFO, "Result: false");
		    }
		}
		catch (WinCryptWrapperException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			
			if (certificateContext != null)
			{
				try
				{
					certificateContext.free();
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			if (certificateStore != null)
			{
				try
				{
					certificateStore.close(0);
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		MicrosecSigner.getLogger().exiting("WinCertStore", "containsCertificate");
		return result;
	}

	/**
	 * Signs one precomputed hash with the private key tied to the certificate in the MY store and
	 * returns the byte-reversed signature, or null when the certificate cannot be encoded, is not
	 * in the store, or a CryptoAPI step fails.
	 */
	@Override
	public byte[] signHash(X509Certificate x509Cert, byte[] baHash) {
		MicrosecSigner.getLogger().entering("WinCertStore", "signHash");
		byte[] baSignature = null;
		byte[] baCertificate = null;
		try
		{
			baCertificate = x509Cert.getEncoded();
		}
		catch(CertificateEncodingException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			MicrosecSigner.getLogger().exiting("WinCertStore", "signHash");
			return null;
		} 
		CertificateStore certificateStore = null;
		CertificateContext certificateContext = null;
		Provider provider = null;
		Hash hash     = null;
		try
		{
			certificateStore = new CertificateStore();
			certificateStore.open("MY");
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate store opened!");
			certificateContext = certificateStore.findCertificateInStore(baCertificate);

		    if (certificateContext != null)
		    {
		      X509Certificate x509Certificate = certificateContext.getX509Certificate();
				MicrosecSigner.getLogger().log(Level.INFO, "The selected certificate:");
				MicrosecSigner.getLogger().log(Level.INFO, "Subject DN: " + x509Certificate.getSubjectDN().toString());
				MicrosecSigner.getLogger().log(Level.INFO, "Issuer DN: " + x509Certificate.getIssuerDN().toString());
				
				MicrosecSigner.getLogger().log(Level.INFO, "ContainerName: " + certificateContext.getContainerName());
				MicrosecSigner.getLogger().log(Level.INFO, "ProvName: " + certificateContext.getProvName());

				MicrosecSigner.getLogger().log(Level.INFO, "KeySpec: " + certificateContext.getKeySpec());
				
		      // The provider is acquired from the certificate context, so the signing key is the
		      // one linked to that certificate.
		      provider = new Provider();
		      provider.acquire(certificateContext);
				MicrosecSigner.getLogger().log(Level.INFO, "Provider acquired!");
				
		      // The algorithm id follows from the hash length: 20 bytes select SHA-1, 32 select
		      // SHA-256, and 36 select the SSL3 pairing of a 16-byte MD5 and a 20-byte SHA-1; any
		      // other length leaves 0, which is passed to create unchanged.
		      long lAlgId = 0;
		      if (baHash.length == 20)
		      {
		        lAlgId = AlgId.CALG_SHA1;
				MicrosecSigner.getLogger().log(Level.INFO, "AlgId is CALG_SHA1");
		      }
		      else if (baHash.length == 32)
		      {
		        lAlgId = AlgId.CALG_SHA256;
				MicrosecSigner.getLogger().log(Level.INFO, "AlgId is CALG_SHA256");
		      }
		      else if (baHash.length == 36)
		      {
		        lAlgId = AlgId.CALG_SSL3_SHAMD5;
		        MicrosecSigner.getLogger().log(Level.INFO, "AlgId is CALG_SSL3_SHAMD5");
		      }
		      
		      // The hash object carries the caller's precomputed value installed by set, and sign
		      // then uses the key spec reported by the provider.
		      hash = new Hash();
		      Key key = new Key();
		      hash.create(provider,lAlgId, key, 0);
				MicrosecSigner.getLogger().log(Level.INFO, "Hash created!");
		      hash.set(baHash);
				MicrosecSigner.getLogger().log(Level.INFO, "Hash setted!");
		      baSignature = hash.sign(provider.getKeySpec(), 0);
		      
		      if (baSignature != null)
			  {
					// CryptoAPI returns the signature little-endian; reverse it
					for (int i = 0; i < baSignature.length / 2; i++) {
						// Swapping position i with length-1-i across the first half reverses the
						// array in place; for example {1,2,3,4} becomes {4,3,2,1}, and a 256-byte
						// signature takes 128 swaps.
						byte bTemporary = baSignature[i];
						baSignature[i] = baSignature[baSignature.length - 1 - i];
						baSignature[baSignature.length - 1 - i] = bTemporary;
						}
			  }
			  else
			  {
			  	// Throwing the wrapper exception routes a null signature through the same catch
			  	// that logs and returns null.
			  	throw new WinCryptWrapperException("Returned hash is null!");
			  }
		    }
		}
		catch (WinCryptWrapperException e)
		{
			// Returning from the catch still runs the finally block, so each acquired handle is
			// released on failure as well.
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			MicrosecSigner.getLogger().exiting("WinCertStore", "signHash");
			return null;
		}
		finally
		{
			
			// Cleanup runs in reverse acquisition order: hash, then provider, then context, then
			// store.
			if (hash != null)
			{
				try
				{
					hash.destroy();
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			if (provider != null)
			{
		      // The provider is released only when CryptoAPI reports that the caller must free it;
		      // otherwise the handle is left alone and the case is logged.
		      if (provider.getCallerFreeProv())
		      {
		        try 
		        {
		          provider.release(0);
		        } 
		        catch (WinCryptWrapperException e) 
			    {
			      MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			    }
		      }
		      else
		      {
	              MicrosecSigner.getLogger().log(Level.SEVERE, "provider.getCallerFreeProv failed!");
		      }
			}
				
			if (certificateContext != null)
			{
				try
				{
					certificateContext.free();
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			if (certificateStore != null)
			{
				try
				{
					certificateStore.close(0);
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		MicrosecSigner.getLogger().exiting("WinCertStore", "signHash");
		return baSignature;
	}

	/**
	 * Signs a list of precomputed hashes with the certificate's key and returns the signatures in
	 * input order, or null if any hash fails, the certificate cannot be resolved, or nothing was
	 * signed.
	 */
	@Override
	public ArrayList<byte[]> signHashes(X509Certificate x509Certificate,ArrayList<byte[]> baHashes) {
		MicrosecSigner.getLogger().entering("WinCertStore", "signHashes");
		byte[] baCertificate = null;
		try
		{
			baCertificate = x509Certificate.getEncoded();
		}
		catch (CertificateEncodingException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
			return null;
		}
		
	    try
	    {
	    	// Re-parsing the encoded certificate only feeds the issuer and serial log lines, but a
	    	// parse failure still ends the whole call with null.
	    	CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
	    	X509Certificate selectedX509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(baCertificate));
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate issuer: " + selectedX509Certificate.getIssuerDN().toString());
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate serial: " + selectedX509Certificate.getSerialNumber().toString());
	    }
	    catch (CertificateException e)
	    {
	      MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	      MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
	    	return null;
	    }
	    
	    // The returned ProviderData picks the path: a provider handle leads to CryptoAPI signing
	    // below, and a module path leads to PKCS#11 signing through a cached SmartCard.
	    ProviderData providerData = findProviderData(baCertificate);
	    if (providerData == null)
	    {
	      MicrosecSigner.getLogger().log(Level.SEVERE, "Failed to get provider!");
	      MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
	      return null;
	    }
	    
	    ArrayList<byte[]> signedHashes = new ArrayList<byte[]>();

	    if (providerData.provider != null) {
	        try
		    {
	            MicrosecSigner.getLogger().log(Level.INFO, "Signing with Microsoft Certstore");
	        // Each hash gets its own hash object, created and destroyed inside the loop, while all
	        // of them share the one provider handle.
	        for (int b=0;b<baHashes.size();b++)
	        {
	        	MicrosecSigner.getLogger().log(Level.INFO, "Signing hash with index: " + b);
	            byte[] baHash = baHashes.get(b);

	            // Same length-based choice as signHash: 20, 32 or 36 bytes select SHA-1, SHA-256
	            // or SSL3 SHA-MD5, and anything else leaves 0.
	            long lAlgId = 0;
	            if (baHash.length == 20)
	            {
	              lAlgId = AlgId.CALG_SHA1;
	      		  MicrosecSigner.getLogger().log(Level.INFO, "AlgId is CALG_SHA1");
	            }
	            else if (baHash.length == 32)
	            {
	              lAlgId = AlgId.CALG_SHA256;
	      		  MicrosecSigner.getLogger().log(Level.INFO, "AlgId is CALG_SHA256");
	            }
	            else if (baHash.length == 36)
	            {
	              lAlgId = AlgId.CALG_SSL3_SHAMD5;
	              MicrosecSigner.getLogger().log(Level.INFO, "AlgId is CALG_SSL3_SHAMD5");
	            }
	            

	            Key key = new Key();
	            Hash hash = new Hash();
	            try
	            {
	              hash.create(providerData.provider,lAlgId, key, 0);
	              MicrosecSigner.getLogger().log(Level.INFO, "Hash created!");
	              hash.set(baHash);
	              MicrosecSigner.getLogger().log(Level.INFO, "Hash set!");
	              byte[] baSignature = hash.sign(providerData.provider.getKeySpec(), 0);
	              if (baSignature == null)
	              {
	                throw new WinCryptWrapperException("Returned hash is null!");
	              }
	              MicrosecSigner.getLogger().log(Level.INFO, "Hash signed!");

	              // CryptoAPI returns the signature little-endian; reverse it
	              for (int i = 0; i < baSignature.length / 2; i++) 
	              {
	      		    byte bTemporary = baSignature[i];
	      		    baSignature[i] = baSignature[baSignature.length - 1 - i];
	      		    baSignature[baSignature.length - 1 - i] = bTemporary;
	              }
	              
	              signedHashes.add(baSignature);
	            }
	            catch (WinCryptWrapperException e)
	            {
	              MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	         	  MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
	              // One failure discards the signatures already produced; the inner finally
	              // destroys this hash and the outer finally releases the provider before the
	              // method returns.
	              return null;
	            }
	            finally
	            {
	              try 
	              {
	                hash.destroy();
	              } 
	              catch (WinCryptWrapperException e) 
	              {
	                MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	              }
	            }
	        }
		  }
		  finally
		  {
		    // Only providers that findProviderData acquired itself are released here; the flag is
		    // cleared after a successful release so the same ProviderData is not released twice.
		    if (providerData.bReleaseProvider) 
		    {
		      if (providerData.provider.getCallerFreeProv())
		      {
		        try 
		        {
		          providerData.provider.release(0);
		          providerData.bReleaseProvider = false;
		      	  MicrosecSigner.getLogger().log(Level.INFO, "Provider released!");
		        } 
		        catch (WinCryptWrapperException e) 
		        {
		          MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
		        }
		      }
		      else
		      {
		          MicrosecSigner.getLogger().log(Level.SEVERE, "provider.getCallerFreeProv failed!");
		      }
		    }
		  }
	    }
	    else if (providerData.sPKCS11Module != null)
	    {
	    	MicrosecSigner.getLogger().log(Level.INFO, "PKCS#11 module path: " + providerData.sPKCS11Module);
	    	try
	    	{
	    		// Cards are cached by module path, and the same path also serves as the card name
	    		// given to getInstance; the first call for a library creates and stores the
	    		// instance.
	    		SmartCard smartCard = smartCards.get(providerData.sPKCS11Module);
	    		if (smartCard == null)
	    		{
	    			smartCard = SmartCard.getInstance(providerData.sPKCS11Module, providerData.sPKCS11Module, providerData.baATR);
	    			smartCards.put(providerData.sPKCS11Module,smartCard);
	    		}
	    		// If the card does not hold the certificate, signedHashes stays empty and the
	    		// method ends with null.
	    		if (smartCard.containsCertificate(x509Certificate))
	    		{
	    			signedHashes = smartCard.signHashes(x509Certificate, baHashes);
	    		}
	    	}
	    	catch(CryptokiWrapperException e)
	    	{
	    		MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	    		MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
	    		return null;
	    	}
	    }
	    // An empty result, including an empty baHashes or a ProviderData with neither a provider
	    // nor a module path, is reported as null rather than as an empty list.
	    if (signedHashes.isEmpty())
	    {
      	  MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
	      return null;
	    }

  	  MicrosecSigner.getLogger().exiting("WinCertStore", "signHashes");
	  return signedHashes;
	}

	/**
	 * Probes support by trying to create a hash object of lHashAlgorithm with the certificate's
	 * provider: success gives true, and any exception at any level is logged and leaves false.
	 */
	@Override
	public boolean isHashAlgorithmSupported(X509Certificate x509Certificate,
			long lHashAlgorithm) {
		MicrosecSigner.getLogger().entering("WinCertStore", "isHashAlgorithmSupported");
		boolean bHashAlgorithmSupported = false;
		byte[] baCertificate;
		try {
			baCertificate = x509Certificate.getEncoded();
		} catch (CertificateEncodingException e1) {
	          MicrosecSigner.getLogger().log(Level.SEVERE, e1.getMessage(), e1);
	     	  MicrosecSigner.getLogger().exiting("WinCertStore", "isHashAlgorithmSupported");
			return false;
		}
		CertificateStore certificateStore = new CertificateStore();
		try {
			certificateStore.open("MY");
			MicrosecSigner.getLogger().log(Level.INFO, "Certstore opened");
			try
			{
				CertificateContext certificateContext = certificateStore.findCertificateInStore(baCertificate);
				MicrosecSigner.getLogger().log(Level.INFO, "Certcontext ready");
				Provider provider = new Provider();
				try
				{
					MicrosecSigner.getLogger().log(Level.INFO, "Acquiring provider: Type:" + certificateContext.getProvType());
					provider.acquire(certificateContext);
					MicrosecSigner.getLogger().log(Level.INFO, "Provider acquired");
					Hash hash = new Hash();
					Key key = new Key();
					try
					{
						hash.create(provider, lHashAlgorithm, key, 0);
						// The flag is set before destroy, so a failing destroy is logged but the
						// answer stays true.
						bHashAlgorithmSupported = true;
						hash.destroy();
					}
					catch(Exception e)
					{
						MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
					}
					finally
					{
						// Nested try/finally blocks release the provider, free the context and
						// close the store in that order, each running even if the step inside it
						// threw.
						if (provider.getCallerFreeProv())
						{
							provider.release(0);
						}
					}
				}
				catch(Exception e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
				finally
				{
					certificateContext.free();
				}
			}
			catch(Exception e)
			{
				MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			}
			finally
			{
				certificateStore.close(0);
			}
		} catch (Exception e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
		MicrosecSigner.getLogger().log(Level.INFO, "result: " + bHashAlgorithmSupported);
  	  MicrosecSigner.getLogger().exiting("WinCertStore", "isHashAlgorithmSupported");
		return bHashAlgorithmSupported;
	}

	/**
	 * Decrypts each encrypted key with the certificate's private key and returns the plain keys in
	 * input order, or null on any failure or when nothing was decrypted; provider selection and
	 * the PKCS#11 branch mirror signHashes.
	 */
	@Override
	public ArrayList<byte[]> decryptKeys(X509Certificate x509Certificate,
			ArrayList<byte[]> baEncKeys) {
		MicrosecSigner.getLogger().entering("WinCertStore", "decryptKeys");
		byte[] baCertificate = null;
		try
		{
			baCertificate = x509Certificate.getEncoded();
		}
		catch (CertificateEncodingException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	  	  	MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
			return null;
		}
		
	    try
	    {
	    	CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
	    	X509Certificate selectedX509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(baCertificate));
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate issuer: " + selectedX509Certificate.getIssuerDN().toString());
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate serial: " + selectedX509Certificate.getSerialNumber().toString());
	    }
	    catch (CertificateException e)
	    {
	      MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	      MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
	    	return null;
	    }
	    
	    ProviderData providerData = findProviderData(baCertificate);
	    if (providerData == null)
	    {
	      MicrosecSigner.getLogger().log(Level.SEVERE, "Failed to get provider!");
	      MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
	      return null;
	    }
	    
	    ArrayList<byte[]> decryptedKeys = new ArrayList<byte[]>();

	    if (providerData.provider != null) {
	    	MicrosecSigner.getLogger().log(Level.INFO, "Decrypting with Microsoft CryptoAPI");
	    	MicrosecSigner.getLogger().log(Level.INFO, "baEncKeys.size(): " + baEncKeys.size());
	    	try
	    	{
					for (int b = 0; b < baEncKeys.size(); b++) {
						MicrosecSigner.getLogger().log(Level.INFO, "Decrypting key with index: " + b);
						byte[] baEncKey = baEncKeys.get(b);
						byte[] baKey = null;
						try {

							// Each key is decrypted through the shared provider handle, and the
							// returned bytes are stored as given, without the reversal applied to
							// signatures.
							baKey = WinCryptWrapper.cryptoAPICryptDecrypt(baEncKey, providerData.provider, 0);

							if (baKey != null) {
								MicrosecSigner.getLogger().log(Level.INFO, "Key decrypted!");
								decryptedKeys.add(baKey);
							} else {
								MicrosecSigner.getLogger().log(Level.SEVERE, "Decryption failed! Returned bytes are null!");
								MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
								return null;
							}
						} catch (Throwable t) {
							MicrosecSigner.getLogger().log(Level.SEVERE, t.getMessage(), t);
							MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
							return null;
						}
					}
				}
				finally
				{
					if (providerData.bReleaseProvider) 
					{
						if (providerData.provider.getCallerFreeProv())
						{
							try 
							{
								providerData.provider.release(0);
								providerData.bReleaseProvider = false;
								MicrosecSigner.getLogger().log(Level.INFO, "Provider released!");
							} 
							catch (WinCryptWrapperException e) 
							{
								MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
							}
						}
						else
						{
							MicrosecSigner.getLogger().log(Level.SEVERE, "provider.getCallerFreeProv failed!");
						}
					}
				}
	    }
	    else if (providerData.sPKCS11Module != null)
	    {
	    	MicrosecSigner.getLogger().log(Level.INFO, "PKCS#11 module path: " + providerData.sPKCS11Module);
	    	try
	    	{
	    		// Same cached card lookup as signHashes; a card that lacks the certificate leaves
	    		// the list empty, which becomes null below.
	    		SmartCard smartCard = smartCards.get(providerData.sPKCS11Module);
	    		if (smartCard == null)
	    		{
	    			smartCard = SmartCard.getInstance(providerData.sPKCS11Module, providerData.sPKCS11Module, providerData.baATR);
	    			smartCards.put(providerData.sPKCS11Module,smartCard);
	    		}
	    		if (smartCard.containsCertificate(x509Certificate))
	    		{
	    			decryptedKeys = smartCard.decryptKeys(x509Certificate, baEncKeys);
	    		}
	    	}
	    	catch(CryptokiWrapperException e)
	    	{
	    		MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
	    		MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
	    		return null;
	    	}
	    }
	    if (decryptedKeys.isEmpty())
	    {
      	  MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
	      return null;
	    }

  	  MicrosecSigner.getLogger().exiting("WinCertStore", "decryptKeys");
	  return decryptedKeys;
	}
	
	/**
	 * @return the ProviderData of the first known PKCS#11 smart card holding the certificate, or null
	 */
	private ProviderData findPKCS11ProviderData(X509Certificate certificate) {
		// Called only for the base smart card provider name; a null certificate is rejected with
		// IllegalArgumentException.
		if (certificate == null) {
			throw new IllegalArgumentException("no certificate");
		}
		// Candidate libraries are tried in a fixed order; a library that fails to load is logged
		// as a warning and skipped, so if both fail the list is empty and the method returns null.
		ArrayList<SmartCard> securityDevices = new ArrayList<SmartCard>();
		try {
			securityDevices.add(SmartCard.getInstance("Bit4ID-T&S","bit4ipki.dll",ReaderInfo.CardATR.Bit4IDTouchAndSign));
		}
		catch(CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.WARNING, "Failed to add Bit4ID-T&S",e);
		}
		try {
			securityDevices.add(SmartCard.getInstance("Gemalto","gclib.dll",ReaderInfo.CardATR.Gemalto));
		}
		catch(CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.WARNING, "Failed to add Gemalto",e);
		}
		for (SmartCard securityDevice : securityDevices) {
			if (securityDevice.containsCertificate(certificate)) {
				// The first card holding the certificate wins; its library and ATRs go into a
				// provider-less ProviderData with bReleaseProvider false.
				return new ProviderData(null,
										false,
										securityDevice.getLibrary(),
										securityDevice.getATR());
			}
		}
		return null;
	}
	
	/**
	 * @return the ProviderData for the certificate in the MY store, or null
	 */
	private ProviderData findProviderData(byte[] baCertificate) {
		// Maps the certificate's CryptoAPI provider name to a result: known middleware names map
		// to a fixed PKCS#11 library and ATR set, the base smart card provider name first tries
		// findPKCS11ProviderData, and all other names get an acquired provider that the caller
		// must release; returns null if the certificate is absent or a call throws.
		MicrosecSigner.getLogger().entering("WinCertStore", "findProviderData");
		CertificateStore certificateStore = null;
		CertificateContext certificateContext = null;
		try
		{
			certificateStore = new CertificateStore();
			certificateStore.open("MY");
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate store opened!");
			certificateContext = certificateStore.findCertificateInStore(baCertificate);

		    if (certificateContext != null)
		    {
				String sProvName = certificateContext.getProvName();
				MicrosecSigner.getLogger().log(Level.INFO, "Provider: " + sProvName);
				
				// Name comparisons are exact and case-sensitive; a provider whose name differs in
				// any character falls through to the CryptoAPI branch.
				if ("Bit4id Universal Middleware Provider".equals(sProvName))
				{
					return new ProviderData(null,false,"bit4ipki.dll",ReaderInfo.CardATR.Bit4IDTouchAndSign);
				}
				else if ("Bit4id Universal Middleware Provider AUTH".equals(sProvName))
				{
					return new ProviderData(null,false,"bit4ipki_auth.dll",ReaderInfo.CardATR.Bit4IDTouchAndSign);
				}
				else if ("Bit4id Universal Middleware Provider DS".equals(sProvName))
				{
					return new ProviderData(null,false,"bit4ipki_ds.dll",ReaderInfo.CardATR.Bit4IDTouchAndSign);
				}
				else if ("Gemalto Classic Card CSP".equals(sProvName))
				{
					return new ProviderData(null,false,"gclib.dll",ReaderInfo.CardATR.Gemalto);
				}
				else if ("Oberthur Card Systems Cryptographic Provider".equals(sProvName))
				{
					return new ProviderData(null,false,"OCSCryptoki.dll",ReaderInfo.CardATR.Oberthur);
				}
				else
				{
					if ("Microsoft Base Smart Card Crypto Provider".equals(sProvName))
					{
						ProviderData pd = findPKCS11ProviderData(certificateContext.getX509Certificate());
						if (pd != null)
						{
							return pd; 	
						}
					}
						// The provider outlives the context that finally frees, so
						// bReleaseProvider is true and the caller owns the release.
						Provider provider = new Provider();
						provider.acquire(certificateContext);
						MicrosecSigner.getLogger().log(Level.INFO, "Provider acquired!");
						return new ProviderData(provider,true,null,null);
				}
		    }
		}
		catch (WinCryptWrapperException e)
		{
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
			MicrosecSigner.getLogger().exiting("WinCertStore", "findProviderData");
			return null;
		}
		finally
		{
			
			// Every return above passes through here, so the context and store are released on
			// each path; the exit log at the end is reached only when the certificate was not
			// found.
			if (certificateContext != null)
			{
				try
				{
					certificateContext.free();
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
			
			if (certificateStore != null)
			{
				try
				{
					certificateStore.close(0);
				}
				catch (WinCryptWrapperException e)
				{
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		MicrosecSigner.getLogger().exiting("WinCertStore", "findProviderData");
		return null;
	}

	/**
	 * Decrypts keys in envelope.
	 *
	 * @param envelope PKCS #7 EnvelopedData object.
	 */
	@Override
	public byte[] decryptPKCS7(byte[] envelope)
			throws CertificateEncodingException, PKCS7EnvelopedKeyTransTypeDataException {
		MicrosecSigner.getLogger().entering("WinCertStore", "decryptPKCS7");
		CertificateStore certificateStore = null;
		Message decEnvelope = null;
		try {
			certificateStore = new CertificateStore();
			certificateStore.open("MY");
			MicrosecSigner.getLogger().log(Level.INFO, "Certificate store opened!");

			// The envelope is wrapped in a Message and decrypted with the opened MY store as the
			// only store offered for the recipient.
			Message encEnvelope = new Message(envelope, true);
			decEnvelope = encEnvelope.decrypt(new CertificateStore[] { certificateStore });
			if (decEnvelope != null) {
				// Returning here still runs the finally block, which closes the store and logs the
				// exit.
				return decEnvelope.getMessage(true);
			}
		} catch (WinCryptWrapperException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
		} finally {
			if (certificateStore != null) {
				try {
					certificateStore.close(0);
				} catch (WinCryptWrapperException e) {
					MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				}
			}
			MicrosecSigner.getLogger().exiting("WinCertStore", "decryptPKCS7");
		}
		// Reached when decryption throws or yields no message, so such failures surface as this
		// exception rather than as a null return.
		throw new PKCS7EnvelopedKeyTransTypeDataException("Failed to decipher");
	}
}
