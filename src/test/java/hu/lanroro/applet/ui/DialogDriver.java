/*
 * A daemon thread wakes every 100 ms and, on the Swing event thread, handles each showing window,
 * so a test thread blocked in a modal applet call gets its dialogs answered. Tests set pins and
 * choice before the call and read offered, messages and pinPrompts afterwards; close stops the
 * loop and joins the thread.
 */
package hu.lanroro.applet.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Plays the user of the modal dialogs while a test waits in the applet's call: picks a
 * certificate in CertSelector, types the queued PINs into PasswordDialog (cancels when none is
 * left) and closes the message dialogs, recording what each showed.
 */
public class DialogDriver implements AutoCloseable {

    /**
     * Used in order, one PIN per prompt.
     */
    public final Deque<String> pins = new ArrayDeque<String>();
    /** The certificate to pick; null cancels the selector. */
    public volatile Predicate<X509Certificate> choice = c -> true;
    /**
     * Each JOptionPane message, in the order the dialogs appeared.
     */
    public final List<String> messages = new ArrayList<String>();
    public final List<List<X509Certificate>> offered = new ArrayList<List<X509Certificate>>();
    /**
     * Counts every password prompt, including the ones cancelled for lack of a PIN.
     */
    public int pinPrompts;

    private final Thread thread;
    private volatile boolean running = true;

    public DialogDriver() {
        thread = new Thread(this::run, "DialogDriver");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (running) {
            try {
                Thread.sleep(100);
                // invokeAndWait runs the scan on the event thread, where Swing components may be
                // touched, and blocks until it finishes.
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        // Window.getWindows also returns windows that were hidden, so only showing
                        // ones are handled.
                        if (w.isShowing()) {
                            act(w);
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure ends the driver thread with this exception.
                throw new IllegalStateException(e);
            }
        }
    }

    private synchronized void act(Window w) {
        if (w instanceof CertSelector) {
            CertSelector cs = (CertSelector) w;
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (String alias : cs.hmCertificates.keySet()) {
                certs.add(cs.hmCertificates.get(alias));
            }
            offered.add(certs);
            // Picks the first certificate the predicate accepts; a null choice or no match leaves
            // -1 and cancels. E.g. with [sign, enc] and c -> c.getKeyUsage()[2], i = 0 fails, i =
            // 1 sets index 1 and the loop stops.
            int index = -1;
            for (int i = 0; choice != null && i < certs.size() && index < 0; i++) {
                index = choice.test(certs.get(i)) ? i : -1;
            }
            if (index < 0) {
                cs.cancelButton.doClick();
            } else {
                cs.cbCertSelectorList.setSelectedIndex(index);
                cs.okButton.doClick();
            }
        } else if (w instanceof PasswordDialog) {
            PasswordDialog pd = (PasswordDialog) w;
            pinPrompts++;
            String pin = pins.poll();
            if (pin == null) {
                pd.cancelButton.doClick();
            } else {
                // Setting the field and clicking OK acts as typing the PIN and confirming it.
                pd.jpass.setText(pin);
                pd.okButton.doClick();
            }
        } else if (w instanceof JDialog) {
            // Message dialogs are JDialogs that hold a JOptionPane; dialogs without one are left
            // alone.
            JOptionPane pane = find(w, JOptionPane.class);
            if (pane != null) {
                messages.add(String.valueOf(pane.getMessage()));
                // Hiding the dialog returns from its modal show, as the user closing it would.
                w.setVisible(false);
            }
        }
    }

    /**
     * Depth-first search of the component tree; returns the first component of the type, or null.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws InterruptedException {
        // The loop notices the flag within one 100 ms cycle; join waits for that.
        running = false;
        thread.join();
    }
}
