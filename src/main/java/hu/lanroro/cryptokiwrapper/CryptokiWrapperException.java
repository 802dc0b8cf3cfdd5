/*
 * Carries a numeric error code beside the message. UNDEFINED (0) marks failures that have no
 * native return code.
 */
package hu.lanroro.cryptokiwrapper;

public class CryptokiWrapperException extends Exception {


	private static final long serialVersionUID = 5721970400457699492L;
	long m_lErrorCode;
	public static long UNDEFINED = 0;
	public static long CKR_PIN_INCORRECT = 0xA0;
	public static long CKR_PIN_INVALID = 0xA1;
	public static long CKR_PIN_LEN_RANGE = 0xA2;
	public static long CKR_PIN_EXPIRED = 0xA3;
	public static long CKR_PIN_LOCKED = 0xA4;

	public CryptokiWrapperException(long lErrorCode)
	{
		super();
		this.m_lErrorCode = lErrorCode;
	}
	
	public CryptokiWrapperException(long lErrorCode, String arg0)
	{
		super(arg0);
		this.m_lErrorCode = lErrorCode;
	}
	
	public long GetErrorCode()
	{
		return m_lErrorCode;
	}
	
	@Override
	public String toString()
	{
		// For example, new CryptokiWrapperException(0xA0) prints as "CryptokiWrapperException:
		// Errorcode: 160. Errormessage: null", because the one-argument constructor sets no
		// message.
		return "CryptokiWrapperException: Errorcode: " + m_lErrorCode + ". Errormessage: " + super.getMessage();
	}
}
