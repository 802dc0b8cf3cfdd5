/*
 * Binds a function-list pointer to one session handle, as created by Slot.openSession. It runs
 * login, logout, close and object listing against that handle. Close, login and logout treat a
 * native return of 0 as success and otherwise throw with that code. The handle stays stored after
 * close, so later calls still send it.
 */
package hu.lanroro.cryptokiwrapper;

public class Session {
	
	private long m_pFunctionList;
	private long m_hSession;
	
	public Session(long pFunctionList, long hSession){
		this.m_pFunctionList = pFunctionList;
		this.m_hSession = hSession;
		CryptokiWrapper.DEBUG("Function list pointer: " + m_pFunctionList);
		CryptokiWrapper.DEBUG("Session handle: " + m_hSession);
	}
	
	/**
	 * Values for login's lUserType argument, passed to native code unchanged.
	 */
	public static class UserType {
		public static long SO = 0;
		public static long USER = 1;
		public static long CONTEXT_SPECIFIC = 2;
	}
	
	native private static long nativeCloseSession(long pFunctionList, long hSession);
	native private static long nativeLogin(long pFunctionList, long hSession, long lUserType, String sPIN);
	native private static long nativeLogout(long pFunctionList, long hSession);
	native private static Certificate[] nativeGetCertificates(long pFunctionList, long hSession);
	native private static PublicKey[] nativeGetPublicKeys(long pFunctionList, long hSession);
	native private static PrivateKey[] nativeGetPrivateKeys(long pFunctionList, long hSession);
	
	public void close() throws CryptokiWrapperException
	{
		CryptokiWrapper.DEBUG("Close");
		CryptokiWrapper.DEBUG("Function list pointer: 0x" + Long.toHexString(this.m_pFunctionList));
		CryptokiWrapper.DEBUG("Session handle: " + this.m_hSession);
		long l = nativeCloseSession(this.m_pFunctionList, this.m_hSession);
		if (l != 0l) {
			throw new CryptokiWrapperException(l, "Failed to close session!");			
		}
		CryptokiWrapper.DEBUG("Session closed");
	}
	
	public void login(long lUserType, String sPIN) throws CryptokiWrapperException
	{
		CryptokiWrapper.DEBUG("Login");
		CryptokiWrapper.DEBUG("Function list pointer: 0x" + Long.toHexString(this.m_pFunctionList));
		CryptokiWrapper.DEBUG("Session handle: " + this.m_hSession);
		CryptokiWrapper.DEBUG("User type: " + lUserType);
		// A fixed mask is logged in place of the PIN, so the PIN never reaches the debug callback.
		CryptokiWrapper.DEBUG("PIN: " + "*****");
		long l = nativeLogin(this.m_pFunctionList, this.m_hSession, lUserType, sPIN);
		if (l != 0l) {
			// GetErrorCode returns the same code, which a caller can compare with constants such
			// as CryptokiWrapperException.CKR_PIN_INCORRECT; that one shows as a0 in the message.
			throw new CryptokiWrapperException(l, "Failed to login! Errorcode: " + Long.toHexString(l));
		}
	}
	
	public void logout() throws CryptokiWrapperException
	{
		CryptokiWrapper.DEBUG("Logout");
		CryptokiWrapper.DEBUG("Function list pointer: 0x" + Long.toHexString(this.m_pFunctionList));
		CryptokiWrapper.DEBUG("Session handle: " + this.m_hSession);
		long l = nativeLogout(this.m_pFunctionList, this.m_hSession);
		if (l != 0l) {
			throw new CryptokiWrapperException(l, "Failed to logout! Errorcode: " + Long.toHexString(l));
		}
	}
	
	/**
	 * The three listing methods return the native arrays directly, with no error code or null
	 * checked here.
	 */
	public Certificate[] getCertificates()
	{
		return nativeGetCertificates(this.m_pFunctionList, this.m_hSession);
	}

	public PublicKey[] getPublicKeys()
	{
		return nativeGetPublicKeys(this.m_pFunctionList, this.m_hSession);
	}

	public PrivateKey[] getPrivateKeys()
	{
		return nativeGetPrivateKeys(this.m_pFunctionList, this.m_hSession);
	}
}
