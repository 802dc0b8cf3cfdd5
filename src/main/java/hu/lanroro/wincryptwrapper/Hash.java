/*
 * Wraps one native hash handle, where 0 means none. create makes the hash from a provider handle,
 * an algorithm ID such as those in AlgId, a key handle and flags. set replaces the hash value with
 * caller-supplied bytes, sign returns the signature bytes, and destroy releases the handle and
 * resets it to 0. create must run before set and sign, since both use the stored handle.
 */
package hu.lanroro.wincryptwrapper;

public class Hash 
{
    private long m_hCryptHash = 0;
    /**
     * Copied from WinCryptWrapper.m_bDebug when the object is constructed.
     */
    private boolean m_bDebug;    

    private void DEBUG(String sMessage){WinCryptWrapper.DEBUG(sMessage);}

    /***** Interface to native functions *****/
    private native long CryptCreateHash(long hProv, long algId, long hKey, long lFlags);
    private native boolean CryptDestroyHash(long hHash);
    private native byte[] CryptSignHash(long hHash, long lKeySpec, long lFlags);
    private native boolean CryptSetHashParam(long hCryptHash,
                                             long lParameter,
                                             byte[] pbData,
                                             long lFlags);
    /***** Interface to native functions *****/

    public Hash()
    {
	m_bDebug = WinCryptWrapper.m_bDebug;
    }

    public void create(Provider provider, long AlgID, Key key, long lFlags) throws WinCryptWrapperException
    {
        m_hCryptHash = CryptCreateHash(provider.getHandle(), AlgID, key.getHandle(), lFlags);
        if(m_hCryptHash == 0)
        {
            DEBUG("Failed to create hash!");
            // The message appends the last error code and text held in WinCryptWrapper's static
            // fields.
            throw new WinCryptWrapperException("Failed to create hash! "+WinCryptWrapper.m_lLastError+"----"+WinCryptWrapper.m_sLastError);
        }
    }

    public void destroy() throws WinCryptWrapperException
    {
        if(!CryptDestroyHash(m_hCryptHash))
        {
            DEBUG("Failed to destroy hash!");
            throw new WinCryptWrapperException("Failed to destroy hash!");
        }
        m_hCryptHash = 0;
    }

    public long getHandle()
    {
        DEBUG("Hash handle: " + m_hCryptHash);
        return m_hCryptHash;
    }

    public byte[] sign(long lKeySpec, long lFlags) throws WinCryptWrapperException
    {
        // Native code signals failure with null. The last error is printed before the exception is
        // thrown.
        byte[] signature = CryptSignHash(m_hCryptHash , lKeySpec, lFlags);
        if(signature == null)
        {
	    DEBUG("Failed to sign hash!");
            WinCryptWrapper.PrintLastError();
            throw new WinCryptWrapperException("Failed to sign hash!");
        }
        return signature;
    }

    /**
     * Overwrites the value of the hash made by create with a digest computed elsewhere, so that
     * sign then signs those bytes.
     */
    public void set(byte[] hash) throws WinCryptWrapperException
    {
	// 2 = HP_HASHVAL
	if(!CryptSetHashParam(m_hCryptHash, 2, hash, 0))
	{
           DEBUG("Failed to set hash!");
           throw new WinCryptWrapperException("Failed to set hash!");
        }
    }
}
