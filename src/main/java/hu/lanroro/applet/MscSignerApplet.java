/*
 * Exposes a browser-scriptable signing and decryption front end: page scripts call the public
 * methods, and each one logs entry, delegates to the single mscSigner built at the end of init,
 * logs the result and returns it. init must run first, because it reads the applet parameters that
 * set debug logging, the logo, certificate filters and the error channel, and only then builds
 * mscSigner. destroy releases the signer and the log handlers. The static LOGGER and its log file
 * are shared with getLog, which reads the file back, and with the signer through getLogger.
 */
package hu.lanroro.applet;

import hu.lanroro.applet.ui.ProgressDialog;
import hu.lanroro.system.independent.MicrosecSigner;
import hu.lanroro.system.independent.MscLoggingInterFace;
import hu.lanroro.wincryptwrapper.AlgId;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class MscSignerApplet extends JApplet implements MscLoggingInterFace {
	private static final long serialVersionUID = 1L;
	private static final String unFormattedVersion = "1.1.13";
	private static final Logger LOGGER = Logger
	.getLogger(MscSignerApplet.class.getName());
	/**
	 * Set only after the file handler is attached in init; getLog checks it before trying to open
	 * the file.
	 */
	private static boolean hasPersistentLogging = false;
	/**
	 * The log file sits in the JVM temp directory, so its location depends on java.io.tmpdir on
	 * the client machine.
	 */
	private static final String logpath = System.getProperty("java.io.tmpdir")
	+ "/MscSignerApplet.log";
	private Image m_ImageESzigno;
	/**
	 * Defaults to true; init only turns it off when the drawLogo parameter is "false" or cannot be
	 * read.
	 */
	private boolean drawLogo = true;
	/**
	 * Holds "internal", "javascript:funcName" or both; showError searches it for each marker
	 * separately.
	 */
	private String errorCallback = "internal";
	private MicrosecSigner mscSigner;
	private boolean onlyQC;
	private boolean onlySigning;
	/**
	 * Null means the no-argument constructor was used and init must read the debug parameter; the
	 * boolean constructor fixes it in advance.
	 */
	private Boolean debug = null;
	/**
	 * Static but reassigned by every constructor, so the most recently built instance decides the
	 * language for all instances.
	 */
	private static ResourceBundle rbLangResource = null;

	public MscSignerApplet() {
		rbLangResource = ResourceBundle.getBundle(
		"resources/MicrosecSignerAppletBundle", Locale.getDefault());
	}

	public MscSignerApplet(boolean debug) {
		rbLangResource = ResourceBundle.getBundle(
		"resources/MicrosecSignerAppletBundle", Locale.getDefault());
		this.debug = debug;
	}
	/**
	 * Each getParameter call is wrapped so that a failure falls back to a default instead of
	 * aborting init; for example a failed drawLogo read gives "false", which skips getImage
	 * entirely.
	 */
	public void init() {
		if (debug == null) {
			String sIsDebug;
			try {
				sIsDebug = getParameter("debug");
			} catch (Exception e1) {
				e1.printStackTrace();
				sIsDebug = "on";
			}
			// Debug is on unless the parameter is exactly "off" in any letter case, so a missing
			// parameter, "no" or "0" all enable it.
			if (sIsDebug == null || !sIsDebug.toLowerCase().equals("off")) {
				debug = true;
			} else {
				debug = false;
			}

		}
		if (debug) {
			System.err.println("MscSignerApplet: Debug on");
			LOGGER.setLevel(Level.ALL);
			try {
				// If creating the handler fails, the exception is only printed,
				// hasPersistentLogging stays false, and getLog later shows an error instead of
				// reading.
				FileHandler fh = new FileHandler(logpath);
				fh.setFormatter(new LogFormatter());
				LOGGER.addHandler(fh);
				System.err.println("MscSignerApplet: Log: " + logpath);
				hasPersistentLogging = true;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("MscSignerApplet: Debug off");
			// With level OFF nothing is written, even though the entering and exiting calls below
			// still run.
			LOGGER.setLevel(Level.OFF);
		}
		ProgressDialog pd = new ProgressDialog(rbLangResource
				.getString("pls_wait") + "... "
				+ rbLangResource.getString("loading"),
				0);

		// drawLogo is true unless the param says false, so the logo's URL is needed by default
		URL imgURL = getClass().getResource("/resources/eszigno.gif");
		try {
			// in case of logo
			String sdrawLogo;
			try {
				sdrawLogo = getParameter("drawLogo");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				sdrawLogo = "false";
			}
			// Only "true" and "false" in any letter case change the flag; any other value leaves
			// the default of true.
			if (sdrawLogo != null && sdrawLogo.toLowerCase().equals("true")) {
				drawLogo = true;
			} else if (sdrawLogo != null
					&& sdrawLogo.toLowerCase().equals("false"))
				drawLogo = false;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failed to load eszigno.gif");
			drawLogo = false;
		}

		// The 66 by 67 size matches the size paint draws the image at; without a logo the applet
		// shrinks to a single pixel.
		if (drawLogo) {
			setSize(66, 67);
			m_ImageESzigno = getImage(imgURL);
		} else {
			setSize(1, 1);
			m_ImageESzigno = null;
		}
		onlySigning = false;
		String sDisplayOnlySigningCertificates;
		try {
			sDisplayOnlySigningCertificates = getParameter("displayOnlySigningCertificates");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			sDisplayOnlySigningCertificates = "false";
		}
		// Any value other than "true", including a missing parameter, leaves onlySigning false,
		// which the deprecated selectCertificate reads.
		if (sDisplayOnlySigningCertificates != null
				&& sDisplayOnlySigningCertificates.toLowerCase().equals("true"))
			onlySigning = true;

		onlyQC = false;
		String sDisplayOnlyCertificatesWithQCStatements;
		try {
			sDisplayOnlyCertificatesWithQCStatements = getParameter("displayOnlyCertificatesWithQCStatements");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			sDisplayOnlyCertificatesWithQCStatements = "false";
		}
		if (sDisplayOnlyCertificatesWithQCStatements != null
				&& sDisplayOnlyCertificatesWithQCStatements.toLowerCase()
				.equals("true"))
			onlyQC = true;

		// Error callback (internal || javascript:function)
		try {
			// A missing parameter yields null from getParameter and is replaced by "internal", so
			// showError always has a non-null string to search.
			errorCallback = getParameter("errorCallback");
			if (errorCallback == null)
				errorCallback = "internal";
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			errorCallback = "internal";
		}

		// The applet is passed in twice; because it implements MscLoggingInterFace, the signer can
		// reach the shared LOGGER through getLogger.
		mscSigner = new MicrosecSigner(rbLangResource, this, this);
		super.init();
		// The loading dialog is closed only after the signer exists, so it stays visible for the
		// whole setup.
		pd.dispose();
	};

	/**
	 * Uninitializes the signer before the superclass teardown, then detaches every handler.
	 */
	public void destroy() {
		LOGGER.entering("MscSignerApplet", "destroy");

		mscSigner.uninitialize();
		super.destroy();
		LOGGER.exiting("MscSignerApplet", "destroy");
		// init adds the log file's handler again
		for (Handler handler : LOGGER.getHandlers()) {
			LOGGER.removeHandler(handler);
			// Closing each handler releases the log file, so a later init can open a fresh
			// FileHandler on the same path.
			handler.close();
		}
	};

	public void paint(Graphics g) {
		super.paint(g);
		// The background is set to white on every paint while the logo is drawn at the fixed size
		// chosen in init.
		if (drawLogo) {
			setBackground(Color.WHITE);
			g.drawImage(m_ImageESzigno, 0, 0, 66, 67, this);
		}
	};

	@Deprecated
	public String selectCertificate() {
		LOGGER.entering("MscSignerApplet", "selectCertificate");
		String ret;
		// With displayOnlySigningCertificates set only signing certificates are offered; otherwise
		// all four categories are, and the qualified filter always comes from the
		// displayOnlyCertificatesWithQCStatements parameter.
		if (onlySigning)
			ret = mscSigner.selectCertificate(true, false, false, false,
					onlyQC);
		else
			ret = mscSigner.selectCertificate(true, true, true, true, onlyQC);

		LOGGER.log(Level.INFO, "Returning: \n" + ret);
		LOGGER.exiting("MscSignerApplet", "selectCertificate");
		return ret;
	}

	/**
	 * Lets the page choose the certificate categories per call instead of relying on the applet
	 * parameters.
	 */
	public String selectCertificate(boolean signingCerts, boolean authCerts,
			boolean encCerts, boolean others, boolean qualifiedOnly) {
		LOGGER.entering("MscSignerApplet", "selectCertificate");
		String ret = mscSigner.selectCertificate(signingCerts, authCerts,
				encCerts, others, qualifiedOnly);
		LOGGER.log(Level.INFO, "Returning: \n" + ret);
		LOGGER.exiting("MscSignerApplet", "selectCertificate");
		return ret;
	}

	/**
	 * lHashAlgorithm is an algorithm identifier such as AlgId.CALG_SHA1 or AlgId.CALG_SHA256, as
	 * main passes.
	 */
	public boolean isHashAlgorithmSupported(String sX509Certificate,
			long lHashAlgorithm) {
		LOGGER.entering("MscSignerApplet", "isHashAlgorithmSupported");
		boolean ret = mscSigner.isHashAlgorithmSupported(sX509Certificate,
				lHashAlgorithm);
		LOGGER.log(Level.INFO, "Returning: \n" + ret);
		LOGGER.exiting("MscSignerApplet", "isHashAlgorithmSupported");
		return ret;
	}

	public String signHash(String sX509Certificate, String sHash) {
		LOGGER.entering("MscSignerApplet", "signHash");
		String ret = null;
		// The signer is skipped, and null returned, only when both the certificate and the hash
		// are empty strings.
		if (!"".equals(sX509Certificate) || !"".equals(sHash))
			ret = mscSigner.signHash(sX509Certificate, sHash);
		LOGGER.log(Level.INFO, "Returning: \n" + ret);
		LOGGER.exiting("MscSignerApplet", "signHash");
		return ret;
	}

	public String[] signHashes(String sX509Certificate, String[] unsignedHashes) {
		LOGGER.entering("MscSignerApplet", "signHashes");
		String[] ret = mscSigner.signHashes(sX509Certificate, unsignedHashes);
		LOGGER.log(Level.INFO, "Returning: \n" + ret);
		LOGGER.exiting("MscSignerApplet", "signHashes");
		return ret;
	}

	public String decryptKey(String sX509Certificate, String b64EncryptedKey) {
		LOGGER.entering("MscSignerApplet", "decryptKey");
		String ret = mscSigner.decryptKey(sX509Certificate, b64EncryptedKey);
		// the decrypted key itself must not end up in the log
		LOGGER.log(Level.INFO, "Returning: \n" + (ret == null ? "null" : "<decrypted key>"));
		LOGGER.exiting("MscSignerApplet", "decryptKey");
		return ret;
	}

	/**
	 * @param sX509Certificate
	 *            : recipient's, base64 certificate
	 * @param b64EncryptedKeys
	 *            : base64 encrypted keys
	 * @return plain keys
	 */
	public String[] decryptKeys(String sX509Certificate, String[] b64EncryptedKeys) {
		LOGGER.entering("MscSignerApplet", "decryptKeys");
		String[] ret = mscSigner.decryptKeys(sX509Certificate, b64EncryptedKeys);
		LOGGER.log(Level.INFO, "Returning: \n" + ret);
		LOGGER.exiting("MscSignerApplet", "decryptKeys");
		return ret;
	}

	public String decryptPKCS7(String b64EncodedPkcs7) {
		LOGGER.entering("MscSignerApplet", "decryptPKCS7");
		String ret = mscSigner.decryptPKCS7(b64EncodedPkcs7);
		// the decrypted content itself must not end up in the log
		LOGGER.log(Level.INFO, "Returning: \n" + (ret == null ? "null" : "<decrypted content>"));
		LOGGER.exiting("MscSignerApplet", "decryptPKCS7");
		return ret;
	}

	/**
	 * Runs the whole flow outside a browser: debug is forced on, a signing-only certificate is
	 * picked, then hash support, single and batch signing and PKCS#7 decryption are exercised
	 * against it.
	 */
	public static void main(String[] args) {
		MscSignerApplet applet = new MscSignerApplet(true);
		applet.init();

		String cert = applet.selectCertificate(true, false, false, false, false);
		System.out.println("Selected cert: \n" + cert
				+ "******************************");

		System.out.println("SHA-1 supported? - "
				+ applet.isHashAlgorithmSupported(cert, AlgId.CALG_SHA1));
		System.out.println("SHA-256 supported? - "
				+ applet.isHashAlgorithmSupported(cert, AlgId.CALG_SHA256));

		String signedHash = applet.signHash(cert, "yn8ngt02dtseFBUg102qTqitc2U=");
		System.out.println("Signed hash :" + signedHash);

		String[] signedHashes = applet.signHashes(cert, new String[]{
				"b0h+QIo6P2aF8mL/uSiFgjATkwA=",
				"9AYqPBOJq2Mb8eG663rn0C2V5pM=",
				"teIStiPVFPQxrA6FUGjtEBLsUDA=",
		"p22LnYcevvfH2fZhGiCTYxmLtN5FLDII+ejp5VXX1eA="});
		System.out.println("Signed hashes:");
		for (int i = 0; i < signedHashes.length; i++) {
			System.out.println("\t" + signedHashes[i]);
		}

		// Fixed base64 PKCS#7 sample passed straight to decryptPKCS7; its result is not printed.
		String pkcs7 = "MIIIIAYJKoZIhvcNAQcDoIIIETCCCA0CAQAxggG1MIIBsQIBADCBmDCBhTELMAkGA1UEBhMCSFUxETAPBgNVBAcMCEJ1ZGFwZXN0MRYwFAYDVQQKDA1NaWNyb3NlYyBMdGQuMSowKAYDVQQDDCFBZHZhbmNlZCBDbGFzcyAzIGUtU3ppZ25vIENBIDIwMDkxHzAdBgkqhkiG9w0BCQEWEGluZm9AZS1zemlnbm8uaHUCDgCBKzZrukgoe9t4zRsKMA0GCSqGSIb3DQEBAQUABIIBADSlY9uWFL9fLOjkVDTsBDAR5GUU4zgz4SlC/PcYdZTV7sibDflW9/9/gw2SOg6EuX2caPVhj6CTRRHMJDmMFfsNPZiqEqEKT85gPLhYY7TFqEe85pg6kmb60CuN87/IbEoyFR4Xey8uNF3qwoJjgoj2pWIs+0vbDr4pTTW49GK3LJUweXwWbsnOhc3ERpNEnD+TZuBIWT7aWD2948qHk/6RIaVD4fgie4567Mi7YDvY+Unsls43mTA6ju0acJV88qHt3BBrg/2CTv8ngbwr4VMH7Hz3QV5NQr9T49rgWP69TcdyYUxmSYKSaaSJ2SpVZEvZfIFYIPxdd1+1bf2YjLQwggZNBgkqhkiG9w0BBwEwFAYIKoZIhvcNAwcECKdVOZDgC5VXgIIGKCmcEHIe/2QabCqKNazqfNgbzKXrzKvXZB6wutyprt+0KpZy+9M+Bh6MivX4lILpBfH1kqcl6/7saNCTgsBKg2gXL4mBb6cvLAWpOhHUWKSjPy2K29E8bolwZxdd+XNKkPeM7FfJrj/A3QMvclFbM+D1bHS8sp6io05dAqL3bLxMG+GRVak9LEVqWGOowEr+d3L8O0vjGOMr+W56t713+d8EyzqTsxOqPlpNKE+21YjnIndiLHtIBrKM6OWF0lyJWZOk6BLJBZoReiXKtEJ+rARqW0ojYYihUeviJNdfTdXnAy7LFcedDAJhLwaxPwh6z7uuU9T6BLfm+D1kFLayyE8+tYbEWXx+fC2sAhRMvYkpGtJh1za4BTpBWH7mVRXelZ4/CHitFWg22HJAvI5GgcA7WmvpXYBR/CLHkVUDVt4cVcsI4m8nTF0kMC+Nr5ix/ykh3skouM2weVTes/t1dQSIoYpBJTYhJWW+OJ8/qkzzOYcCipOZniZjOPfRfmPgdsaTXn3sXUnMWYWzuc6mrKYpAzC18xMBtqHoOCAdcPkw1C14U/uBlmZlQuzW2Gnq5Ae7eweVS3vJV58y7h2rhSJWjbGHEn2Y3VlnDZYm94Ug2ELIXTFFzwJz0c4eXKYD9GX+8dhB9lZzwv230gYh6yCYRvciHI/Q3F+SAYhZjPXTdYVpfRFK0RW8vvBo6gUayztGVd9MI72vofH9xPKTjz1Ln3XD5oER4vBRnJhA6TOgkEg6Azo7kxEDm6IUpS7oYkNZZwn+QrPJOehHBa2W9FHQCmp5dkXXqU6QMwoLEaTpdVsWSnSohqAiP+LmyXMoJLzdIGWk4iApfhzNUOF40/f/q7xEmatr+pX9AOVbNtJ7Rf0RAG74+7wbpYnzbn7TazyNW7bZ4lgi9vnnyEOvH5DjwzyGvjf/NJQv/NXWOTRpy02Ty/bphvzwzfBwwPJotqtDO97z5lGAtMTql1W52ZgZ1XUldbzGjJK6xBh9xzFHXVxhcLg0eMmgZz/iOAbt+a8PLMMI+u5KGxaM/logZKxhD4kB1DvtGGBURJoyMMRG3IFICNAkfQAvd0zJqxXfntXo7KM82IoUatKyEpF2JSNepqRCRS0ZzSaEP+8kxPjXuqSETATnavE1a+oJWvUDkO9XU+NZzQnNkDxs3NhjMhY+qIwxtJOGMQ7cMi019dW1lpuvNtZ13de/zkvjzOpuK7lpasGbz9FVNpaufJyizfof4WJ4kYWm7yVJKV6P9HV+lGWLOYcb2MTA8T+ooMVVriQ0D7DIg99Yx8NwRuIv03lpVlSRHRD28yqEeJFL9Nr5H7Ycr0xJSvJbbq4een30516YTenpYqYjQQ5s4Up+HBIkZebamTnlBDbPVjueATwyQHKt9SN4iI+GzI8RRqUMlrseTr6xx+Qa9RZclwJtvEB6THDkKKPWZpgqEsoaxIddToiW+7QONqFrUfLqjH5stMMVYcVD9hpPdSnEC67JJu9oup5bnmJer2F5SlQpYDbTc0ZJXvAuK3cXwfh2sSFx3rc3zRqHOzZTx9ELJT5cgEzMTg8CJ0NHC4ataPOFcmIU8xvEtnfS5E9gI5MddPtnPzMNb9YKONan+pAejWR3jk6FbF5kUO2jG99vxjc8R19vL4ZkDnQmyBDutAQnkWipGYKPem4VzowZkwUaiiazpDkVxnnRnwHetrDMHtun4zMHrRpH0nDB3V747J1St+ZC/kgy8EXPujnSpwsKgkkd6ABUBFBj4JJ8gxgwRGc8dzPjJT8dBTFDK6gVpkcrsSpfxF26Ga+EqHz162LBN5A/CiaiaEInHtvrZJJgR/vicQsgL8G/NSDv5v/YtEbU+y1+f5w13wNmjAw0jJpxbsrId93WU1th+VCwUfEsZ4UWwcXdvWDh2izcIXsoFJ+TOqYfXpkfRbV1Hs8qcQl34hhx9wRrQKj2KbF52RyJo0d8oz+W8V/SnBGspBDRm+Iw+YrrTPgfLV/07yV0DN027lcvgu7vMdh95Tf7Av4qUYWrm38g5wu7VwMzERbts4K/q8ZiqmEe8//xEU7DsrsrFWv851Rz4Jp/xVWQc/NRJorQseo92Cwb3xwzfQE=";
		System.out.println("Decrypting pkcs7 - " + pkcs7);

		applet.decryptPKCS7(pkcs7);

		System.out.println("Tests Done");
	}

	public boolean isCertPresent(String sX509Certificate) {
		LOGGER.entering("MscSignerApplet", "isCertPresent");
		boolean ret = mscSigner.isCertPresent(sX509Certificate);
		LOGGER.log(Level.INFO, "Returning: " + ret);
		LOGGER.exiting("MscSignerApplet", "isCertPresent");
		return ret;
	}

	/**
	 * Runs the file read inside doPrivileged, so the applet's own permissions apply rather than
	 * those of the script that called it.
	 */
	public String getLog() throws Exception {
		LOGGER.entering("MscSignerApplet", "getLog");
		return AccessController
		.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				String log = null;
				if (hasPersistentLogging) {
					try (Scanner scan = new Scanner(new File(logpath))) {
						// The end-of-input delimiter makes next return the whole file as one
						// token; an empty file makes next throw, which lands in the catch, shows
						// the error and returns null.
						scan.useDelimiter("\\Z");
						log = scan.next();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Failed to read log!");
						LOGGER.log(Level.SEVERE, e.getMessage(), e);
						LOGGER.exiting("MscSignerApplet", "getLog");
						showError(rbLangResource
								.getString("failed_to_read_log"));
					}
				} else {
					showError(rbLangResource.getString("failed_to_read_log"));
				}
				LOGGER.exiting("MscSignerApplet", "getLog");
				return log;
			}
		});
	}

	public static String getVersion() {
		return unFormattedVersion;
	}

	public void showError(String msg) {
		LOGGER.entering("MscSignerApplet", "showError");
		LOGGER.log(Level.INFO, "Error message: " + msg);
		// The two checks are independent, so a value holding both "internal" and "javascript:"
		// gets a dialog and a script call.
		if (this.errorCallback.indexOf("internal") > -1) {
			LOGGER.log(Level.INFO, "Showing error using internal window");
			JOptionPane.showMessageDialog(null, msg, "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		int jsCallbackIndex = this.errorCallback.indexOf("javascript:");
		if (jsCallbackIndex > -1) {
			JSObject win = JSObject.getWindow(this);
			// Everything after the marker is the function name; for example
			// "javascript:onSignError" calls onSignError in the page with the message as its
			// single argument.
			String funcName = this.errorCallback.substring(jsCallbackIndex
					+ "javascript:".length());
			LOGGER
			.log(Level.INFO,
			"Showing error using external javascript callback: "
			+ funcName);
			win.call(funcName, new Object[] { msg });
		}
		LOGGER.exiting("MscSignerApplet", "showError");
	}

	@Override
	public Logger getLogger() {

		return LOGGER;
	}

	/**
	 * Writes one line per record, followed by the stack trace when a throwable is attached.
	 */
	private final class LogFormatter extends Formatter {
		private final String LINE_SEPARATOR = System
		.getProperty("line.separator");

		public final String format(final LogRecord record) {
			StringBuilder sb = new StringBuilder();
			// The level name is left-aligned and padded to seven characters, so an INFO record in
			// signHash becomes "INFO   - MscSignerApplet.signHash: Returning:" with its message
			// trimmed.
			sb.append(String.format("%1$-7s", record.getLevel()
					.getLocalizedName())).append("- ").append(
							record.getSourceClassName()).append(".").append(
									record.getSourceMethodName()).append(": ").append(
											record.getMessage() == null ? "null" : record
													.getMessage().trim()).append(LINE_SEPARATOR);

			if (record.getThrown() != null) {
				try {
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					// The stack trace is printed into a string buffer so it can be appended to the
					// same formatted record.
					record.getThrown().printStackTrace(pw);
					pw.close();
					sb.append(sw.toString());
				} catch (Exception ex) {
				}
			}
			return sb.toString();
		}
	}
}
