/*
 * Exercises the applet's public jobs end to end against a card reached through PC/SC and the
 * certificate files in TOKEN_DIR, with DialogDriver playing the user. Each test gets a fresh
 * applet, built with false and initialised, and a new driver whose PIN queue holds the right PIN.
 * Certificates are read as sign, enc and ca PEM files, handed to the applet as PEM text, and its
 * answers are checked with standard JCA verification and BouncyCastle-built envelopes. The
 * expected user-facing texts come from the applet's resource bundle, so the assertions follow its
 * wording rather than fixed strings.
 */
package hu.lanroro.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.lanroro.applet.ui.DialogDriver;
import hu.lanroro.system.independent.PCSCScan;
import hu.lanroro.system.independent.ReaderInfo;
import hu.lanroro.system.independent.SmartCard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.smartcardio.Card;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The applet's jobs on Linux, as its main() runs them: a new MscSignerApplet, init, and its
 * public methods, against the stand-in card and its SoftHSM2 token (stubs/start-standins.sh).
 */
public class SmartCardJobsTest {

    /**
     * Falls back to /tmp/msc-token when the environment doesn't set TOKEN_DIR; the directory must
     * hold sign.pem, enc.pem and ca.pem.
     */
    static final String TOKEN_DIR = System.getenv().getOrDefault("TOKEN_DIR", "/tmp/msc-token");
    static final ResourceBundle TEXT = ResourceBundle.getBundle("resources/MicrosecSignerAppletBundle");

    MscSignerApplet applet;
    DialogDriver user;

    /**
     * A new driver per test starts with empty records, so pinPrompts, messages and offered count
     * only that test's dialogs.
     */
    @BeforeEach
    void start() {
        user = new DialogDriver();
        user.pins.add("1234");
        applet = new MscSignerApplet(false);
        applet.init();
    }

    @AfterEach
    void stop() throws Exception {
        applet.destroy();
        user.close();
    }

    static X509Certificate cert(String name) throws Exception {
        try (FileInputStream in = new FileInputStream(TOKEN_DIR + "/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * The MIME encoder wraps base64 at 76 characters with CRLF, so this PEM has the same shape as
     * a wrapped one.
     */
    static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes("US-ASCII")));
    }

    /**
     * Uses the MIME decoder so signatures that contain line breaks still decode.
     */
    static boolean verify(X509Certificate cert, String algorithm, byte[] data, String b64Signature) throws Exception {
        Signature s = Signature.getInstance(algorithm);
        s.initVerify(cert.getPublicKey());
        s.update(data);
        return s.verify(Base64.getMimeDecoder().decode(b64Signature));
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    void selectsTheSigningCertificate() throws Exception {
        // The result must parse back to the signing certificate and begin with the PEM header
        // line; the selector must have offered that certificate alone.
        String chosen = applet.selectCertificate(true, false, false, false, false);
        assertEquals(cert("sign"), parse(chosen));
        assertTrue(chosen.startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals(List.of(cert("sign")), user.offered.get(0));
    }

    @Test
    void selectionFiltersByKeyUsageAndQualification() throws Exception {
        // With only the third flag set, the selector offers the encryption certificate alone.
        assertEquals(cert("enc"), parse(applet.selectCertificate(false, false, true, false, false)));
        assertEquals(List.of(cert("enc")), user.offered.get(0));
        // the signing certificate has qcStatements, the encryption one hasn't
        assertEquals(cert("sign"), parse(applet.selectCertificate(true, true, true, true, true)));
        assertEquals(List.of(cert("sign")), user.offered.get(1));
        // the deprecated form without the display params offers every certificate
        user.choice = c -> c.getKeyUsage()[2];
        assertEquals(cert("enc"), parse(applet.selectCertificate()));
        assertEquals(2, user.offered.get(2).size());

        // With this combination no certificate qualifies, so the call returns null and shows
        // no_certificates_found as the only message so far.
        assertNull(applet.selectCertificate(false, false, true, false, true));
        assertEquals(List.of(TEXT.getString("no_certificates_found")), user.messages);
        // A null choice makes the driver press cancel, so the applet returns null and adds
        // no_certificate_selected as the second message.
        user.choice = null;
        assertNull(applet.selectCertificate(true, true, true, true, false));
        assertEquals(TEXT.getString("no_certificate_selected"), user.messages.get(1));
    }

    @Test
    void checksHashAlgorithms() throws Exception {
        String sign = pem(cert("sign"));
        // The signing certificate accepts two of these hash ids and rejects the third; the ca
        // certificate, which isn't on the card, yields false with no_matching_certificate.
        assertTrue(applet.isHashAlgorithmSupported(sign, 0x8004));
        assertTrue(applet.isHashAlgorithmSupported(sign, 0x800C));
        assertFalse(applet.isHashAlgorithmSupported(sign, 0x8003));
        assertFalse(applet.isHashAlgorithmSupported(pem(cert("ca")), 0x8004));
        assertEquals(List.of(TEXT.getString("no_matching_certificate")), user.messages);
    }

    @Test
    void signsAHash() throws Exception {
        byte[] data = "to be signed".getBytes("UTF-8");
        // The applet gets only the base64 hash; verifying the result as SHA1withRSA over the data
        // itself checks that the signature matches that hash.
        String signature = applet.signHash(pem(cert("sign")), b64(MessageDigest.getInstance("SHA-1").digest(data)));
        assertTrue(verify(cert("sign"), "SHA1withRSA", data, signature));
        assertEquals(1, user.pinPrompts);
    }

    @Test
    void signsHashesAskingThePinOnce() throws Exception {
        byte[] data = "to be signed".getBytes("UTF-8");
        // Two hashes of different lengths in one call; a single PIN prompt shows that one login
        // serves the whole batch.
        String[] signatures = applet.signHashes(pem(cert("sign")), new String[] {
                b64(MessageDigest.getInstance("SHA-1").digest(data)),
                b64(MessageDigest.getInstance("SHA-256").digest(data))});
        assertTrue(verify(cert("sign"), "SHA1withRSA", data, signatures[0]));
        assertTrue(verify(cert("sign"), "SHA256withRSA", data, signatures[1]));
        assertEquals(1, user.pinPrompts);
        assertTrue(user.messages.isEmpty());
    }

    @Test
    void wrongPinIsAskedAgain() throws Exception {
        // addFirst queues a wrong PIN ahead of the right one, so the first prompt ends in
        // login_error and the second succeeds, giving two prompts.
        user.pins.addFirst("0000");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] {1});
        String signature = applet.signHash(pem(cert("sign")), b64(hash));
        assertTrue(verify(cert("sign"), "SHA256withRSA", new byte[] {1}, signature));
        assertEquals(2, user.pinPrompts);
        assertEquals(List.of(TEXT.getString("login_error")), user.messages);
    }

    @Test
    void threeWrongPinsOrACancelFail() throws Exception {
        user.pins.clear();
        user.pins.addAll(List.of("0000", "0001", "0002"));
        // The hash content doesn't matter here, because no login succeeds and nothing is signed.
        String hash = b64(new byte[20]);
        assertNull(applet.signHash(pem(cert("sign")), hash));
        // Each of the three wrong PINs adds login_error; then the applet reports that opening the
        // device failed and that signing failed.
        assertEquals(List.of(TEXT.getString("login_error"), TEXT.getString("login_error"),
                TEXT.getString("login_error"), TEXT.getString("error_opening_device"),
                TEXT.getString("sign_failed")), user.messages);
        // The queue is now empty, so the driver cancels the next prompt; that one prompt brings
        // the count to 4 = 3 + 1.
        assertNull(applet.signHash(pem(cert("sign")), hash));
        assertEquals(4, user.pinPrompts);
    }

    @Test
    void decryptsKeys() throws Exception {
        // Encrypts keys to the encryption certificate with RSA PKCS#1 v1.5, as a sender wrapping
        // content keys would.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert("enc").getPublicKey());
        // Random 24- and 32-byte keys, the triple-DES and AES-256 key lengths, so the round trip
        // cannot pass with a fixed answer.
        byte[] key1 = new byte[24], key2 = new byte[32];
        new SecureRandom().nextBytes(key1);
        new SecureRandom().nextBytes(key2);
        String[] keys = applet.decryptKeys(pem(cert("enc")), new String[] {b64(rsa.doFinal(key1)), b64(rsa.doFinal(key2))});
        assertArrayEquals(key1, Base64.getMimeDecoder().decode(keys[0]));
        assertArrayEquals(key2, Base64.getMimeDecoder().decode(keys[1]));
        // The single-key form after the batch still leaves one PIN prompt in all, so the login
        // from decryptKeys carries over to decryptKey in the same applet.
        assertArrayEquals(key1, Base64.getMimeDecoder().decode(applet.decryptKey(pem(cert("enc")), b64(rsa.doFinal(key1)))));
        assertEquals(1, user.pinPrompts);
    }

    /**
     * Builds a DER CMS enveloped message with one key transport recipient for the given
     * certificate and content cipher, base64 encoded as the applet takes it.
     */
    static String envelope(X509Certificate recipient, ASN1ObjectIdentifier algorithm, byte[] content) throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
        return b64(gen.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(algorithm).build()).getEncoded());
    }

    @Test
    void decryptsPKCS7() throws Exception {
        byte[] content = "secret content".getBytes("UTF-8");
        // Triple-DES here and AES-256 below cover both branches of the cipher mapping in
        // PKCS7EnvelopedKeyTransTypeData.decipher.
        String plain = applet.decryptPKCS7(envelope(cert("enc"), CMSAlgorithm.DES_EDE3_CBC, content));
        assertArrayEquals(content, Base64.getMimeDecoder().decode(plain));
        plain = applet.decryptPKCS7(envelope(cert("enc"), CMSAlgorithm.AES256_CBC, content));
        assertArrayEquals(content, Base64.getMimeDecoder().decode(plain));
        assertTrue(user.messages.isEmpty());
    }

    @Test
    void pkcs7ForAnotherOrMalformed() throws Exception {
        // Enveloped to the ca certificate, whose key isn't on the card, so no recipient matches
        // and no_matching_certificate is shown.
        String foreign = envelope(cert("ca"), CMSAlgorithm.AES128_CBC, new byte[] {1});
        assertNull(applet.decryptPKCS7(foreign));
        assertEquals(List.of(TEXT.getString("no_matching_certificate")), user.messages);
        // A few bytes that are no usable envelope give null and decryption_failed, a different
        // message from the foreign envelope above.
        assertNull(applet.decryptPKCS7(b64(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01})));
        assertEquals(List.of(TEXT.getString("no_matching_certificate"), TEXT.getString("decryption_failed")),
                user.messages);
    }

    @Test
    void tellsWhetherACertificateIsPresent() throws Exception {
        assertTrue(applet.isCertPresent(pem(cert("enc"))));
        assertFalse(applet.isCertPresent(pem(cert("ca"))));
        assertTrue(user.messages.isEmpty());
    }

    /** Another application: holds the card in the first reader until its input ends. */
    public static class ReaderHolder {
        /**
         * Runs in its own process and connects to the first virtual reader by its PC/SC name in
         * direct mode, keeping that reader occupied; it prints "holding" once connected and
         * disconnects with a reset when its input is closed.
         */
        public static void main(String[] args) throws Exception {
            Card card = TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00").connect("direct");
            System.out.println("holding");
            System.in.read();
            card.disconnect(true);
        }
    }

    /**
     * Clears the private static singleton of PCSCScan by reflection so the next init scans the
     * readers again instead of reusing an earlier result.
     */
    static void forgetTheReaderScan() throws Exception {
        Field scan = PCSCScan.class.getDeclaredField("singleton");
        scan.setAccessible(true);
        scan.set(null, null);
    }

    @Test
    void findsTheCardPastAReaderThatCannotBeConnected() throws Exception {
        // another application holds the card in the first reader, one of the same type is in the second
        String java = System.getProperty("java.home") + "/bin/java";
        // Starts from target/test-classes, so the test classes must already be compiled.
        Process holder = new ProcessBuilder(java, "-cp", "target/test-classes", ReaderHolder.class.getName()).start();
        // A second virtual card on localhost port 35964 shows up in the reader "Virtual PCD 00
        // 01".
        Process card = new ProcessBuilder(java, "stubs/VirtualCard.java", "localhost", "35964").start();
        try {
            // 'h' is the first byte of "holding", so the first reader is occupied before the
            // applet scans.
            assertEquals('h', holder.getInputStream().read());
            // Waits up to 30 s for the second card to appear.
            assertTrue(TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 01").waitForCardPresent(30000));
            forgetTheReaderScan();
            // The applet from start() scanned before the second card existed, so it is replaced by
            // a new one after the scan is forgotten.
            applet.destroy();
            applet = new MscSignerApplet(false);
            applet.init();
            assertTrue(applet.isCertPresent(pem(cert("sign"))));
        } finally {
            // Closing the holder's input ends its read, so it disconnects and exits; the scan is
            // forgotten again so later tests don't reuse this two-reader state.
            holder.getOutputStream().close();
            holder.waitFor();
            card.destroy();
            card.waitFor();
            forgetTheReaderScan();
        }
    }

    @Test
    void aModuleThatFailsToStartIsUnloaded() throws Exception {
        // a library that loads but is no PKCS#11 module
        String library = new File(System.getProperty("java.home"), "lib/libj2gss.so").getCanonicalPath();
        // A JDK library that loads as a shared object but isn't a PKCS#11 module; getCertificates
        // must give an empty list instead of throwing.
        SmartCard module = SmartCard.getInstance("NoModule", library, ReaderInfo.CardATR.Gemalto);
        assertTrue(module.getCertificates().isEmpty());
        // /proc/self/maps lists the files mapped into this JVM on Linux, so the library's absence
        // shows it was unloaded.
        assertFalse(Files.readString(Path.of("/proc/self/maps")).contains(library));
    }
}
