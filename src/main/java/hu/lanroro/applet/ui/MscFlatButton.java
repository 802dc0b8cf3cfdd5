package hu.lanroro.applet.ui;

import javax.swing.JButton;

/**
 * Flat button of the dialogs. The dialogs use absolute layouts, so the button sizes itself: it is
 * 100 x 25, which places it 5 px from the right edge at x = window width - 105.
 */
public class MscFlatButton extends JButton {

    private static final long serialVersionUID = 1L;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 25;

    public MscFlatButton(String label) {
        super(label);
        setFocusPainted(false);
        setSize(BUTTON_WIDTH, BUTTON_HEIGHT);
    }
}
