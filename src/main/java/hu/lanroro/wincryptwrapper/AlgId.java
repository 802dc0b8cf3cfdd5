/*
 * Windows CryptoAPI algorithm identifiers held as long constants, ready to pass straight to native
 * calls such as the algorithm argument of Hash.create.
 */
package hu.lanroro.wincryptwrapper;

public class AlgId 
{
	public static final long CALG_DH_EPHEM = 0x0000AA02;
	public static final long CALG_SHA1 = 0x00008004;
	public static final long CALG_SHA256 = 0x0000800C;
	public static final long CALG_RSA_KEYX = 0x0000A400;
	public static final long CALG_RSA_SIGN = 0x00002400;
	public static final long CALG_TLS1_MASTER = 0x00004C06;
	public static final long CALG_TLS1PRF = 0x0000800a;
	public static final long CALG_SSL3_MASTER = 0x00004C01;
	public static final long CALG_SSL2_MASTER = 0x00004C05;
	public static final long CALG_NO_SIGN = 0x00002000;
	public static final long CALG_SSL3_SHAMD5 = 0x00008008;
	
}
