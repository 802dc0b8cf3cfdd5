/*
 * Receives each debug line that CryptokiWrapper.DEBUG sends, already prefixed.
 */
package hu.lanroro.cryptokiwrapper;

public interface DebugCallback {
	public void debugCallback(String msg);
}
