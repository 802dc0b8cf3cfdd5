package hu.lanroro.applet.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

/**
 * Progress dialog used to display information for user.
 *
 */
public class ProgressDialog extends MscDialog  {
	private static final long serialVersionUID = 1L;
	/** preferred width of dialog. */
    private static final int WINDOW_WIDTH = 440;
    /** preferred height of dialog. */
    public static final int WINDOW_HEIGHT = 105;

    /** progress indicator bar. */
    private final JProgressBar progressBar;
    /** label of textual message. */
    private final JLabel pleaseWait;
    /** image of e-Szigno logo. */
    private final JLabel logo;
    /** container of dialog's items. */
    private final JPanel panel;
    
    /** e-Szigno logo image instance. */
    private final ImageIcon iEszignoLogo;

    /**
     * Constructor for the class.
     * @param message text message to display on the dialog
     * @param tasklen number of steps to advance
     */
    public ProgressDialog(final String message, final int tasklen) {


        // Absolute layout: every child below is placed with setSize and setLocation, so positions
        // are fixed pixels within the 440x105 window.
        setLayout(null);
        setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        // Modeless, so the caller's thread and other windows keep running while progress is shown.
        setModalityType(Dialog.ModalityType.MODELESS);
        setResizable(false);
        setUndecorated(true);

        panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(null);
        panel.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        panel.setVisible(true);
        panel.setLocation(0, 0);

        logo = new JLabel();
        iEszignoLogo = createImageIcon("/resources/fejlec_p5.jpg", "e-Szign\u00f3 logo");
        logo.setIcon(iEszignoLogo);
        // Logo area is 440x80 (105 - 25), starting at (5,5).
        logo.setSize(WINDOW_WIDTH, WINDOW_HEIGHT - 25);
        logo.setLocation(5, 5);
        logo.setVisible(true);
        panel.add(logo);


        // A null message gives an empty label rather than failing; the logger is optional and may
        // be null.
        if (message == null) {
            pleaseWait = new JLabel();
            if (mscLogger != null) {
                mscLogger.log(Level.INFO, "no message");
            }
        } else {
            pleaseWait = new JLabel(message);
            if (mscLogger != null) {
                mscLogger.log(Level.INFO, "message: " + message);
            }
        }

        pleaseWait.setForeground(Color.BLACK);
        pleaseWait.setSize(WINDOW_WIDTH, 20);
        // Text row starts at y=80 (105 - 25) and is 20 high, ending at 100 inside the 105-pixel
        // window.
        pleaseWait.setLocation(5, WINDOW_HEIGHT - 25);
        pleaseWait.setVisible(true);
        panel.add(pleaseWait);

        progressBar = new JProgressBar(0, tasklen);
        progressBar.setForeground(new Color(0xFF, 0xE5, 0x12));
        progressBar.setBackground(Color.WHITE);
        // These are global UI defaults, so they apply to every progress bar that reads them, not
        // just this one.
        UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
        UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
        // 355 wide (440 - 85) starting at x=85, so the bar ends flush with the right edge; y=70
        // places it over the lower part of the logo area.
        progressBar.setSize(WINDOW_WIDTH - 85, 5);
        progressBar.setLocation(85, WINDOW_HEIGHT - 35);
        progressBar.setVisible(true);
        // Starts as an animated bar until the first advance(), since no step has been counted yet.
        progressBar.setIndeterminate(true);
        progressBar.setValue(0);
        progressBar.setBorderPainted(false);
        panel.add(progressBar);

        add(panel);

        // Shown only after all children are added, so the first paint is complete.
        makeVisible();
    }
    /** Increases logical step of progress bar. */
    public void advance() {
        progressBar.setIndeterminate(false);
        progressBar.setValue(progressBar.getValue() + 1);
    }
}
