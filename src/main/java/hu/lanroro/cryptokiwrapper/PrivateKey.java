/*
 * Wraps a private key object's function-list pointer, session handle and object handle. It
 * forwards them, with the data and a context-specific PIN, to native decrypt and sign calls.
 */
package hu.lanroro.cryptokiwrapper;

public class PrivateKey {

	private long m_pFunctionList = 0;
	private long m_hSession;
	private long m_hObject = 0;
	private String m_sLabel = "";
	private byte[] m_ID = null;
	/**
	 * Exposed through IsAlwaysAuthenticate; nothing in this class reads it before signing or
	 * decrypting.
	 */
	private boolean m_bAlwaysAuthenticate = false;
	
	public PrivateKey(){
		
	}
	
	public String GetLabel() { return m_sLabel; }
	public byte[] GetID() { return m_ID; }
	public boolean IsAlwaysAuthenticate() { return m_bAlwaysAuthenticate; }
	
	/**
	 * Both native calls are declared to throw CryptokiWrapperException, so failures arrive as
	 * exceptions rather than as return codes checked here.
	 */
	private native static byte[] nativeDecrypt(long pFunctionList, long hSession, long hObject, byte[] data, String sContextSpecificPIN) throws CryptokiWrapperException;
	private native static byte[] nativeSign(long pFunctionList, long hSession, long hObject, byte[] data, String sContextSpecificPIN) throws CryptokiWrapperException;
	
	public byte[] decrypt(byte[] data, String sContextSpecificPIN) throws CryptokiWrapperException
	{
		return nativeDecrypt(this.m_pFunctionList, this.m_hSession, this.m_hObject, data, sContextSpecificPIN);
	}
	
	public byte[] sign(byte[] data, String sContextSpecificPIN) throws CryptokiWrapperException
	{
		return nativeSign(this.m_pFunctionList, this.m_hSession, this.m_hObject, data, sContextSpecificPIN);
	}
	
}
