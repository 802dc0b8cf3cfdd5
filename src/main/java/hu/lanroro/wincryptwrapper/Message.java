package hu.lanroro.wincryptwrapper;

public class Message {

	private byte [] m_baMessage = null;
	
	/**
	 * 
	 * @param message Message bytes
	 * @param bCopy Create a copy of the message?
	 */
	public Message(byte [] message, boolean bCopy)
	{
		// With bCopy false the caller's array is shared, so later changes on either side show
		// through.
		if(bCopy)
		{
			m_baMessage = new byte[message.length];
			for(int i=0; i<message.length; i++)
				m_baMessage[i] = message[i];
		}
		else
			m_baMessage = message;
	}
	
	/**
	 * 
	 * @param bCopy Create a copy of the message?
	 * @return Message bytes
	 */
	public byte [] getMessage(boolean bCopy)
	{
		if(bCopy)
		{
			byte [] message = new byte[m_baMessage.length];
			for(int i=0; i<message.length; i++)
				message[i] = m_baMessage[i];
			return message;			
		}
		else 
			return m_baMessage;
	}
	
	private native byte[] decrypt(byte [] message, long [] certStoreHandles);
	
	/**
	 * 
	 * @param certStores Certificate stores used for decryption
	 * @return Decrypted message
	 * @throws WinCryptWrapperException
	 */
	public Message decrypt(CertificateStore [] certStores) throws WinCryptWrapperException
	{
		// Every store must have a nonzero handle; the first zero aborts before the native call.
		long [] rghCertStore = new long[certStores.length];
		for(int i=0; i<certStores.length; i++)
		{
			rghCertStore[i] = certStores[i].getHandle();
			
			if(rghCertStore[i] == 0)
				throw new WinCryptWrapperException("Invalid certificate store!");
		}
		byte [] decryptedMessage = decrypt(m_baMessage, rghCertStore);
		// A null native result gives null, not an exception; a non-null result is copied into a
		// new Message.
		if(decryptedMessage != null)
			return new Message(decryptedMessage, true);
		else
			return null;
	}
}
