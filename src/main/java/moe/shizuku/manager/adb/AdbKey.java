package moe.shizuku.manager.adb;

import android.security.keystore.KeyProperties;
import android.util.Base64;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The RSA key this device uses with adbd: kept in the store encrypted by a key of the Android key store,
 * made on first use. It signs AUTH tokens, gives the public key in adb's format, and makes the TLS context
 * (a self-signed certificate of the key) for wireless debugging.
 */
public class AdbKey {
    private static final String ENCRYPTION_ALIAS = "adbkey_encryption";
    // DER prefix of a SHA-1 DigestInfo: adbd's tokens are SHA-1 sized and signed as such a digest
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private final String name;
    private final RSAPrivateCrtKey privateKey;
    private final RSAPublicKey publicKey;
    private X509Certificate certificate;

    public AdbKey(AdbKeyStore store, String name) throws Exception {
        this.name = name;
        SecretKey secret = encryptionKey();
        RSAPrivateCrtKey key = null;
        byte[] saved = store.get();
        if (saved != null && saved.length > 12) {
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, saved, 0, 12));
                byte[] pkcs8 = c.doFinal(saved, 12, saved.length - 12);
                key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            } catch (Exception e) {
                key = null; // unreadable: a new key replaces it
            }
        }
        if (key == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            key = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, secret);
            byte[] iv = c.getIV();
            byte[] sealed = c.doFinal(key.getEncoded());
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            store.put(out);
        }
        privateKey = key;
        publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    private static SecretKey encryptionKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ENCRYPTION_ALIAS)) return (SecretKey) ks.getKey(ENCRYPTION_ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(KeyStoreHelper.createKeyGenBuilder(ENCRYPTION_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }

    /** Signs an AUTH token from adbd. */
    byte[] sign(byte[] token) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, privateKey);
        c.update(SHA1_DIGEST_INFO);
        return c.doFinal(token);
    }

    /**
     * The public key as adbd stores it: base64 of (word count, -1/n mod 2^32, n, R^2 mod n as
     * little-endian 32-bit words, exponent), then " name", ending in NUL.
     */
    byte[] adbPublicKey() {
        int words = publicKey.getModulus().bitLength() / 32;
        BigInteger n = publicKey.getModulus();
        BigInteger r32 = BigInteger.ONE.shiftLeft(32);
        BigInteger n0inv = r32.subtract(n.mod(r32).modInverse(r32));
        BigInteger rr = BigInteger.ONE.shiftLeft(words * 32 * 2).mod(n);
        ByteBuffer b = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words).putInt(n0inv.intValue());
        putWords(b, n, words);
        putWords(b, rr, words);
        b.putInt(publicKey.getPublicExponent().intValue());
        String text = Base64.encodeToString(b.array(), Base64.NO_WRAP) + " " + name + "\u0000";
        return text.getBytes();
    }

    private static void putWords(ByteBuffer b, BigInteger v, int words) {
        for (int i = 0; i < words; i++) b.putInt(v.shiftRight(32 * i).intValue());
    }

    private X509Certificate certificate() throws Exception {
        if (certificate != null) return certificate;
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        X500Name subject = new X500Name("CN=" + name);
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(1));
        tbsGen.setSignature(alg);
        tbsGen.setIssuer(subject);
        tbsGen.setSubject(subject);
        tbsGen.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbsGen.setEndDate(new Time(new Date(System.currentTimeMillis() + 10L * 365 * 86400000L)));
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        TBSCertificate tbs = tbsGen.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(privateKey);
        s.update(tbs.getEncoded());
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(alg);
        v.add(new DERBitString(s.sign()));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
        return certificate;
    }

    /** TLS as adbd expects it: this key's certificate as the client's, and adbd's own taken as it comes. */
    SSLContext sslContext() throws Exception {
        final X509Certificate cert = certificate();
        KeyManager km = new X509ExtendedKeyManager() {
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return "key";
            }

            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{"key"};
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return new X509Certificate[]{cert};
            }

            public PrivateKey getPrivateKey(String alias) {
                return privateKey;
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return null;
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }
        };
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        ctx.init(new KeyManager[]{km}, new TrustManager[]{tm}, new SecureRandom());
        return ctx;
    }
}
