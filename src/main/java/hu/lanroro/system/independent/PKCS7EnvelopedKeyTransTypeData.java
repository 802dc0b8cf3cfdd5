/*
 * Parses DER bytes into a CMS ContentInfo and keeps its EnvelopedData, refusing any other content
 * type at construction, so the other methods can use envelopedData without checking for null. A
 * caller first reads the key transport recipients to find the one whose private key it holds,
 * decrypts that recipient's encrypted key elsewhere, and passes the resulting content-encryption
 * key to decipher. decipher picks a JCE cipher from the envelope's algorithm OID and takes the IV
 * from its parameters. Every failure reaches the caller as
 * PKCS7EnvelopedKeyTransTypeDataException.
 */
package hu.lanroro.system.independent;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * A PKCS#7 (CMS) ContentInfo of type envelopedData, whose recipients get the content-encryption
 * key by key transport.
 */
public class PKCS7EnvelopedKeyTransTypeData {

    /**
     * Set only in the constructor and never null once construction succeeds, because a null value
     * makes the constructor throw.
     */
    private final EnvelopedData envelopedData;

    /**
     * @param der DER bytes of the ContentInfo
     */
    public PKCS7EnvelopedKeyTransTypeData(byte[] der) throws PKCS7EnvelopedKeyTransTypeDataException {
        // Declared outside the try so the content type can still be named in the second message
        // below.
        ContentInfo contentInfo;
        try {
            // Any exception from parsing, whether the bytes aren't DER or the structure isn't a
            // ContentInfo, is wrapped below as a malformed envelope.
            contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(der));
            // A content type other than envelopedData leaves the field null instead of throwing
            // inside the try, so it gets its own message naming the OID rather than "Malformed".
            envelopedData = CMSObjectIdentifiers.envelopedData.equals(contentInfo.getContentType())
                    ? EnvelopedData.getInstance(contentInfo.getContent()) : null;
        } catch (Exception e) {
            throw new PKCS7EnvelopedKeyTransTypeDataException("Malformed PKCS#7 envelope", e);
        }
        if (envelopedData == null) {
            throw new PKCS7EnvelopedKeyTransTypeDataException("Not an envelopedData: " + contentInfo.getContentType());
        }
    }

    /**
     * @return the key transport recipients, in the envelope's order
     */
    public List<KeyTransRecipientInfo> getKeyTransRecInfos() {
        // Recipients of other CMS kinds, such as key agreement or password recipients, are
        // skipped, so the list can be empty even when the set is not.
        List<KeyTransRecipientInfo> infos = new ArrayList<KeyTransRecipientInfo>();
        ASN1Set recipientInfos = envelopedData.getRecipientInfos();
        for (int i = 0; i < recipientInfos.size(); i++) {
            // getInstance turns the set's raw element into the RecipientInfo CHOICE; getInfo
            // returns whichever alternative it holds.
            RecipientInfo recipientInfo = RecipientInfo.getInstance(recipientInfos.getObjectAt(i));
            if (recipientInfo.getInfo() instanceof KeyTransRecipientInfo) {
                infos.add((KeyTransRecipientInfo) recipientInfo.getInfo());
            }
        }
        return infos;
    }

    /**
     * Decrypts the content with the content-encryption algorithm and IV that the envelope names.
     * @param key the decrypted content-encryption key
     * @return the content
     */
    public byte[] decipher(byte[] key) throws PKCS7EnvelopedKeyTransTypeDataException {
        EncryptedContentInfo eci = envelopedData.getEncryptedContentInfo();
        AlgorithmIdentifier algorithm = eci.getContentEncryptionAlgorithm();
        ASN1ObjectIdentifier oid = algorithm.getAlgorithm();
        String keyAlgorithm;
        // Only triple-DES and the three AES CBC OIDs are mapped; the AES key size comes from the
        // length of the key passed in, so the three OIDs share one JCE name.
        if (PKCSObjectIdentifiers.des_EDE3_CBC.equals(oid)) {
            keyAlgorithm = "DESede";
        } else if (NISTObjectIdentifiers.id_aes128_CBC.equals(oid) || NISTObjectIdentifiers.id_aes192_CBC.equals(oid)
                || NISTObjectIdentifiers.id_aes256_CBC.equals(oid)) {
            keyAlgorithm = "AES";
        } else {
            throw new PKCS7EnvelopedKeyTransTypeDataException("Unsupported content encryption algorithm: " + oid);
        }
        // encryptedContent is optional in CMS; with detached content there is nothing here to
        // decrypt.
        if (eci.getEncryptedContent() == null) {
            throw new PKCS7EnvelopedKeyTransTypeDataException("No encrypted content");
        }
        try {
            // For these CBC algorithms the parameters carry the IV as an OCTET STRING;
            // BouncyCastle's getInstance throws IllegalArgumentException for other objects, which
            // the catch below wraps.
            byte[] iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
            Cipher cipher = Cipher.getInstance(keyAlgorithm + "/CBC/PKCS5Padding");
            // SecretKeySpec throws IllegalArgumentException on an empty key, another reason that
            // exception is caught; a wrong key usually fails in doFinal with BadPaddingException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
            return cipher.doFinal(eci.getEncryptedContent().getOctets());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new PKCS7EnvelopedKeyTransTypeDataException(e);
        }
    }
}
