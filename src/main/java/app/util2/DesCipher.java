/*
 * Wraps a pair of DES ciphers built once from a string key and turns byte arrays into encrypted or
 * decrypted bytes with single doFinal calls.
 */
package app.util2;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    public static String tag = "galnono_DESCipher";
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    /**
     * Uses the first 8 key bytes; shorter keys are padded with zero bytes.
     */
    private Key toKey(byte[] key) {
        byte[] newkey = new byte[8];
        for (int i = 0; i < key.length && i < newkey.length; i++)
            newkey[i] = key[i];
        return new SecretKeySpec(newkey, "DES");
    }

    /**
     * Key bytes come from the platform default charset. Decryption uses the bare "DES"
     * transformation, so its mode and padding are the provider's defaults.
     */
    public DesCipher(String pKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Key key = toKey(pKey.getBytes());
        encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher = Cipher.getInstance("DES");
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    /**
     * Cipher instances are not thread-safe, so share one DesCipher across threads only with
     * outside locking.
     */
    public byte[] decrypt(byte[] pEncryptData) throws BadPaddingException, IllegalBlockSizeException {
        return decryptCipher.doFinal(pEncryptData);
    }

    public byte[] encrypt(byte[] pInputData) throws BadPaddingException, IllegalBlockSizeException {
        return encryptCipher.doFinal(pInputData);
    }
}
