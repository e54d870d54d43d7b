/*
 * Exercises the key material layer: CertificateNode chains and their signature and expiry checks,
 * signing and decrypting with a raw key, and KeyStoreProvider trust lookups and alias choice. It
 * also covers encoded CA name lists, keys loaded on demand, the native bridge with the other key
 * sources, and ByteUtil digests. All fixtures are loaded once in load() and then only read.
 * Failures are checked by the reason code each KeyLoadException carries.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * keys.p12 (password changeit): key entry "leaf" (CN=Leaf, chain leaf, root)
 * and trusted entry "ca" (CN=Root). others.pem: CN=Forged, whose issuer is
 * named CN=Root but which "fake" signed; fake, a self-signed CN=Root with
 * another key; CN=Old, issued by root and expired.
 */
class KeyMaterialTest {
    /**
     * The store password, which is also the key password of the "leaf" entry.
     */
    static final String PW = "changeit";
    static KeyStore ks;
    static PrivateKey key;
    static X509Certificate leaf, root, forged, fake, old;

    @BeforeAll
    static void load() throws Exception {
        ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = KeyMaterialTest.class.getResourceAsStream("keys.p12")) {
            ks.load(in, PW.toCharArray());
        }
        key = (PrivateKey) ks.getKey("leaf", PW.toCharArray());
        leaf = (X509Certificate) ks.getCertificateChain("leaf")[0];
        root = (X509Certificate) ks.getCertificate("ca");
        // others.pem holds three certificates, in the order forged, fake, old.
        X509Certificate[] o = CertificateFactory.getInstance("X.509")
            .generateCertificates(KeyMaterialTest.class.getResourceAsStream("others.pem"))
            .toArray(new X509Certificate[3]);
        forged = o[0];
        fake = o[1];
        old = o[2];
    }

    static CertificateNode node(X509Certificate c) throws Exception {
        // Builds a node from the certificate's DER encoding alone, with no private key.
        return new CertificateNode(c.getEncoded(), null);
    }

    @Test
    void chainIsLinkedAndValidated() throws Exception {
        // as X509ChainProvider.getChainForAlias builds it
        CertificateNode head = new CertificateNode(leaf.getEncoded(), key.getEncoded(), null);
        CertificateNode top = node(root);
        // Linking makes top the head's next node. Being self-issued, top then points to itself,
        // which marks the end of the chain.
        assertTrue(top.addToChain(head, false));
        assertSame(top, head.getNext());
        assertSame(top, top.getNext());
        head.validate(true);
        top.validate(true);
        assertFalse(head.isExpired());
        assertFalse(node(fake).addToChain(head, false), "chain already ends in a root");
        assertFalse(node(leaf).addToChain(node(forged), false), "Leaf did not issue Forged");
    }

    @Test
    void wronglySignedOrExpiredMemberIsRefused() throws Exception {
        CertificateNode top = node(root);
        CertificateNode bad = node(forged);
        // link with true checks the signature. Forged was signed by fake's key, not root's, so it
        // fails with reason 14 and bad is left unlinked.
        assertEquals(14, assertThrows(KeyLoadException.class, () -> top.link(bad, true)).reason);
        assertNull(bad.getNext());
        // addToChain with false matches on issuer name only, so the forged certificate is accepted
        // here, and only validate then catches the bad signature, again with reason 14.
        assertTrue(top.addToChain(bad, false), "names alone match");
        assertEquals(14, assertThrows(KeyLoadException.class, () -> bad.validate(true)).reason);

        CertificateNode expired = node(old);
        // The expired certificate links and validates because its signature is good; expiry is
        // reported separately by isExpired.
        top.link(expired, true);
        expired.validate(true);
        assertTrue(expired.isExpired());

        // Three bytes are not a DER certificate, so construction fails with reason 10.
        assertEquals(10, assertThrows(KeyLoadException.class,
            () -> new CertificateNode(new byte[] { 1, 2, 3 }, null)).reason);
    }

    @Test
    void rawKeySignsAndDecrypts() throws Exception {
        CertificateNode head = new CertificateNode(leaf.getEncoded(), key.getEncoded(), null);
        byte[] data = "premaster".getBytes();
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(leaf.getPublicKey());
        v.update(data);
        // With DIGEST_SHA1 the node hashes with SHA-1 and signs with the leaf's RSA key, giving a
        // signature the JDK's SHA1withRSA verifier accepts.
        assertTrue(v.verify(head.generateSignature(data, 0, data.length, CertificateNode.DIGEST_SHA1)));
        // An extra high bit turns the code into one the node does not recognize, so signing is
        // refused.
        assertThrows(KeyLoadException.class,
            () -> head.generateSignature(data, 0, data.length, CertificateNode.DIGEST_SHA1 | 0x1000000));

        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, leaf.getPublicKey());
        byte[] enc = c.doFinal(data);
        // Data encrypted with the leaf's public key under PKCS#1 padding comes back as the
        // original bytes.
        assertArrayEquals(data, head.decrypt(0, null, enc, 0, enc.length));
    }

    @Test
    void trustIsFoundOrNotInKeyStore() throws Exception {
        // as KeyStoreTrustManager: no password, chain linked from the top down
        KeyStoreProvider validator = new KeyStoreProvider();
        // Loaded without a password, the provider reads no key entries, so the KEY slot is empty.
        validator.load(ks, null);
        assertEquals(0, validator.getEntries(ProviderSlot.KEY).length);
        CertificateNode chain = node(leaf);
        node(root).link(chain, true);
        // The chain is already linked up to a root that is in the store, so it is trusted.
        assertTrue(validator.isTrusted(chain, true));
        CertificateNode alone = node(leaf);
        // With false the provider looks up the issuer itself and links it, which is why alone now
        // has a copy of root as its next node.
        assertTrue(validator.isTrusted(alone, false));
        assertArrayEquals(root.getEncoded(), alone.getNext().getEncoded());
        // Forged is not signed by the stored root, and fake carries root's name with another key,
        // so neither is trusted.
        assertFalse(validator.isTrusted(node(forged), true));
        assertFalse(validator.isTrusted(node(fake), true));

        // as KeyStoreKeyManager: entries without a key lose their flags, hence their trust
        KeyStoreProvider keys = new KeyStoreProvider();
        keys.load(ks, PW);
        // getEntries(-1) gives every entry; clearing the flags of the ones selected leaves no
        // entry through which the leaf chain can be trusted, and no accepted issuers.
        for (CertificateNode n : keys.getEntries(-1)) {
            if ((keys.getFlags(n) & 4) == 0) {
                keys.setFlags(n, 0);
            }
        }
        assertFalse(keys.isTrusted(node(leaf), true));
        assertEquals(0, keys.getAcceptedIssuersEncoded().length);
    }

    @Test
    void caNamesAreEncodedAndSelectOurChain() throws Exception {
        // as X509ChainProvider.getAcceptedIssuersEncoded; the repeated root is held once
        ProviderSlot slot = new ProviderSlot();
        for (X509Certificate c : new X509Certificate[] { root, forged, root }) {
            // Each certificate is added and then registered with flag 1; the second root adds no
            // second name.
            slot.addToRepository(slot.addCertificate(node(c), null), 1);
        }
        byte[] name = root.getSubjectX500Principal().getEncoded();
        // Each name is a two-byte big-endian length followed by the DER name, giving 2 + root name
        // + 2 + forged name bytes in all.
        byte[] list = slot.getAcceptedIssuersEncoded();
        int n = 2 + name.length;
        assertEquals(n + 2 + forged.getSubjectX500Principal().getEncoded().length, list.length);
        assertEquals(name.length, (list[0] & 0xff) << 8 | (list[1] & 0xff));
        assertArrayEquals(name, Arrays.copyOfRange(list, 2, n));

        KeyStoreProvider keys = new KeyStoreProvider();
        keys.load(ks, PW);
        // The full list names root, the issuer of our leaf chain, so the leaf's chain is chosen
        // and its head returned.
        assertArrayEquals(leaf.getEncoded(),
            keys.chooseAliasFromRequest(list, 0, list.length, 1, false)[0].getEncoded());
        assertNull(keys.chooseAliasFromRequest(list, n, list.length - n, 1, false), "CN=Forged only");
        // Three bytes hold a length prefix that claims more name bytes than remain, so the request
        // is refused with reason 2.
        assertEquals(2, assertThrows(KeyLoadException.class,
            () -> keys.chooseAliasFromRequest(list, 0, 3, 1, false)).reason);
    }

    @Test
    void keyEntryLoadsItsKeyOnUse() throws Exception {
        KeyStoreProvider keys = new KeyStoreProvider();
        // The provider name given to open is kept in providerName.
        keys.open(ks, PW, "SunRsaSign");
        assertEquals("SunRsaSign", keys.providerName);
        // The chosen key entry comes back without its private key loaded; privateKey stays null
        // until getPrivateKey is called with its handle and label.
        CertificateNode node = keys.chooseAlias(1, true, true);
        assertNull(((PrivateKeyEngine) node).privateKey);
        assertArrayEquals(root.getEncoded(), node.getNext().getEncoded());
        assertNull(keys.chooseAlias(2, true, true), "no key of another kind");
        assertEquals(key, keys.getPrivateKey(node.keyHandle, (String) keys.getLabel(node, true)));

        KeyStoreProvider wrong = new KeyStoreProvider();
        // With the wrong password the entries still load, but recovering the key fails with reason
        // 3.
        wrong.load(ks, "nope");
        CertificateNode w = wrong.getEntries(ProviderSlot.KEY)[0];
        assertEquals(3, assertThrows(KeyLoadException.class,
            () -> wrong.getPrivateKey(w.keyHandle, w.keyLabel)).reason);
    }

    @Test
    void nativeKeySignsThroughTheBridge(@TempDir Path dir) throws Exception {
        KeyStore open = KeyStore.getInstance("PKCS12");
        open.load(null, null);
        // A copy of the leaf entry under an empty password, written to a temp file so the bridge
        // and file stores can open it without one.
        open.setKeyEntry("leaf", key, new char[0], ks.getCertificateChain("leaf"));
        File f = dir.resolve("open.p12").toFile();
        try (OutputStream out = new FileOutputStream(f)) {
            open.store(out, new char[0]);
        }
        NativeBridge bridge = new NativeBridge(f.getPath());
        bridge.open();
        CertificateNode node = bridge.getEntries(ProviderSlot.KEY)[0];
        byte[] data = "handshake".getBytes();
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(leaf.getPublicKey());
        v.update(data);
        assertTrue(v.verify(node.generateSignature(data, 0, data.length, CertificateNode.DIGEST_SHA1)));
        assertArrayEquals(key.getEncoded(), node.getEncodedKey());
        // select on this node is refused with KeyLoadException.
        assertThrows(KeyLoadException.class, () -> node.select(null, true, false));

        // the other key sources
        RawKeyStore raw = new RawKeyStore();
        raw.load(Files.readAllBytes(f.toPath()));
        PkcsKeyStore pkcs = new PkcsKeyStore();
        pkcs.load(KeyMaterialTest.class.getResourceAsStream("keys.p12").readAllBytes(), PW);
        FileKeyStore file = new FileKeyStore(f.getPath());
        // The empty password matches the one the file was stored with.
        file.load("");
        // Each source reads its entries differently, yet all recover the same private key.
        for (KeyStoreProvider p : new KeyStoreProvider[] { raw, pkcs, file }) {
            CertificateNode k = p.getEntries(ProviderSlot.KEY)[0];
            assertEquals(key, p.getPrivateKey(k.keyHandle, k.keyLabel));
        }
    }

    @Test
    void digestsAreSelectedByCode() throws Exception {
        byte[] in = "abc".getBytes();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(in);
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(in);
        // MD5_SHA1 gives the MD5 digest (16 bytes) followed by the SHA-1 digest (20 bytes), 36
        // bytes in all.
        byte[] both = ByteUtil.digest(ByteUtil.MD5_SHA1, 0, in, 0, 3, null, 0);
        assertArrayEquals(md5, Arrays.copyOf(both, 16));
        assertArrayEquals(sha, Arrays.copyOfRange(both, 16, 36));
        byte[] out = new byte[22];
        // With an output array given, the 20 SHA-1 bytes are written from offset 2 and fill
        // positions 2 to 21 of the 22, and the same array is returned.
        assertSame(out, ByteUtil.digest(CertificateNode.DIGEST_SHA1, 0, in, 0, 3, out, 2));
        assertArrayEquals(sha, Arrays.copyOfRange(out, 2, 22));
        // Code 7 is not a known digest code, so it is refused with reason 23.
        assertEquals(23, assertThrows(KeyLoadException.class,
            () -> ByteUtil.digest(7, 0, in, 0, 3, null, 0)).reason);
    }
}
