/*
 * Single-method callback that receives one debug message string per call.
 */
package hu.lanroro.wincryptwrapper;

public interface DebugCallback {

    public void debugCallback(String message);

}
