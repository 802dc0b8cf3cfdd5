package hu.lanroro.wincryptwrapper;

/**
 * 
 * The key pair's use: AT_KEYEXCHANGE or AT_SIGNATURE
 */
public class KeySpec {
	/*
	 * The key pair is capable of encrypting data for key exchange or is
	 * capable of decrypting data.
	 */
	public static long AT_KEYEXCHANGE	= 1;
	/*
	 * The key pair is capable of creating and/or verifying digital signatures.
	 */
	public static long AT_SIGNATURE		= 2;
}
