/*
 * Holds a certificate's label, ID and encoded bytes, and parses the bytes into an X509Certificate
 * on request.
 */
package hu.lanroro.cryptokiwrapper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Certificate {
	

	private long m_pFunctionList = 0L;
	private long m_hSession;
	private long m_hObject = 0L;
	private String m_sLabel = "";
	private byte[] m_ID = null;
	private byte[] m_Value = null;


	public Certificate() {
		
	}

	public String GetLabel() { return m_sLabel; }
	public byte[] GetID() { return m_ID; }
	public byte[] GetValue() { return m_Value; }
	
	public X509Certificate GetX509Certificate()
	{
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(m_Value));
		} catch (CertificateException e) {
			// A parse failure goes to the debug callback as a stack trace, and the caller gets
			// null rather than an exception.
			CryptokiWrapper.DEBUG(CryptokiWrapper.getStackTrace(e));
			return null;
		}
	}
}
