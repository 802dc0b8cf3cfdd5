/*
 * Wraps a public key object's handles and forwards them to native encrypt and verify calls.
 */
package hu.lanroro.cryptokiwrapper;

public class PublicKey {


	private long m_pFunctionList = 0;
	private long m_hSession;
	private long m_hObject = 0;
	private String m_sLabel = "";
	private byte[] m_ID = null;

	public PublicKey() {
	}
	public String GetLabel() { return m_sLabel; }
	public byte[] GetID() { return m_ID; }

	native private static byte[] nativeEncrypt(long pFunctionList, long hSession, long hObject, byte[] data);
	native private static long nativeVerify(long pFunctionList, long hSession, long hObject, byte[] data, byte[] signature);

	public byte[] encrypt(byte[] data)
	{
		// The native result is returned as is, with no error code checked here.
		return nativeEncrypt(this.m_pFunctionList, this.m_hSession, this.m_hObject, data);
	}
	
	public void verify(byte[] data, byte[] signature) throws CryptokiWrapperException
	{
		long l = nativeVerify(this.m_pFunctionList, this.m_hSession, this.m_hObject, data, signature);
		// Any nonzero result throws with that code, which the message shows in hex; for example,
		// 192 appears as c0.
		if (l != 0l) {
			throw new CryptokiWrapperException(l, "Failed to login! Errorcode: " + Long.toHexString(l));
		}
	}
}
