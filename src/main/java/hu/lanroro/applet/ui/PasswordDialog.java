/*
 * Shows a modal, undecorated dialog with a logo, a caller-supplied message and a password field,
 * and keeps what the user typed in the password char array. Pressing Enter in the field or
 * clicking OK copies the field into password; Cancel or closing the window set it to null; every
 * path hides the dialog. The constructor ends in makeVisible, which blocks because of application
 * modality, so the caller reads getPassword after construction returns.
 */
package hu.lanroro.applet.ui;

import hu.lanroro.system.independent.MicrosecSigner;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Ebben az osztályunkban helyezkedik el a jelszó begépelésére szolgáló ablak.
 * Itt kerülnek az elemek (logó, üzenet, jelszómező, OK illetve Cancel gombok)
 * a konténerbe, és itt történik az összes esemény kezelési módjának
 * bekötése.
 */
public class PasswordDialog extends MscDialog {

    private static final long serialVersionUID = 1L;
    private static final int WINDOW_WIDTH = 440;
    /**
     * Public, unlike the other sizes, so other classes can read the dialog height.
     */
    public static final int WINDOW_HEIGHT = 125;
    /**
     * 440 - 105 = 335, the shared x of the two buttons on the right of the logo area.
     */
    private static final int BUTTON_X = WINDOW_WIDTH - 105;
    private static final int OK_BUTTON_Y = 20;
    // Gombok közötti távolság függőlegesen
    private static final int BUTTON_DISTANCE = 5;
    JPasswordField jpass;
    JLabel text;
    JButton okButton;
    JButton cancelButton;
    private final ImageIcon iEszignoLogo;
    private final JLabel lblLogo;
    JPanel panel;
    JPanel yellowLine;
    JDialog thisDialog;
    /**
     * null until OK or Enter fills it, and set back to null by Cancel or closing the window.
     */
    char[] password = null;

    /**
     * A konstruktor meghívása arra jó, hogy létrehozzuk azt az ablakot amelyben a
     * felhasználó begépelheti kulcsának jelszavát.
     * 
     * @param message a jelszót begépelő mezőt bevezető üzenet.
     */
    public PasswordDialog(String message) {
        thisDialog = this;

        // With no layout manager every component below depends on its explicit size and location.
        setLayout(null);
        setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);
        // Must run before the dialog becomes displayable, which happens only in makeVisible at the
        // end.
        setUndecorated(true);

        panel = new JPanel();
        text = new JLabel(message);
        jpass = new JPasswordField();
        okButton = new MscFlatButton(MicrosecSigner.rbLangResource.getString("lbl_ok"));
        cancelButton = new MscFlatButton(MicrosecSigner.rbLangResource.getString("lbl_cancel"));

        iEszignoLogo = createImageIcon("/resources/fejlec_p5.jpg", "e-Szignó logo");
        lblLogo = new JLabel();

        panel.setLayout(null);
        panel.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        panel.setBackground(Color.WHITE);
        panel.add(lblLogo);
        panel.add(text);
        panel.add(jpass);
        panel.add(okButton);
        panel.add(cancelButton);

        add(panel);

        lblLogo.setIcon(iEszignoLogo);
        lblLogo.setVisible(true);
        // 400 px wide, leaving the right side free for the buttons placed over the logo row.
        lblLogo.setSize(WINDOW_WIDTH - 40, 80);
        lblLogo.setLocation(5, 5);

        text.setVisible(true);
        text.setSize(WINDOW_WIDTH - 40, 20);
        text.setLocation(10, 80);
        text.setForeground(Color.BLACK);

        jpass.setVisible(true);
        // The field spans 430 px from x 5 and ends at y 120, just inside the 125 px window.
        jpass.setSize(WINDOW_WIDTH - 10, 20);
        jpass.setLocation(5, 100);
        // Makes the field displayable first, since requestFocus has no effect on a component that
        // is not.
        jpass.addNotify();
        jpass.requestFocus();

        jpass.addKeyListener(new KeyListener() {

            public void keyTyped(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
            }

            // Enter acts like OK; the other two key callbacks are left empty because only the key
            // press matters.
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // getPassword hands back a new char array each time; an empty field gives a
                    // zero-length array, not null.
                    password = jpass.getPassword();
                    mscLogger.log(Level.INFO, "Enter pressed on PassDialog");
                    thisDialog.setVisible(false);
                }
            }
        });

        okButton.setVisible(true);
        okButton.addActionListener(new OKButtonActionListener());
        okButton.setLocation(BUTTON_X, OK_BUTTON_Y);

        cancelButton.setVisible(true);
        cancelButton.addActionListener(new CancelButtonActionListener());
        cancelButton.setLocation(BUTTON_X, 2 * OK_BUTTON_Y);
        // Puts Cancel under OK, offset by its own current height plus BUTTON_DISTANCE.
        cancelButton.setLocation(BUTTON_X, OK_BUTTON_Y +
                BUTTON_DISTANCE + cancelButton.getSize().height);

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                password = null;
                mscLogger.log(Level.INFO, "Close button clicked on PassDialog");
                thisDialog.setVisible(false);
            }
        });
        // Blocks here, because of the modality, until Enter, OK, Cancel or closing hides the
        // dialog.
        makeVisible();
    }

    /**
     * OK gombnyomás eseményét figyelő eseménykezelő
     *
     */
    private class OKButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            password = jpass.getPassword();
            mscLogger.log(Level.INFO, "OK button clicked on PassDialog");
            thisDialog.setVisible(false);
        }
    }

    /*
     * Cancel gombnyomás eseményét figyelő eseménykezelő
     *
     */
    private class CancelButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            password = null;
            mscLogger.log(Level.INFO, "Cancel button clicked on PassDialog");
            thisDialog.setVisible(false);
        }
    }

    /**
     * Visszaadja a begépelt jelszót.
     *
     * @return A begépelt jelszó értéke, vagy null, ha nincs megadva
     */
    public String getPassword() {
        // Reached after Cancel, closing, or if nothing was confirmed; callers must treat null as
        // no password.
        if (password == null) {
            mscLogger.log(Level.SEVERE, "Password is null!");
            return null;
        }
        // An empty but confirmed field yields "" rather than null.
        return new String(password);
    }
}
