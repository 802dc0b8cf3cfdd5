/*
 * Holds a key handle, zero after construction, and exposed through getHandle.
 */
package hu.lanroro.wincryptwrapper;

public class Key {
	
	private void DEBUG(String sMessage) {
		WinCryptWrapper.DEBUG(sMessage);
	}
	
	private long	m_hKey;
	public Key()
	{
		m_hKey = 0;
	}
	
	
    /**
    *
    * @return Private key handle
    */
   public long getHandle(){
   		// Logged only when a debug callback is set.
   		DEBUG("Key handle: "+ m_hKey);
		return m_hKey;
   }
   
  
}
