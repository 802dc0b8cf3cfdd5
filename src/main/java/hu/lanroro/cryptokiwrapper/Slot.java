/*
 * Pairs a function-list pointer with one slot ID, and queries slot and token details or opens a
 * session. Info and TokenInfo are created with default values and passed to native code. They are
 * returned only when the call reports 0; otherwise the exception carries the native code and no
 * message.
 */
package hu.lanroro.cryptokiwrapper;

public class Slot {
	private long m_pFunctionList;
	private long m_nSlotID;
	
	public static class Info {
		private String m_sSlotDescription = "";
		private boolean m_bTokenPresent = false;
		public Info()
		{
		}
		public String GetSlotDescription(){ return m_sSlotDescription; }
		public boolean IsTokenPresent(){ return m_bTokenPresent; }
	}
	
	public static class TokenInfo {
		private String m_sLabel = "";
		private String m_sModel = "";			
		private boolean m_bLoginRequired = false;
		private boolean m_bProtectedAuthenticationPath = false;
		private long[] m_lMechanismList = null;
		
		public TokenInfo(){
		}
		
		public String GetLabel(){ return m_sLabel; }
		public String GetModel(){ return m_sModel; }
		public boolean IsLoginRequired(){ return m_bLoginRequired; }
		public boolean IsProtectedAuthenticationPath(){ return m_bProtectedAuthenticationPath; }
		/**
		 * Swaps a null list for an empty array on first call and keeps it, so callers always get
		 * an array.
		 */
		public long[] get_MechanismList() { if (m_lMechanismList == null){ m_lMechanismList = new long[0];} return m_lMechanismList; }
	}

	public Slot(long pFunctionList, long nSlotID){
		this.m_pFunctionList = pFunctionList;
		this.m_nSlotID = nSlotID;
		CryptokiWrapper.DEBUG("Function list pointer: 0x" + Long.toHexString(this.m_pFunctionList));
		CryptokiWrapper.DEBUG("SlotID: " + this.m_nSlotID);
	}
	
	private native static long nativeGetSlotInfo(long pFunctionList, long nSlotID, Slot.Info info);
	private native static long nativeGetTokenInfo(long pFunctionList, long nSlotID,  TokenInfo tokenInfo);

	private native static long nativeOpenSession(long pFunctionList, long nSlotID);
	
	public Info getInfo() throws CryptokiWrapperException
	{
		Info info = new Info();
		long rv = nativeGetSlotInfo(this.m_pFunctionList, this.m_nSlotID, info);
		if (rv == 0L) {
			return info;
		} else {
            // The one-argument constructor leaves the message null, so only GetErrorCode tells
            // what failed.
            throw new CryptokiWrapperException(rv);
		}
	}
	
	public TokenInfo getTokenInfo() throws CryptokiWrapperException
	{
		TokenInfo tokenInfo = new TokenInfo();
		long rv = nativeGetTokenInfo(this.m_pFunctionList, this.m_nSlotID, tokenInfo);
		if (rv == 0L) {
			return tokenInfo;
		} else {
            throw new CryptokiWrapperException(rv);
		}
	}
	
	public Session openSession() throws CryptokiWrapperException
	{
	
		CryptokiWrapper.DEBUG("Trying to open session: m_nSlotID:" + this.m_nSlotID);
		Session session = null;
		long hSession = nativeOpenSession(this.m_pFunctionList, this.m_nSlotID);
		// Only a positive handle counts as opened. A 0 or negative value throws UNDEFINED, so the
		// native value is not kept.
		if (hSession > 0L) {
			// The new Session shares this slot's function-list pointer.
			session = new Session(this.m_pFunctionList, hSession);
		    CryptokiWrapper.DEBUG("Session opened: " + session);
		} else {
			throw new CryptokiWrapperException(CryptokiWrapperException.UNDEFINED, "Failed to open session!");
		}
		
	    return session;
	}
}
