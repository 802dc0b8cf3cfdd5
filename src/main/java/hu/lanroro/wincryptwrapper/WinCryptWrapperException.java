/*
 * Checked exception carrying a message, thrown when a wrapper call reports failure.
 */
package hu.lanroro.wincryptwrapper;

public class WinCryptWrapperException extends Exception {
	private static final long serialVersionUID = -6890194306901655078L;

	public WinCryptWrapperException(String message) {
		super(message);
	}
}
