/*
 * Checks with JUnit three rules the card code relies on: SecurityDevice.addAlgIDPrefix picks a
 * prefix by hash length, ReaderInfo.isCardTypePresent matches only a whole ATR, and
 * PKCS7EnvelopedKeyTransTypeData rejects CMS data it cannot open. Each test builds its own inputs,
 * so the tests share no state and may run in any order.
 */
package hu.lanroro.system.independent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.junit.jupiter.api.Test;

/** The rules that the smart card jobs rest on. */
public class RulesTest {

    @Test
    void addAlgIDPrefixChoosesByHashLength() {
        // A 20-byte input should take the MicrosecSigner.sha1ID prefix and a 32-byte one the
        // sha256ID prefix, while 36 bytes matches neither length.
        byte[] sha1 = new byte[20], sha256 = new byte[32], other = new byte[36];
        Arrays.fill(sha256, (byte) 7);
        byte[] prefixed = SecurityDevice.addAlgIDPrefix(sha1);
        assertArrayEquals(MicrosecSigner.sha1ID, Arrays.copyOf(prefixed, 15));
        // The 15 prefix bytes plus the 20 hash bytes give 35.
        assertEquals(35, prefixed.length);
        prefixed = SecurityDevice.addAlgIDPrefix(sha256);
        assertArrayEquals(MicrosecSigner.sha256ID, Arrays.copyOf(prefixed, 19));
        // Filling the hash with 7 shows it follows the 19-byte prefix unchanged, at bytes 19 to
        // 50.
        assertArrayEquals(sha256, Arrays.copyOfRange(prefixed, 19, 51));
        // Any other length comes back with the same contents and no prefix.
        assertArrayEquals(other, SecurityDevice.addAlgIDPrefix(other));
    }

    @Test
    void atrMatchesOnlyWhole() {
        byte[] gemalto = ReaderInfo.CardATR.Gemalto[1];
        ReaderInfo reader = new ReaderInfo("Virtual PCD 00 00");
        // Before setATR the reader holds no ATR, so no card type matches.
        assertFalse(reader.isCardTypePresent(ReaderInfo.CardATR.Gemalto));
        reader.setATR(gemalto.clone());
        assertTrue(reader.isCardTypePresent(ReaderInfo.CardATR.Gemalto));
        assertFalse(reader.isCardTypePresent(ReaderInfo.CardATR.Bit4IDTouchAndSign));
        // Dropping the last byte breaks the match, so a prefix of a listed ATR is not enough.
        reader.setATR(Arrays.copyOf(gemalto, gemalto.length - 1));
        assertFalse(reader.isCardTypePresent(ReaderInfo.CardATR.Gemalto));
    }

    @Test
    void envelopeRejectsWhatItCannotOpen() throws Exception {
        SecretKey kek = KeyGenerator.getInstance("AES").generateKey();
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKEKRecipientInfoGenerator(new byte[] {1}, kek));
        byte[] der = gen.generate(new CMSProcessableByteArray(new byte[] {1, 2, 3}),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        PKCS7EnvelopedKeyTransTypeData data = new PKCS7EnvelopedKeyTransTypeData(der);
        // a KEK recipient is no key transport recipient
        assertTrue(data.getKeyTransRecInfos().isEmpty());
        // With no key transport recipient to try, decipher throws whatever the 5-byte input holds.
        assertThrows(PKCS7EnvelopedKeyTransTypeDataException.class, () -> data.decipher(new byte[5]));
        // signedData, not envelopedData
        byte[] signedData = new ContentInfo(CMSObjectIdentifiers.signedData, new DEROctetString(der)).getEncoded();
        // The same bytes under a signedData wrapper are refused by the constructor itself.
        assertThrows(PKCS7EnvelopedKeyTransTypeDataException.class, () -> new PKCS7EnvelopedKeyTransTypeData(signedData));
    }
}
