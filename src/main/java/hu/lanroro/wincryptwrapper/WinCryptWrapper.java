package hu.lanroro.wincryptwrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Static state shared by all wrapper objects: the debug switch, the callback and the last native
 * error.
 */
public class WinCryptWrapper {

	private static native byte[] cryptDecrypt(byte[] encryptedBytes, long provider, long keyspec, long flags);
	/**
	 * No flags
	 */
	public static final long CRYPT_NOFLAGS = 0;
	/**
	 * No hash OID in the signature  see message digest sample
	 */
	public static final long CRYPT_NOHASHOID = 1;
	/**
	 * Flags are bits and can be combined, e.g. CRYPT_OAEP | CRYPT_NOHASHOID = 65.
	 */
	public static final long CRYPT_OAEP = 64;
	public static final long CRYPT_DECRYPT_RSA_NO_PADDING_CHECK = 32;
	/**
	 * Debug mode switch. Set by debugOn, cleared by debugOff.
	 */
	public static boolean m_bDebug = false;
	/**
	 * MyDebugCallback instance.
	 * @see MyDebugCallback
	 */
	public static DebugCallback m_oDebugCallback = null;
	
	/**
	 * Last native error code, reported with m_sLastError in decryption failures and by
	 * PrintLastError.
	 */
	public static long m_lLastError = 0;
	/**
	 * Last error message.
	 * @see WinCryptWrapper#PrintLastError
	 */
	public static String m_sLastError;
	/**
	 * A trivial DebugCallback implementation, printing messages to System.err.
	 * You may want to replace it with a better one, using log4j f.i..
	 * @see <a href="http://logging.apache.org/log4j/docs/index.html">log4j</a>
	 * @see DebugCallback
	 */
	public static class MyDebugCallback implements DebugCallback
	{
		public void debugCallback(String sMessage)
		{
			System.err.println("WinCryptWrapper native debug: " + sMessage);
		}
	}
	
	/**
	 * Debug mode on/off at native side.
	 * @param bDebug true  debug mode on
	 */
	private static native void setDebug(boolean bDebug);
	
	/**
	 * Calls debugCallback method of the DebugCallback object passed
	 * to debugOn method.
	 * @param sMessage Message to be debugged
	 * @see DebugCallback
	 * @see MyDebugCallback
	 * @see #debugOn
	 */
	public static void DEBUG(String sMessage) {
		// With no callback set, the message is dropped, though the caller has already built the
		// string.
		if(m_oDebugCallback != null)
			m_oDebugCallback.debugCallback(sMessage);
	}
	
	/**
	 * Print last error.
	 */
    public static void PrintLastError()
    {
    	if(m_oDebugCallback != null)
    		m_oDebugCallback.debugCallback("Last error: " + m_lLastError + " _ " + m_sLastError);
    }

    
	/** 
	 * Turns debugging on.
	 * @param oDebugCallback An implementation of DebugCallback interface.
	 * If you pass null, MyDebugCallback will be used.
	 * You may want to replace it with a better one, using log4j f.i..
	 * @see DebugCallback
	 * @see MyDebugCallback
	 * @see PrintLastError
	 * @see <a href="http://logging.apache.org/log4j/docs/index.html">log4j</a>
	 */
	public static void debugOn(DebugCallback oDebugCallback)
	{
		WinCryptWrapper.m_bDebug = true;
		if(oDebugCallback == null)
			m_oDebugCallback = new MyDebugCallback();
		else
			m_oDebugCallback = oDebugCallback;
		// The callback is set before native debugging is switched on, and debugOff switches native
		// debugging off before clearing it. The native switch is therefore on only while a
		// callback exists.
		setDebug(true);
	}
	
	/** Turn debugging off
	 * @see #debugOn
	 */
	public static void debugOff()
	{
		setDebug(false);
		m_oDebugCallback = null;
		WinCryptWrapper.m_bDebug = false;
	}
	

	/**
	 * Decrypts encryptedBytes using provider.getHandle and keySpec value.
	 * @param encryptedBytes
	 * @param provider Provider instance
	 * @param flags Decryption flags
	 * @throws WinCryptWrapperException
	 */
	public static byte [] cryptoAPICryptDecrypt(byte [] encryptedBytes, Provider provider, long flags) throws WinCryptWrapperException
	{
		
		byte [] decryptedBytes = null;
		try
		{	
			// Any Exception here is logged and ends in the WinCryptWrapperException below. That
			// includes a NullPointerException from a null provider.
			decryptedBytes = cryptDecrypt(encryptedBytes, provider.getHandle(), provider.getKeySpec(), flags);
		} 
		catch (Exception e) {
			DEBUG(getStackTrace(e));
		}
		// A null result, whether returned or caused by an exception, is reported with the last
		// recorded native error.
		if(decryptedBytes == null)
			throw new WinCryptWrapperException("Decryption failed! " + m_lLastError + " - " + m_sLastError);
		return decryptedBytes;
	}
	
	/**
	 * Print a stack trace of exception into a string.
	 * @param aThrowable Throwable object
	 * @return Stack trace of the exception
	 */
	public static String getStackTrace(Throwable aThrowable) {
	    Writer result = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}

}
