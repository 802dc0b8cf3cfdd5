/*
 * Shows a modal, undecorated dialog that lists the X509 certificates of an alias-keyed map and
 * records which one the user confirms. The constructor builds one ListDataItem per alias, holding
 * a common name taken from the RFC1779 subject and the formatted end of validity. It fills the
 * combo box with Integer indexes into listItems, and ComboBoxRenderer turns each index back into a
 * three-line cell. Changing the selection makes CertSelectorActionListener write the certificate's
 * details into the text area. OK stores the chosen certificate in selectedCert, Cancel and window
 * closing set it to null, and each of the three hides the dialog, which ends the blocking
 * makeVisible call at the end of the constructor.
 */
package hu.lanroro.applet.ui;

import hu.lanroro.applet.MscSignerApplet;
import hu.lanroro.system.independent.MicrosecSigner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * A felhasználónak tanúsítvány választását tudjuk segedíteni vele.
 * Az ablakban lévő legördülő listában tudja választani a felhasználó a szükséges
 * tanusítványt, majd ok gombbal megerősítve tudja jóváhagyni választását.
 * 
 * <p>Méretét illetően viszonylag nagy és semmilyen keretet nem tartalmaz!
 */
public class CertSelector extends MscDialog {

    private static final long serialVersionUID = 1L;
    private static final int WINDOW_WIDTH = 460;
    private static final int WINDOW_HEIGHT = 385;
    /**
     * Content is placed at x 5, so subtracting 10 (450 px) leaves a 5 px margin on both sides of
     * the 460 px window.
     */
    private static final int CONTENT_WIDTH = WINDOW_WIDTH - 10;
    /**
     * 460 - 105 = 355, the shared x of the OK and Cancel buttons, which therefore sit over the
     * right part of the 80 px high logo label.
     */
    private static final int BUTTON_X = WINDOW_WIDTH - 105;
    /**
     * Used both for the combo box and for each renderer cell, so the closed box and every popup
     * row are the same 50 px high, enough for the three stacked labels.
     */
    private static final int COMBOBOX_HEIGHT = 50;
    private static final int OK_BUTTON_Y = 20;
    // Gombok közötti távolság függőlegesen
    private static final int BUTTON_DISTANCE = 5;
    JLabel lblPleaseSelect;
    JLabel lblVersionInfo;
    JComboBox cbCertSelectorList;
    JTextArea taCertInfo;
    JPanel pSelector;
    JPanel yellowLine;
    JLabel lblLogo;
    ImageIcon iEszignoLogo;
    /**
     * Alias to certificate; the constructor, the selection listener and the OK listener all look
     * certificates up here by the alias kept in listItems.
     */
    HashMap<String, X509Certificate> hmCertificates;
    /**
     * Entry i is what combo box item Integer i shows, so a combo index leads to an alias and the
     * alias to a certificate.
     */
    List<ListDataItem> listItems;
    JButton okButton;
    JButton cancelButton;
    // Ez az objektum az output.
    X509Certificate selectedCert;
    /**
     * Lets the inner listeners and the window adapter hide this dialog.
     */
    JDialog thisDialog;
    JScrollPane jspScroll;
    ComboBoxRenderer renderer;

    /**
     * A panel kirajzolását elvégző, illetve az adatokat a panelre elhelyező
     * konstruktor. A panel inicializálódását követően minden tanusítványhoz
     * meghatározza a comboboxba elhelyezendő nevet (CN) és a lejárat dátumát.
     * Ha a CN nem olvasható ki, a teljes principal név, ha a lejárat nem
     * kérdezhető le, az ismeretlen lejáratot jelző szöveg kerül a listába.
     *
     * @param certs A tanusítványokat meghatározó lista
     */
    public CertSelector(HashMap<String, X509Certificate> certs) {
        mscLogger.entering("CertSelector", "contructor");

        thisDialog = this;

        hmCertificates = certs;
        selectedCert = null;
        listItems = new ArrayList<ListDataItem>();

        // With no layout manager every component relies on its own setSize and setLocation;
        // changing the window constants does not move anything else.
        setLayout(null);
        // Must be called before the dialog becomes displayable, otherwise Swing throws
        // IllegalComponentStateException; makeVisible is only reached at the end of the
        // constructor.
        setUndecorated(true);
        setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        // Application modality makes the setVisible(true) inside makeVisible block until a handler
        // hides the dialog.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);

        pSelector = new JPanel();
        pSelector.setLayout(null);
        pSelector.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        pSelector.setBackground(Color.WHITE);

        iEszignoLogo = createImageIcon("/resources/fejlec_p5.jpg", "e-Szignó logo");
        lblLogo = new JLabel();
        lblLogo.setIcon(iEszignoLogo);
        lblLogo.setVisible(true);
        lblLogo.setSize(CONTENT_WIDTH, 80);
        lblLogo.setLocation(5, 5);
        pSelector.add(lblLogo);

        lblPleaseSelect = new JLabel(MicrosecSigner.rbLangResource.getString("pls_select_cert"));
        lblPleaseSelect.setForeground(Color.BLACK);
        lblPleaseSelect.setVisible(true);
        lblPleaseSelect.setSize(CONTENT_WIDTH, 35);
        lblPleaseSelect.setLocation(10, 75);
        pSelector.add(lblPleaseSelect);

        // HashMap key order is unspecified, so the combo box order is neither sorted nor the order
        // the caller inserted.
        Set<String> aliases = hmCertificates.keySet();
        for (String alias: aliases) {
            mscLogger.log(Level.INFO, "Registering: " + alias);
            X509Certificate currentCert = certs.get(alias);

            // Megnézzük a CN tartalmát
            String sPrincipalName = currentCert.getSubjectX500Principal().getName("RFC1779");
            // Matches "CN=" up to the keyword and "=" of the following attribute: for "CN=Test
            // User, OU=Dev, O=Example" the match is "CN=Test User, OU=", and substring(3,
            // lastIndexOf(',')) leaves "Test User".
            Pattern cNamePattern = Pattern.compile("CN=[^=]*, [^=]*=");
            Matcher cnm = cNamePattern.matcher(sPrincipalName);
            String sCommonName = sPrincipalName;

            // When CN is the last attribute, as in "O=Example, CN=Test User", find() returns
            // false, group(0) throws IllegalStateException, and sCommonName keeps the full
            // principal name.
            try {
                cnm.find();
                sCommonName = cnm.group(0);
                sCommonName = sCommonName.substring(3, sCommonName.lastIndexOf(','));
            } catch (IllegalStateException e) {
                mscLogger.log(Level.SEVERE, "Principalname (" + sPrincipalName +
                        ") has a bad format!");
                mscLogger.log(Level.SEVERE, e.getMessage(), e);
            }

            // Kept as the display value if the date conversion below fails.
            String sNotAfter = MicrosecSigner.rbLangResource.getString("unknown_not_after");
            try {
                // Uses the default time zone and locale, so the date shown is the local calendar
                // date of the notAfter instant.
                Calendar notAfter = Calendar.getInstance();
                notAfter.setTime(currentCert.getNotAfter());
                // Calendar.MONTH is zero-based, hence the + 1 (March is 2, shown as 3); month and
                // day are not zero-padded.
                sNotAfter = notAfter.get(Calendar.YEAR) + " / " + (notAfter.get(Calendar.MONTH) + 1) + " / " + notAfter.get(Calendar.DAY_OF_MONTH);
            } catch (Exception e) {
                mscLogger.log(Level.SEVERE, "Cert has no notAfter");
                mscLogger.log(Level.SEVERE, e.getMessage(), e);
            }

            // Added in the same order as aliases are visited, so its index equals the combo box
            // item that will show it.
            listItems.add(new ListDataItem(sCommonName, sNotAfter, alias));

            mscLogger.log(Level.INFO, "Registered " + alias);
        }

        // A ComboBox létrehozása
        Integer[] intArray = new Integer[listItems.size()];
        // The model holds plain Integer indexes rather than text, and the renderer maps them back
        // to listItems. With an empty map this array has length 0 and the later
        // setSelectedIndex(0) throws IllegalArgumentException, so certs must hold at least one
        // entry.
        for (int i = 0; i < listItems.size(); i++) intArray[i] = i;

        cbCertSelectorList = new JComboBox(intArray);
        // A single renderer instance draws every cell; it is refilled with the row's data on each
        // call.
        renderer = new ComboBoxRenderer();
        renderer.setDoubleBuffered(true);
        renderer.setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
        renderer.setForeground(Color.BLACK);
        renderer.setBackground(Color.WHITE);
        cbCertSelectorList.setRenderer(renderer);
        // The popup shows at most five 50 px rows and scrolls beyond that.
        cbCertSelectorList.setMaximumRowCount(5);
        cbCertSelectorList.setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
        // Registered before setSelectedIndex(0) further down, so that call already fills
        // taCertInfo with the first certificate.
        cbCertSelectorList.addActionListener(new CertSelectorActionListener());
        cbCertSelectorList.setVisible(true);
        cbCertSelectorList.setSize(449, COMBOBOX_HEIGHT);
        cbCertSelectorList.setLocation(5, 105);
        cbCertSelectorList.setForeground(Color.BLACK);
        cbCertSelectorList.setBackground(Color.WHITE);
        pSelector.add(cbCertSelectorList);

        // This initial text is replaced at once by the forced selection at the end of the
        // constructor.
        taCertInfo = new JTextArea(MicrosecSigner.rbLangResource.getString("no_cert_selected"));
        taCertInfo.setEditable(false);
        taCertInfo.setVisible(true);

        // The visible area is set by jspScroll below; this size is only the text area's starting
        // size inside it.
        taCertInfo.setSize(CONTENT_WIDTH, 220);
        taCertInfo.setLocation(4, 130);
        taCertInfo.setForeground(Color.BLACK);
        taCertInfo.setBackground(Color.WHITE);
        taCertInfo.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));

    // Lekérdezzük az objektum által használt fontot, hogy tudjunk rá hivatkozni
        Font taCertFont = taCertInfo.getFont();
    // Létrehozunk egy kisebb méretű fontot, ugyanarra a betütipusra
        taCertInfo.setFont(new Font(taCertFont.getName(), Font.PLAIN, 10));

    // Létrehozunk egy ScrollPane-t a certInfo-nak
        jspScroll = new JScrollPane(taCertInfo);
        // From y 154 the scroll pane is 202 px high and reaches y 356, just under where the
        // version label starts at 353.
        jspScroll.setSize(CONTENT_WIDTH, 202);
        jspScroll.setForeground(Color.BLACK);
        jspScroll.setBackground(Color.WHITE);
        jspScroll.setLocation(5, 154);
        pSelector.add(jspScroll);

        // OK gomb elhelyezése
        okButton = new MscFlatButton(MicrosecSigner.rbLangResource.getString("lbl_ok"));
        okButton.addActionListener(new OKButtonActionListener());
        okButton.setLocation(BUTTON_X, OK_BUTTON_Y);
        pSelector.add(okButton);

        cancelButton = new MscFlatButton(MicrosecSigner.rbLangResource.getString("lbl_cancel"));
        cancelButton.addActionListener(new CancelButtonActionListener());
        // The cancel button is placed under OK by its own current height plus BUTTON_DISTANCE;
        // with the null layout this position is never recalculated.
        cancelButton.setLocation(BUTTON_X, OK_BUTTON_Y +
                BUTTON_DISTANCE + cancelButton.getSize().height);
        pSelector.add(cancelButton);

        lblVersionInfo = new JLabel(MicrosecSigner.rbLangResource.getString("version") + ": " + MscSignerApplet.getVersion());
        lblVersionInfo.setForeground(Color.BLACK);
        lblVersionInfo.setVisible(true);
        lblVersionInfo.setSize(CONTENT_WIDTH, 35);
        // Sits in the last 32 px of the 385 px window, under the scroll pane.
        lblVersionInfo.setLocation(5, 353);
    // Lekérdezzük az objektum által használt fontot, hogy tudjunk rá hivatkozni
        Font lblVersionFont = lblVersionInfo.getFont();
    // Létrehozunk egy kisebb méretű fontot, ugyanarra a betütipusra
        lblVersionInfo.setFont(new Font(lblVersionFont.getName(), Font.PLAIN, 10));
        pSelector.add(lblVersionInfo);

        pSelector.setVisible(true);
        add(pSelector);

        // Ezzel arra kényszerítjük a comboboxot, hogy triggerelje az
        // eseménykezelőt és töltse fel a certInfo értékét a kiválasztottal.
        cbCertSelectorList.setSelectedIndex(0);

        // A bezárás X megnyomására meghívódó esemény kezelője
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Closing the window counts as Cancel: getSelectedCert will return null.
                selectedCert = null;
                mscLogger.log(Level.INFO, "Close button clicked on Certselector");
                thisDialog.setVisible(false);
            }
        });

        // Places the dialog at the MscDialog position and shows it; because of the modality this
        // call returns only after OK, Cancel or closing has hidden the dialog, so callers read
        // getSelectedCert after the constructor returns.
        makeVisible();
        mscLogger.exiting("CertSelector", "constructor");
    }

    /**
     * Ezzel a metódussal lekérdezhető a választott tanusítvány.
     *
     * @return A felhasználó által választott tanusítvány
     */
    public X509Certificate getSelectedCert() {
        // Returns null after Cancel or closing, and the OK-time choice otherwise.
        mscLogger.log(Level.INFO, "Returning cert: " + selectedCert);
        return selectedCert;
    }

    /**
     * Ez az eseménykezelő felel a comboboxban lévő kiválasztott tanusítvány
     * megfelelő formátumú megjelenítéséért a textarea mezőben.
     * Megjeleníti a tanusítvány verzióját, sorszámát, aláíró algoritmusát,
     * kibocsátóját, érvényességét, tárgyát, alternatív neveit, kulcs
     * felhasználási formáját illetve a tanusítvány QC-s mivoltát.
     */
    private class CertSelectorActionListener implements ActionListener {

        /**
         * Ez a metódus felel a tanusítvány megjelenítéséért!
         */
        public void actionPerformed(ActionEvent e) {
            // Runs on every selection change, including the forced setSelectedIndex(0); the combo
            // index selects the ListDataItem, whose alias is the key into hmCertificates.
            String alias = listItems.get(cbCertSelectorList.getSelectedIndex()).alias;
            mscLogger.log(Level.INFO, "index: " + cbCertSelectorList.getSelectedIndex() + " alias: " + alias);
            X509Certificate c = hmCertificates.get(alias);
            // setText clears the previous certificate's details; every later line is appended.
            taCertInfo.setText(MicrosecSigner.rbLangResource.getString("version") + ":\t\tV" + c.getVersion() + "\n");
            taCertInfo.append(MicrosecSigner.rbLangResource.getString("serial_number") +
                    ":\t" + c.getSerialNumber() + "\n");
            taCertInfo.append(MicrosecSigner.rbLangResource.getString("sign_algo") +
                    ":\t" + c.getSigAlgName() + "\n");
            taCertInfo.append(MicrosecSigner.rbLangResource.getString("issuer") +
                    ":\t\t" + c.getIssuerDN().toString() + "\n");
            // The Calendar is reused: it first gets getNotBefore for the valid_after line, then
            // getNotAfter for the valid_before line.
            Calendar notAfter = Calendar.getInstance();
            notAfter.setTime(c.getNotBefore());
            String sDate = notAfter.get(Calendar.YEAR) + " / " + (notAfter.get(Calendar.MONTH) + 1) + " / " + notAfter.get(Calendar.DAY_OF_MONTH);
            taCertInfo.append(MicrosecSigner.rbLangResource.getString("valid_after") +
                    ":\t\t" + sDate + "\n");
            notAfter.setTime(c.getNotAfter());
            sDate = notAfter.get(Calendar.YEAR) + " / " + (notAfter.get(Calendar.MONTH) + 1) + " / " + notAfter.get(Calendar.DAY_OF_MONTH);
            taCertInfo.append(MicrosecSigner.rbLangResource.getString("valid_before") +
                    ":\t\t" + sDate + "\n");
            taCertInfo.append(MicrosecSigner.rbLangResource.getString("subject") +
                    ":\t\t" + c.getSubjectDN().toString() + "\n");
            try {
                // Returns null when the certificate has no subject alternative name extension, and
                // then the section is left out.
                Collection subjectNames = c.getSubjectAlternativeNames();
                if (subjectNames != null) {
                    taCertInfo.append(MicrosecSigner.rbLangResource.getString("subject_alternames") + "\t");
                    Iterator iter = subjectNames.iterator();
                    while (iter.hasNext()) {
                        // Each entry is a List whose first element is the Integer name type and
                        // second the value; only type 1 (an e-mail style rfc822Name, given as a
                        // String) is shown.
                        List lst = (List) iter.next();
                        if (((Integer) lst.get(0)).intValue() == 1) {
                            String str = (String) lst.get(1);
                            taCertInfo.append(str);
                            // A line break is added whenever another entry follows, whatever that
                            // entry's type.
                            if (iter.hasNext())
                                taCertInfo.append("\n\t\t");
                        }
                    }
                }
            } catch (CertificateParsingException e1) {
                // A parse error is only logged; key usage and the qualified flag are still shown.
                mscLogger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            // null when the certificate has no key usage extension; otherwise index 0 to 8 follow
            // the KeyUsage bit order from digitalSignature to decipherOnly.
            boolean bk[] = c.getKeyUsage();
            if (bk != null) {
                taCertInfo.append("\n" + MicrosecSigner.rbLangResource.getString("key_usage") + ": ");
                if (bk[0]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("digital_signature"));
                if (bk[1]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("non_repudiation"));
                if (bk[2]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("key_encipherment"));
                if (bk[3]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("data_encipherment"));
                if (bk[4]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("key_agreement"));
                if (bk[5]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("key_certificate_sign"));
                if (bk[6]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("crl_sign"));
                if (bk[7]) taCertInfo.append("\n    " + MicrosecSigner.rbLangResource.getString("encipher_only"));
                if (bk[8]) taCertInfo.append("\n   "  + MicrosecSigner.rbLangResource.getString("decipher_only"));
            }
            // This OID identifies the qcStatements extension; only its presence is checked, its
            // content is not parsed.
            byte[] qcstatment = c.getExtensionValue("1.3.6.1.5.5.7.1.3");
            boolean hasQCStatements = (qcstatment != null);
            taCertInfo.append("\n" + MicrosecSigner.rbLangResource.getString("qualified_cert") + ":\t" + MicrosecSigner.rbLangResource.getString(hasQCStatements ? "yes" : "no"));
        }
    }

    /**
     * OK gombnyomás eseményét figyelő eseménykezelő
     *
     */
    private class OKButtonActionListener implements ActionListener {

        /**
         * A dialógus elrejtéséért, illetve a kiválasztott tanusítány kimentéséért
         * felelős függvény.
         */
        public void actionPerformed(ActionEvent e) {
            mscLogger.log(Level.INFO, "OK button clicked on Certselector");
            // After the forced setSelectedIndex(0) there is always a selected index, so this
            // copies whatever entry is shown at the moment OK is pressed.
            String alias = listItems.get(cbCertSelectorList.getSelectedIndex()).alias;
            selectedCert = hmCertificates.get(alias);
            mscLogger.log(Level.INFO, "Selected cert set to alias: " + alias);

            // Hiding ends the modal wait in the constructor.
            thisDialog.setVisible(false);
        }
    }

    /*
     * Cancel gombnyomás eseményét figyelő eseménykezelő
     *
     */
    private class CancelButtonActionListener implements ActionListener {

        /**
         * A dialógus elrejtéséért, illetve a selectedCert kinullázásáért felelős
         * függvény!
         */
        public void actionPerformed(ActionEvent e) {
            // Cleared so that getSelectedCert reports no choice after cancelling.
            selectedCert = null;
            mscLogger.log(Level.INFO, "Cancel button clicked on Certselector");
            thisDialog.setVisible(false);
        }
    }

    /**
     * A cellák összeállításáért felelős ListCellRenderer osztály.
     *
     */
    class ComboBoxRenderer extends JPanel implements ListCellRenderer {

        private static final long serialVersionUID = 1L;
        JLabel lblCN;
        JLabel lblNotAfter;
        JLabel lblAlias;

        /**
         * A konstruktor.
         */
        public ComboBoxRenderer() {
            // Opaque, so the background chosen per cell in getListCellRendererComponent is
            // actually painted.
            setOpaque(true);
            setBorder(new EmptyBorder(new Insets(0, 5, 0, 0)));

            lblCN = new JLabel();
            Font lblCNFont = lblCN.getFont();
            lblCN.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
            lblCN.setFont(new Font(lblCNFont.getName(), Font.BOLD, 12));

            lblNotAfter = new JLabel();
            lblNotAfter.setBorder(new EmptyBorder(new Insets(0, 5, 0, 0)));
            lblNotAfter.setFont(new Font("sansserif", Font.PLAIN, 10));

            lblAlias = new JLabel();
            lblAlias.setBorder(new EmptyBorder(new Insets(0, 5, 0, 0)));
            lblAlias.setFont(new Font("sansserif", Font.PLAIN, 10));

            // Stacks the common name, end of validity and alias labels top to bottom.
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(lblCN);
            add(lblNotAfter);
            add(lblAlias);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        /**
         * Ez a metódus felel egy listaelem megjelenítéséért.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            //Get the list item index from the value.
            int selectedIndex = ((Integer) value).intValue();

            // The value is the Integer from the combo model, i.e. an index into listItems for
            // whichever row is being drawn; colours follow the JList so the highlighted row uses
            // the selection colours.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            //Set the text.
            lblCN.setText(listItems.get(selectedIndex).CommonName);
            lblNotAfter.setText(MicrosecSigner.rbLangResource.getString("valid_before") +
                    ": " + listItems.get(selectedIndex).notAfter);
            lblAlias.setText(MicrosecSigner.rbLangResource.getString("alias") +
                    ": " + listItems.get(selectedIndex).alias);
            // Fixed to COMBOBOX_HEIGHT each time so every row matches the combo box height.
            setPreferredSize(new Dimension(200, COMBOBOX_HEIGHT));
            setSize(new Dimension(200, COMBOBOX_HEIGHT));
            setVisible(true);
            // The same panel is returned for every row; Swing paints it immediately, so refilling
            // it on the next call does not disturb rows already drawn.
            return this;
        }
    }

    /**
     * Egy lista elem reprezentálására
     *
     */
    private class ListDataItem {
        /**
         * Set once in the constructor; the renderer and listeners only read them.
         */
        public final String CommonName;
        public final String notAfter;
        public final String alias;

        /**
         * Egy darab ListDataItem rekord létrehozására
         *
         * @param cn Common name
         * @param na Last Date of validisation
         * @param al Alias
         */
        public ListDataItem(String cn, String na, String al) {
            CommonName = cn;
            notAfter = na;
            alias = al;
        }
    }
}
