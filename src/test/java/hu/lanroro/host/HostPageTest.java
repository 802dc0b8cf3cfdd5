/*
 * Drives the applet through Launcher.run with the real host page, feeding JavaScript lines as
 * input and checking the printed transcript while a DialogDriver answers the applet's dialogs. run
 * closes the driver only when Launcher returns, so the driver's records are read after the page
 * has been left and the applets stopped and destroyed.
 */
package hu.lanroro.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.lanroro.applet.ui.DialogDriver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** The applet in its page (src/host/applet.html), in HtmlUnit, as the launcher starts it. */
public class HostPageTest {

    /**
     * Prefix that reaches the page's first applet from JavaScript.
     */
    static final String APPLET = "document.applets[0].";

    static String run(DialogDriver user, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DialogDriver driver = user) {
            // The lines are joined with newlines because Launcher reads and runs one statement per
            // line.
            Launcher.run("src/host/applet.html", new BufferedReader(new StringReader(String.join("\n", lines))),
                    new PrintStream(out, true, "UTF-8"));
        }
        return out.toString("UTF-8");
    }

    @Test
    void paramsReachInit() throws Exception {
        DialogDriver user = new DialogDriver();
        // Called without arguments, selectCertificate takes its filters from the page's params.
        String out = run(user, APPLET + "selectCertificate()");
        assertTrue(out.contains("=> -----BEGIN CERTIFICATE-----"), out);
        // displayOnlySigningCertificates is true in the page
        List<X509Certificate> offered = user.offered.get(0);
        assertEquals(1, offered.size());
        assertTrue(offered.get(0).getKeyUsage()[1]);
    }

    @Test
    void overloadsAndArraysFromTypedJavaScript() throws Exception {
        DialogDriver user = new DialogDriver();
        user.pins.add("1234");
        // c keeps the PEM string in a JavaScript variable; the second line passes it with a
        // JavaScript array, which must reach the two-argument signHashes as a String array.
        String out = run(user, "var c = " + APPLET + "selectCertificate(false, false, true, false, false); c",
                APPLET + "signHashes(c, ['yn8ngt02dtseFBUg102qTqitc2U=', 'b0h+QIo6P2aF8mL/uSiFgjATkwA='])");
        // the encryption certificate alone, not the params' signing filter
        assertEquals(1, user.offered.get(0).size());
        assertTrue(user.offered.get(0).get(0).getKeyUsage()[2]);
        // Launcher prints arrays as [a, b]; the signatures may hold line breaks, hence \n in the
        // character class and the (?s) flag.
        assertTrue(out.matches("(?s).*=> \\[[A-Za-z0-9+/=\\n]+, [A-Za-z0-9+/=\\n]+\\].*"), out);
    }

    @Test
    void errorsGoToTheJavaScriptCallback() throws Exception {
        DialogDriver user = new DialogDriver();
        String out = run(user, APPLET + "isCertPresent('not a certificate')");
        // The applet reports the failure through an alert on the page instead of a Swing dialog,
        // then returns false.
        assertTrue(out.contains("alert: The certificate can't be read.\n=> false"), out);
        assertTrue(user.messages.isEmpty());
    }

    @Test
    void getLogReturnsTheLogWithDebugOn() throws Exception {
        // The log returned by getLog must contain the earlier call's log line, which shows debug
        // logging is on in the page.
        String out = run(new DialogDriver(), APPLET + "isHashAlgorithmSupported('', 32772)", APPLET + "getLog()");
        assertTrue(out.contains("MscSignerApplet.isHashAlgorithmSupported: Returning:"), out);
        // destroy lets go of the log file
        assertEquals(0, Logger.getLogger("hu.lanroro.applet.MscSignerApplet").getHandlers().length);
    }

    @Test
    void destroyDeletesTheLibraryCopy() throws Exception {
        String out = run(new DialogDriver(), APPLET + "isCertPresent('')");
        assertTrue(out.contains("=> false"), out);
        // Launcher has already stopped and destroyed the applet, so no libcryptokiwrapper copy
        // should remain in the temp directory.
        String[] copies = new File(System.getProperty("java.io.tmpdir"))
                .list((dir, name) -> name.matches("libcryptokiwrapper.*\\.so"));
        assertEquals(0, copies.length);
    }
}
