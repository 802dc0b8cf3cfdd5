/*
 * Drives a PKCS#11 smart card through the CryptokiWrapper. Each public operation loads and
 * initializes the library, walks the slot list and opens short-lived sessions on the tokens, then
 * unloads the library before returning. Certificates are listed or found by walking every slot
 * with a present token. Signing and decryption use the first slot whose token holds the requested
 * certificate, and pick the private key whose ID equals that certificate's ID. PIN entry goes
 * through performLoginRelatedTask, which runs a login, sign or decrypt task with up to three
 * attempts and uses two per-certificate PIN caches that outlive the single calls.
 */
package hu.lanroro.system.independent;

import hu.lanroro.applet.ui.PasswordDialog;
import hu.lanroro.applet.ui.ProgressDialog;
import hu.lanroro.cryptokiwrapper.Certificate;
import hu.lanroro.cryptokiwrapper.CryptokiWrapper;
import hu.lanroro.cryptokiwrapper.CryptokiWrapperException;
import hu.lanroro.cryptokiwrapper.PrivateKey;
import hu.lanroro.cryptokiwrapper.Session;
import hu.lanroro.cryptokiwrapper.Slot;
import hu.lanroro.wincryptwrapper.AlgId;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;

public class SmartCard extends SecurityDevice {

	/**
	 * Library handed to CryptokiWrapper in the constructor and returned by getLibrary.
	 */
	private final String library;

	/**
	 * ATR patterns; getInstance builds an instance only when PCSCScan reports a card matching
	 * them. getATR returns this same array.
	 */
	private final byte[][] atr;

	/**
	 * Created once in the constructor; loadLibrary and freeLibrary are called on it around every
	 * public operation, so the library is not held between calls.
	 */
	private CryptokiWrapper cryptokiWrapper;

	/**
	 * True from a successful initalizePKCS11 until the next successful uninitialize; it tells
	 * uninitialize whether finalizePKCS11 is owed.
	 */
	private boolean isInitialized = false;

	/**
	 * Token-login PINs keyed by certificate, read and written by LoginPerformer; they live as long
	 * as this object, so later operations on the same certificate need no new prompt.
	 */
	private HashMap<X509Certificate, String> globalPINCache;

	/**
	 * Key-level PINs keyed by certificate, used by SignPerformer and DecryptPerformer for keys
	 * that demand authentication on each use; kept apart from the login cache so both PINs for one
	 * certificate can be stored at once.
	 */
	private HashMap<X509Certificate, String> contextPINCache;

	protected SmartCard(String name, String library, byte[][] atr) {
		super(name);
		this.library = library;
		this.atr = atr;
		// The logger source joins "SmartCard" and the device name, e.g. a device named "X" logs as
		// "SmartCardX"; the other methods use the same form.
		String sourceClass = "SmartCard"+name;
		MicrosecSigner.getLogger().entering(sourceClass, "constructor");
		this.cryptokiWrapper = new CryptokiWrapper(library);
		this.globalPINCache = new HashMap<X509Certificate, String>();
		this.contextPINCache = new HashMap<X509Certificate, String>();
		MicrosecSigner.getLogger().exiting(sourceClass, "constructor");
	}

	public String getLibrary() {
		return this.library;
	}

	public byte[][] getATR() {
		return this.atr;
	}

	/**
	 * Builds a SmartCard only when PCSCScan finds an inserted card whose ATR fits atr; otherwise
	 * it throws a CryptokiWrapperException with code UNDEFINED instead of returning null.
	 */
	public static SmartCard getInstance(String name, String library,
			byte[][] atr) throws CryptokiWrapperException {

		String sourceClass = "SmartCard"+name;
		MicrosecSigner.getLogger().entering(sourceClass, "getInstance");
		
		PCSCScan pcscScan = PCSCScan.getInstance();
		if(pcscScan.isCardTypePresent(atr)) {
			MicrosecSigner.getLogger().log(Level.INFO, name+" - "+"Card type present");
			MicrosecSigner.getLogger().exiting(sourceClass, "getInstance");
			return new SmartCard(name, library, atr);
		}

		MicrosecSigner.getLogger().log(Level.INFO, name+" - "+"Card type not present");
		MicrosecSigner.getLogger().exiting(sourceClass, "getInstance");
		throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED,
				"Card type not present");
	}

	/**
	 * Loads and initializes the library and returns its slot list; each caller pairs it with
	 * uninitialize. NullPointerException is declared because callers catch it alongside wrapper
	 * errors.
	 */
	private Slot[] initialize() throws CryptokiWrapperException, NullPointerException {
		MicrosecSigner.getLogger().entering("SmartCard"+name, "initialize");
		
		Slot[] slots;
		// jelezzuk, hogy most inditott...
		isInitialized = false;

		// The flag was cleared first, so if loadLibrary or initalizePKCS11 throws, uninitialize
		// skips finalizePKCS11 and only frees the library.
		this.cryptokiWrapper.loadLibrary();

		cryptokiWrapper.initalizePKCS11();
		// Set only once initalizePKCS11 has returned, marking that finalizePKCS11 is now needed.
		isInitialized = true;

		slots = cryptokiWrapper.getSlotList();
		MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" Found " + slots.length + " slots");
		MicrosecSigner.getLogger().exiting("SmartCard"+name, "initialize");

		return slots;
	}

	@Override
	public void uninitialize() {
		MicrosecSigner.getLogger().entering("SmartCard"+name, "uninitialize");
		
		// If finalizePKCS11 throws, freeLibrary is skipped and the flag stays true. The next
		// uninitialize() then tries both steps again. A library that initialize() loaded but
		// could not initialize is freed all the same.
		try {
			if (isInitialized) {
				cryptokiWrapper.finalizePKCS11();
			}
			cryptokiWrapper.freeLibrary();
			isInitialized = false;
		} catch (CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, 
					name + " - " +" there were errors while uninit "+ name);
			MicrosecSigner.getLogger().log(Level.SEVERE, name + " - "+e.getMessage(), e);
		}
		MicrosecSigner.getLogger().exiting("SmartCard"+name, "uninitialize");
	}

	/**
	 * Lists every certificate on every present token, keyed as built in getCertificates(Slot[]);
	 * an initialization failure yields an empty map rather than an exception, and both the error
	 * path and the normal path unload the library.
	 */
	@Override
	public HashMap<String, X509Certificate> getCertificates() {
		
		HashMap<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();
		MicrosecSigner.getLogger().entering("SmartCard"+name, "getCertificates()");
		
		try {
				Slot[] slots;
				try{
					slots = initialize();
				}
				catch (CryptokiWrapperException e) {
					MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error while initializing slots");
					MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
					// initialize may have loaded the library before failing, so it is released
					// here before the empty map is returned.
					uninitialize();
					return certificates;
				}
				catch (NullPointerException e) {
					MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error while initializing slots");
					MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
					uninitialize();
					return certificates;
				}
			
				certificates = getCertificates(slots);
			
				// uninitializing
				uninitialize();
		}
		
		finally {
			MicrosecSigner.getLogger().exiting("SmartCard"+name, "getCertificates");	
		}
		return certificates;
	}

	/**
	 * Opens one session per slot that has a token and collects its certificates. A slot that
	 * throws a wrapper error or NullPointerException is logged and skipped, so one bad slot does
	 * not lose the others' certificates.
	 */
	private HashMap<String, X509Certificate> getCertificates(Slot[] slots) {

		MicrosecSigner.getLogger().entering("SmartCard"+name, "getCertificates(Slot[] slots)");
		
		HashMap<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

		// looking for the certificate on every slot
		for (Slot slot : slots) {
			try {
				Slot.Info slotinfo = slot.getInfo();
				// token present?
				if (slotinfo.IsTokenPresent()) {
					MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" Token present");

					// open session
					Session session = slot.openSession();
					try {
						// get certificates from the session
						Certificate[] certs = session.getCertificates();
						if (certs != null) {
							MicrosecSigner.getLogger().log(Level.INFO, 
									name + " - " +"Session has " + certs.length	+ " certificates");

							for (Certificate certificate : certs) {
								X509Certificate x509Cert = certificate.GetX509Certificate();
								// The key is the trimmed slot description followed by the decimal
								// serial, e.g. description "Reader A " and serial 4660 give
								// "Reader A4660"; a second certificate with the same key replaces
								// the first in the map.
								certificates.put(slotinfo.GetSlotDescription().trim() + x509Cert.getSerialNumber().toString(), x509Cert);
								MicrosecSigner.getLogger().log(Level.INFO, 
										name + " - " +"Loaded cert:"+	x509Cert.getSerialNumber().toString());
								
							}
						} else {
							MicrosecSigner.getLogger().log(Level.SEVERE, 
									name+" - "+"SmartCard-"+name+".getCertificates: certs is null :s");
						}
					} finally {
						// whatever happens, close the session
						session.close();
					}
				} else {
					MicrosecSigner.getLogger().log(Level.SEVERE, 
							name+" - "+" Token not present");
				}
			} catch (CryptokiWrapperException e) {
				MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			}
			catch (NullPointerException npe){
				MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+npe.getMessage(), npe);
			}
		}

		MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" returning " + certificates.size());
		MicrosecSigner.getLogger().exiting("SmartCard"+name, "getCertificates(Slot[] slots)");
		return certificates;

	}

	/**
	 * Searches the given slots in order and returns the token certificate equal to
	 * x509Certificate, or null; callers pass a one-element array to ask about a single slot. A
	 * wrapper error on one slot is logged and the next slot is tried, and the inner finally closes
	 * each session even when the match is returned from inside the loop.
	 */
	private Certificate getCert(X509Certificate x509Certificate, Slot[] slots) {

		Certificate cert = null;
		MicrosecSigner.getLogger().entering("SmartCard"+name, "getCert");

		try {
			// looking for the certificate on every slot
			for (Slot slot : slots) {
				try {
					// token present?
					if (slot.getInfo().IsTokenPresent()) {
						MicrosecSigner.getLogger().log(Level.INFO, 
								name + " - " +"Token present");
	
						// open session
						Session session = slot.openSession();
	
						try {
							// get certificates from the session
							Certificate[] certs = session.getCertificates();
							if (certs != null) {
								for (Certificate certificate : certs) {
									X509Certificate x509Cert = certificate
											.GetX509Certificate();
									// X509Certificate.equals compares the encoded certificates, so
									// the card's copy must be byte-identical to the one requested.
									if (x509Certificate.equals(x509Cert)) {
										MicrosecSigner.getLogger().log(Level.INFO, 
												name + " - " +" Certificate Found!");
										return certificate;
									}
								}
							} else {
								MicrosecSigner.getLogger().log(Level.INFO, 
										name + " - " +" Certificates is null :S");
							}
						} finally {
							// whatever happens, close the session
							session.close();
						}
					} else {
						MicrosecSigner.getLogger().log(Level.INFO, 
								name + " - " + " Token not present");
					}
				} catch (CryptokiWrapperException e) {
					MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
				}
			}

			MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" Certificate Not Found!");
			return cert;
		} finally
		{
			MicrosecSigner.getLogger().exiting("SmartCard"+name, "getCert");
		}
	}

	/**
	 * Reports whether any present token holds this exact certificate; initialization errors give
	 * false, and the finally block unloads the library on every return.
	 */
	@Override
	public boolean containsCertificate(X509Certificate x509Certificate) {
		MicrosecSigner.getLogger().entering("SmartCard"+name, "containsCertificate");
		
		boolean result = false;
		// initializing
		try {
			Slot[] slots = initialize();
			MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" Found " + slots.length+ " slots");
		
			if (getCert(x509Certificate, slots) != null) {
				MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" yes ");
				result = true;
			} else {
				MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" no ");
			}

			return result;
		} catch (CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error: returning false");
			return false;
		}
		catch(NullPointerException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error: returning false");
			return false;
		}
		finally {
			// release
			uninitialize();
			MicrosecSigner.getLogger().exiting("SmartCard"+name, "containsCertificate");
		}

	}

	/**
	 * Signs one hash by wrapping it in a one-element list; only this path passes true, which lets
	 * a PIN-pad reader be used.
	 */
	@Override
	public byte[] signHash(X509Certificate x509Certificate, byte[] baHash) {

		MicrosecSigner.getLogger().entering("SmartCard"+name, "signHash");
		ArrayList<byte[]> baHashes = new ArrayList<byte[]>();
		baHashes.add(baHash);

		ArrayList<byte[]> signed = signHashes(x509Certificate, baHashes, true);
		// With one hash in, signHashes returns either null or a list holding exactly one
		// signature, so get(0) is that signature.
		byte[] result = signed != null ? signed.get(0) : null;

		MicrosecSigner.getLogger().exiting("SmartCard"+name, "signHash");
		return result;
	}

	@Override
	public ArrayList<byte[]> signHashes(X509Certificate x509Certificate, ArrayList<byte[]> baHashes) {
		return signHashes(x509Certificate, baHashes, false);
	}

	/**
	 * Signs each hash with the key matching x509Certificate on the first slot whose token holds
	 * that certificate, returning signatures in input order; no later slot is tried once a match
	 * is found. Any login, key or signing failure returns null, and signatures already made are
	 * dropped. The finally block unloads the library and closes the progress dialog.
	 */
	private ArrayList<byte[]> signHashes(X509Certificate x509Certificate, ArrayList<byte[]> baHashes,
			boolean enableProtectedAuthentication) {
			
		MicrosecSigner.getLogger().entering("SmartCard"+name, "signHashes");
		ArrayList<byte[]> signedHashes = new ArrayList<byte[]>();

		// The dialog's maximum is the number of hashes, and advance is called once per signed
		// hash.
		ProgressDialog progd = new ProgressDialog(MicrosecSigner.rbLangResource.getString("signing_document")
				+ ": "+name, baHashes.size());
		try {
			Slot[] slots = initialize();

			for (Slot slot : slots) {
				MicrosecSigner.getLogger().log(Level.INFO, name + " - "+" Token present");
				// getCert opens and closes its own session; the signing sessions below are opened
				// afresh, one per hash.
				Certificate certificate = getCert(x509Certificate,
						new Slot[] { slot });

				if (certificate != null) {
					MicrosecSigner.getLogger().log(Level.INFO, 
							name + " - " +" Certificate found!");

					// a 36 byte hash is used as is, otherwise the algorithm ID prefix is added
					for (byte[] baHash : baHashes) {
						byte[] baHashWithAlgID = ((baHash.length == 36) ? baHash
								: this.addAlgIDPrefix(baHash));
						// A fresh session per hash means login and, for always-authenticate keys,
						// the key PIN run again for each hash; off the PIN-pad path the PIN caches
						// answer these runs after the first success without a new prompt.
						Session session = slot.openSession();
						try {
							Slot.TokenInfo tokenInfo = slot.getTokenInfo();

							// Protected authentication needs all three: the caller's flag (set
							// only by signHash), exactly one hash, and a token that reports a
							// protected authentication path. signHashes with two hashes therefore
							// never uses the PIN pad.
							boolean allowProtectedAuthentication = enableProtectedAuthentication
									&& baHashes.size() == 1 && tokenInfo.IsProtectedAuthenticationPath();

							// The token's login-required flag decides whether a login is done, and
							// the PIN comes from the global cache.
							LoginPerformer loginPerformer = new LoginPerformer(tokenInfo.GetLabel(),
									x509Certificate, this.globalPINCache, 
									tokenInfo.IsLoginRequired(), allowProtectedAuthentication, 
									session);
							
							if(!performLoginRelatedTask(loginPerformer)){
								MicrosecSigner.getLogger().log(Level.SEVERE, "Failed to login! Returning null");
								return null;
							}
							
							try {
								PrivateKey[] pKeys = session.getPrivateKeys();

								PrivateKey signingKey = null;
								// There is no break, so if several keys share the certificate's
								// ID, the last one listed is used.
								for (int i = 0; i < pKeys.length; i++) {
									if (Arrays.equals(pKeys[i].GetID(), certificate.GetID())) {
										signingKey = pKeys[i];
									}
								}
								

								if (signingKey == null) {
									MicrosecSigner.getLogger().log(Level.SEVERE, 
											name + " - " +" Signing Key not found");
									return null;
								}
								
								// doAuthenticate here is the key's always-authenticate flag, so a
								// second PIN, cached in contextPINCache, is asked for only for
								// such keys.
								SignPerformer signPerformer = new SignPerformer(signingKey.GetLabel(), 
										x509Certificate, this.contextPINCache, 
										signingKey.IsAlwaysAuthenticate(), allowProtectedAuthentication, 
										signingKey, baHashWithAlgID);
								
								if(!performLoginRelatedTask(signPerformer)){
									MicrosecSigner.getLogger().log(Level.SEVERE, 
											"Failed to sign! Returning null");
									return null;
								}
								
								signedHashes.add(signPerformer.getSignedBytes());
								progd.advance();
							} finally {
								// Logout sits in a finally block so a failed or abandoned
								// signature still ends the login before the session closes; it is
								// skipped when the token needed no login.
								if (tokenInfo.IsLoginRequired()) {
									session.logout();
								}
							}
						} finally {
							session.close();
						}
					}
					
					return signedHashes;
					
				} 
				else{
					MicrosecSigner.getLogger().log(Level.INFO, 
							name + " - " +"Certificate not found");
				}
			}
			MicrosecSigner.getLogger().log(Level.SEVERE, 
					name + " - " +" Error or certificate not found!");
			// Reached when no slot's token holds the certificate, including when there are no
			// slots.
			return null;
		} catch (CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error: returning null");
			return null;
		}
		catch(NullPointerException npe) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+npe.getMessage(), npe);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error: returning null");
			return null;
		}
		finally {
			// release
			uninitialize();
			progd.dispose();
			MicrosecSigner.getLogger().exiting("SmartCard"+name, "signHashes");	
		}

	}

	/**
	 * Maps the CALG hash id to the matching RSA mechanism and looks for it in the mechanism list
	 * of each token that holds the certificate. Returns true on the first match; returns false for
	 * any other hash id, when no token lists the mechanism, or on errors.
	 */
	@Override
	public boolean isHashAlgorithmSupported(X509Certificate x509Certificate, long lHashAlgorithm) {
		
		MicrosecSigner.getLogger().entering("SmartCard"+name, "isHashAlgorithmSupported");
		try {
			long lMechanism;
			if (lHashAlgorithm == AlgId.CALG_SHA1) {
				lMechanism = MicrosecSigner.CKM_SHA1_RSA_PKCS;
			} else if (lHashAlgorithm == AlgId.CALG_SHA256) {
				lMechanism = MicrosecSigner.CKM_SHA256_RSA_PKCS;
			} else {
				MicrosecSigner.getLogger().log(Level.SEVERE, 
						"Unknown hash algid!  Returning false");
				return false;
			}
		
			MicrosecSigner.getLogger().log(Level.INFO, name+" - "+" looking for "+ lMechanism);
		
			Slot[] slots = initialize();
			// Unlike signing, every slot holding the certificate is checked, so a later token can
			// still report the mechanism.
			for (Slot slot : slots) {
				Certificate cert = this
						.getCert(x509Certificate, new Slot[] { slot });
		
				if (cert != null) {
					MicrosecSigner.getLogger().log(Level.INFO, 
							name + " - " +" Token present");
					Slot.TokenInfo ti = slot.getTokenInfo();
					long[] mechanismList = ti.get_MechanismList();
					for (int i = 0; i < mechanismList.length; i++) {
						MicrosecSigner.getLogger().log(Level.INFO, name + " - " + mechanismList[i] + " ");
						if (lMechanism == mechanismList[i]) {
							MicrosecSigner.getLogger().log(Level.INFO,  
									name + " - " + "\nMechanism found!");
							return true;
						}
					}
					MicrosecSigner.getLogger().log(Level.SEVERE, name + " - " + 
							"\nSmartCard.isHashAlgorithmSupported: Mechanism not found!");	
				}
			}
			// nothing happened... fully failed
			return false;
		} catch (CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error: returning false");
			return false;
		}
		catch(NullPointerException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Error: returning false");
			return false;
		}
		finally {
			// release
			uninitialize();
			MicrosecSigner.getLogger().exiting("SmartCard"+name, "isHashAlgorithmSupported");
		}
	}

	/**
	 * Decrypts each encrypted key with the private key matching x509Certificate on the first slot
	 * whose token holds it, and returns the results in input order; any failure returns null.
	 * Protected authentication is never offered, so when a PIN is needed it comes from a cache or
	 * a password dialog.
	 */
	@Override
	public ArrayList<byte[]> decryptKeys(X509Certificate x509Certificate, ArrayList<byte[]> baEncKeys) {

		MicrosecSigner.getLogger().entering("SmartCard"+name, "decryptKeys");
		ArrayList<byte[]> baKeys = new ArrayList<byte[]>();

		ProgressDialog progd = new ProgressDialog(MicrosecSigner.rbLangResource.getString("decrypting")
				+ ": "+name, baEncKeys.size());
		try {
			Slot[] slots = initialize();

			for (Slot slot : slots) {
				MicrosecSigner.getLogger().log(Level.INFO, 
						name + " - "+"Trying slot: "+slot);
				Certificate certificate = getCert(x509Certificate, new Slot[] { slot });

				if (certificate != null) {
					MicrosecSigner.getLogger().log(Level.INFO, 
							name + " - " +" Certificate found!");

					for (byte [] baEncKey : baEncKeys) {
						Session session = slot.openSession();
						Slot.TokenInfo tokenInfo = slot.getTokenInfo();							
						
						//for decryption we do not enable protected authentication
						boolean allowProtectedAuthentication = false;
						
						try {
							LoginPerformer loginPerformer = new LoginPerformer(tokenInfo.GetLabel(),
									x509Certificate, this.globalPINCache, 
									tokenInfo.IsLoginRequired(), allowProtectedAuthentication, 
									session);
							
							if(!performLoginRelatedTask(loginPerformer)){
								MicrosecSigner.getLogger().log(Level.SEVERE, "Failed to login! Returning null");
								return null;
							}
							
							try {
								PrivateKey[] pKeys = session.getPrivateKeys();
								PrivateKey decKey = null;
								for (int i = 0; i < pKeys.length; i++) {
									if (Arrays.equals(pKeys[i].GetID(), certificate.GetID())) {
										decKey = pKeys[i];
									}
								}

								// With no key carrying the certificate's ID, the whole call fails
								// rather than trying another slot.
								if (decKey == null) { 
									return null;		
								}
								
								DecryptPerformer decryptPerformer = new DecryptPerformer(decKey.GetLabel(), 
										x509Certificate, this.contextPINCache, 
										decKey.IsAlwaysAuthenticate(), allowProtectedAuthentication, 
										decKey, baEncKey);
								
								if(!performLoginRelatedTask(decryptPerformer)){
									MicrosecSigner.getLogger().log(Level.SEVERE, 
											"Failed to decrypt! Returning null");
									return null;
								}
								
								baKeys.add(decryptPerformer.getDecryptedBytes());
								progd.advance();
							} finally {
								if (tokenInfo.IsLoginRequired()) {
									session.logout();
								}
							}
						} finally {
							session.close();
						}
					}	
					
					return baKeys;
				} 
				else{
					MicrosecSigner.getLogger().log(Level.INFO, 
							name + " - " +"Certificate not found");
				}
			}

			// Reached when no slot's token holds the certificate.
			return null;
		} catch (CryptokiWrapperException e) {
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Returning null");
			return null;
		}
		catch(NullPointerException e){
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);
			MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+"Returning null");
			return null;
		}
		finally {
			// release
			uninitialize();
			progd.dispose();
			MicrosecSigner.getLogger().exiting("SmartCard"+name, "decryptKeys");	
		}
	}

	/**
	 * Decrypts a PKCS#7 enveloped message: the first key-transport recipient whose certificate is
	 * on this card has its encrypted content key decrypted on the card, and that key then
	 * deciphers the content. Returns null when no recipient matches or the key decryption fails;
	 * exceptions from parsing and deciphering reach the caller.
	 */
	@Override
	public byte[] decryptPKCS7(byte[] envelope) 
			throws CertificateEncodingException, PKCS7EnvelopedKeyTransTypeDataException {	
		
		//we need only the decrypted key from the this device
		PKCS7EnvelopedKeyTransTypeData cmsData = 
				new PKCS7EnvelopedKeyTransTypeData(envelope); 		
		
		List<KeyTransRecipientInfo> recInfos = cmsData.getKeyTransRecInfos();
		// try every recipient infos. This should be minimal
		byte[] key; 
		for(KeyTransRecipientInfo info : recInfos){		
			RecipientIdentifier recId = info.getRecipientIdentifier();
			// Each lookup reads all certificates off the card again, loading and unloading the
			// library each time.
			X509Certificate recipientCertificate = this.findCertificateForRecipientId(recId);
			if(recipientCertificate==null){
				//the certificate is not here, try the next recipient
				continue;
			}
			else{
				ASN1OctetString encryptedKey = info.getEncryptedKey();
				ArrayList<byte[]> encryptedKeys = new ArrayList<byte[]>();
				encryptedKeys.add(encryptedKey.getOctets());
				ArrayList<byte[]> decryptedKeys = this.decryptKeys(recipientCertificate, encryptedKeys);
				// A recipient found on the card whose key fails to decrypt ends the search; later
				// recipients are not tried.
				if (decryptedKeys == null) {
					return null;
				}
				key = decryptedKeys.get(0);
				return cmsData.decipher(key);
			}
		}
		
		MicrosecSigner.getLogger().log(Level.INFO,"Certificate not found! returning null");
		return null;		
	}
	
	/**
	 * Reads every certificate on the card and builds, for each, a RecipientIdentifier from its
	 * issuer and serial number; the first one equal to recId is returned, or null if none is. Only
	 * recipients identified by issuer and serial number can match this way.
	 */
	private X509Certificate findCertificateForRecipientId(
			RecipientIdentifier recId) throws CertificateEncodingException {

		MicrosecSigner.getLogger().entering("MicrosecSigner", "findCertificateForRecipientId");

		HashMap<String, X509Certificate> certs = this.getCertificates();

		Iterator<Map.Entry<String, X509Certificate>> certIT = certs.entrySet()
				.iterator();

		Map.Entry<String, X509Certificate> entry;
		X509Certificate cert = null;
		while (certIT.hasNext()) {
			entry = certIT.next();
			cert = entry.getValue();
			RecipientIdentifier testRecId = new RecipientIdentifier(
					new IssuerAndSerialNumber(org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded())));

			if (testRecId.equals(recId)) {
				return cert;
			}
		}
		MicrosecSigner.getLogger().exiting("MicrosecSigner", "findCertificateForRecipientId");
		
		return null;
	}
	
	/**
	 * Signals that one attempt of a PIN-related task failed; performLoginRelatedTask catches it
	 * and may retry.
	 */
	private class PINRelatedTaskPerformerException extends Exception{
		
		private static final long serialVersionUID = 1L;

		public PINRelatedTaskPerformerException(String message) {
			super(message);
		}
	}
	
	/**
	 * Shared state for the three PIN-using tasks: the label shown when asking for the PIN, the
	 * certificate used as the cache key, the cache to read and write, whether a PIN is needed, and
	 * whether the PIN-pad path may be used. Subclasses set these fields directly in their
	 * constructors.
	 */
	private abstract class PINRelatedTaskPerformer{
		
		protected String label;
		protected X509Certificate x509Certificate;
		protected HashMap<X509Certificate, String> pinCache;
		protected boolean doAuthenticate;
		protected boolean allowProtectedAuthPath;
		
		public boolean allowProtectedAuthPath() {
			return allowProtectedAuthPath;
		}

		public boolean doAuthenticate() {
			return doAuthenticate;
		}

		public HashMap<X509Certificate, String> getPINCache() {
			return pinCache;
		}

		public X509Certificate getX509Certificate() {
			return x509Certificate;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * This is the only abstracted method
		 * @param PIN several options:
		 * not null if used against normal PIN (not kps, not code-reader)
		 * null if kps
		 */
		public abstract void performTask(String PIN) throws PINRelatedTaskPerformerException;
		
	}
	
	/**
	 * Signs unsignedBytes with signingKey, passing the PIN (null on a PIN pad) to the key; the
	 * result is read with getSignedBytes after a successful run.
	 */
	private class SignPerformer extends PINRelatedTaskPerformer{
		
		byte[] signedBytes;
		byte[] unsignedBytes;
		PrivateKey signingKey;
		
		public SignPerformer(String label, X509Certificate x509Certificate, 
				HashMap<X509Certificate, String> pinCache, boolean doAuthenticate, 
				boolean allowProtectedAuthPath, PrivateKey signingKey, byte[] unsignedBytes) {
			super();
			// The prompt is the localized signing-PIN text followed by the key label;
			// LoginPerformer and DecryptPerformer use the global-PIN text instead.
			this.label = MicrosecSigner.rbLangResource.getString("entersigningpin")+": "+label;
			this.x509Certificate = x509Certificate;
			this.pinCache = pinCache;
			this.doAuthenticate = doAuthenticate;
			this.allowProtectedAuthPath = allowProtectedAuthPath;
			this.signingKey = signingKey;
			this.unsignedBytes = unsignedBytes;
			this.signedBytes = null;
			MicrosecSigner.getLogger().log(Level.INFO, "SignPerformer created: \n\t" +
					"doAuthenticate: "+doAuthenticate+"\n" +
							"\t"+
							"allowProtectedAuthPath: "+allowProtectedAuthPath);
		}	
		
		@Override
		public void performTask(String PIN) throws PINRelatedTaskPerformerException {
			MicrosecSigner.getLogger().entering("SignPerformer", "performTask");
			try {
				signedBytes = signingKey.sign(unsignedBytes, PIN);
			} catch (CryptokiWrapperException e) {
				MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				// The wrapper error is logged here and replaced, so the caller only learns that
				// this attempt failed.
				throw new PINRelatedTaskPerformerException("Sign failed");
			}finally{
				MicrosecSigner.getLogger().exiting("SignPerformer", "performTask");
			}
		}
		
		public byte[] getSignedBytes() {
			return signedBytes;
		}
	}
	
	/**
	 * Same pattern as SignPerformer, but decrypts encryptedBytes with decKey; getDecryptedBytes
	 * stays null until a run succeeds.
	 */
	private class DecryptPerformer extends PINRelatedTaskPerformer{
		
		byte[] decryptedBytes;
		byte[] encryptedBytes;
		PrivateKey decKey;
		
		public DecryptPerformer(String label, X509Certificate x509Certificate, 
				HashMap<X509Certificate, String> pinCache, boolean doAuthenticate, 
				boolean allowProtectedAuthPath, PrivateKey decKey, byte[] encryptedBytes) {
			super();
			this.label = MicrosecSigner.rbLangResource.getString("enterglobalpin")+": "+label;
			this.x509Certificate = x509Certificate;
			this.pinCache = pinCache;
			this.doAuthenticate = doAuthenticate;
			this.allowProtectedAuthPath = allowProtectedAuthPath;
			this.decKey = decKey;
			this.encryptedBytes = encryptedBytes;
			this.decryptedBytes = null;
			MicrosecSigner.getLogger().log(Level.INFO, "DecryptPerformer created: \n\t" +
					"doAuthenticate: "+doAuthenticate+"\n" +
							"\t"+
							"allowProtectedAuthPath: "+allowProtectedAuthPath);
		}
		
		
		@Override
		public void performTask(String PIN) throws PINRelatedTaskPerformerException{
			MicrosecSigner.getLogger().entering("DecryptPerformer", "performTask");
			try {
				decryptedBytes = decKey.decrypt(encryptedBytes, PIN);
			} catch(CryptokiWrapperException e){
				MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				throw new PINRelatedTaskPerformerException("Sign failed");
			}finally{
				MicrosecSigner.getLogger().exiting("DecryptPerformer", "performTask");
			}
		}
		
		public byte[] getDecryptedBytes() {
			return decryptedBytes;
		}
		
	}
			
	/**
	 * Logs the session in as USER with the supplied PIN; when doAuthenticate is false, performTask
	 * does nothing and counts as a success, so callers can run it unconditionally.
	 */
	private class LoginPerformer extends PINRelatedTaskPerformer{
		
		Session session;
		
		public LoginPerformer(String label, X509Certificate x509Certificate, 
				HashMap<X509Certificate, String> pinCache, boolean doAuthenticate, 
				boolean allowProtectedAuthPath, Session session) {
			super();
			this.label = MicrosecSigner.rbLangResource.getString("enterglobalpin")+": "+label;
			this.x509Certificate = x509Certificate;
			this.pinCache = pinCache;
			this.doAuthenticate = doAuthenticate;
			this.allowProtectedAuthPath = allowProtectedAuthPath;
			this.session = session;
			MicrosecSigner.getLogger().log(Level.INFO, "LoginPerformer created: \n\t" +
					"doAuthenticate: "+doAuthenticate+"\n" +
							"\t"+
							"allowProtectedAuthPath: "+allowProtectedAuthPath);
		}

		@Override
		public void performTask(String PIN) throws PINRelatedTaskPerformerException {
			MicrosecSigner.getLogger().entering("LoginPerformer", "performTask");
			try {
				if (doAuthenticate)
					session.login(Session.UserType.USER, PIN);
			} catch (CryptokiWrapperException e) {
				MicrosecSigner.getLogger().log(Level.SEVERE, e.getMessage(), e);
				throw new PINRelatedTaskPerformerException("Login failed");
			}finally{
				MicrosecSigner.getLogger().exiting("LoginPerformer", "performTask");
			}
		}
		
	}
	
	
	
	/**
	 * This method performs the task given by the user depending on the
	 * arguments he gave in the class that inherits from PINRelatedTaskPerformer
	 * To continue, this method requires an opened session related to the X509Certificate.
	 * The session should be closed in a <code>finally</code> block
	 * @param taskPerformer <code>SignPerformer</code> or <code>DecryptPerformer</code> or
	 * <code>LoginPerformer</code> as needed
	 * @return true if the task was performed, false otherwise
	 */
	private boolean performLoginRelatedTask(PINRelatedTaskPerformer taskPerformer){
		// Returns true when the task succeeds within three attempts, false when the user cancels
		// the password dialog or the third attempt fails; a cancel ends at once without retrying.
		MicrosecSigner.getLogger().entering("SmartCard", "performLoginRelatedTask");

		try{
			HashMap<X509Certificate, String> pinCache = taskPerformer.getPINCache();
			X509Certificate x509Certificate = taskPerformer.getX509Certificate();

			// trying to perform the task at most 3 times
			for (int i = 0; i < 3; i++) {					
				// The cached PIN is the starting value; when no authentication is needed it is
				// passed on unchanged, possibly as null.
				String PIN = pinCache.get(x509Certificate);
				ProgressDialog usePINPadDialog = null;

				try {
					if (taskPerformer.doAuthenticate()) {
						MicrosecSigner.getLogger().log(Level.INFO, 
								name + " - "+"PIN required");
						if(taskPerformer.allowProtectedAuthPath()) {
							MicrosecSigner.getLogger().log(Level.INFO, 
									name + " - " +" Login using pinpad");
							// The reader collects the PIN itself; the progress dialog with no
							// steps only shows the label and stays up while performTask runs.
							PIN = null; // no PIN needed
							usePINPadDialog = new ProgressDialog("PIN-pad: "+taskPerformer.getLabel(), 0);
						} else {
							MicrosecSigner.getLogger().log(Level.INFO, 
									name + " - " +" Login using PIN window");

							// normal PIN input in a password dialog
							PIN = pinCache.get(x509Certificate);
							// Only a cache miss opens the dialog, so after one success the same
							// certificate's operations reuse the PIN without a prompt.
							if (PIN == null) {
								PasswordDialog pd = new PasswordDialog(taskPerformer.getLabel());
								PIN = pd.getPassword();
								pd.dispose();
							}
							// A null from the dialog is taken as a cancel.
							if (PIN == null){
								MicrosecSigner.getLogger().log(Level.INFO, 
										name + " - " +" User cancelled login");
								return false;
							}
							MicrosecSigner.getLogger().log(Level.INFO, 
									name + " - " +" PIN acquired");
						}
					}
					MicrosecSigner.getLogger().log(Level.INFO, 
							name + " - " +" trying to perform. Attempt: " + (i + 1));
					try {
						taskPerformer.performTask(PIN);
						MicrosecSigner.getLogger().log(Level.INFO,name + " - " + "  Performed!");
						//putPINinCache
						pinCache.put(x509Certificate, PIN);
						break;
					} catch (PINRelatedTaskPerformerException e) {
						MicrosecSigner.getLogger().log(Level.SEVERE, 
								name+" - "+"Login error!");
						MicrosecSigner.getLogger().log(Level.SEVERE, name+" - "+e.getMessage(), e);

						JOptionPane.showMessageDialog(null, 
								MicrosecSigner.rbLangResource.getString("login_error"),
								"Error",
								JOptionPane.ERROR_MESSAGE);


						// Dropping the cached PIN makes the next attempt prompt again: a stale
						// cached PIN fails on attempt 1, is removed, and attempt 2 opens the
						// dialog.
						pinCache.remove(x509Certificate);
						// i == 2 is the third attempt, so failure is reported here; otherwise the
						// loop would end and fall through to return true.
						if (i == 2) {
							MicrosecSigner.getLogger().log(Level.SEVERE, 
									name+" - "+"Login completely failed! - returning false");
							JOptionPane.showMessageDialog(null, 
									MicrosecSigner.rbLangResource.getString("error_opening_device"),
									"Error",
									JOptionPane.ERROR_MESSAGE);
							return false;
						}
					}
				} finally {
					// Runs after every attempt, including failures and cancels, so the PIN-pad
					// dialog never outlives its attempt.
					if (usePINPadDialog != null) {
						usePINPadDialog.dispose();
						usePINPadDialog = null;
					}
				}
			}
			
			return true;
		}
		
		finally{
			MicrosecSigner.getLogger().exiting("SmartCard", "performLoginRelatedTask");
		}
	}

}
