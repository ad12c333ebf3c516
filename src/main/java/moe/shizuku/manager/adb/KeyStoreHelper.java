/*
 * Starts an Android KeyGenParameterSpec builder from a keystore alias and purpose flags; the
 * caller adds the remaining options and builds it.
 */
package moe.shizuku.manager.adb;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyStoreHelper {

    public static KeyGenParameterSpec.Builder createKeyGenBuilder(String label, int purposes) {
        return new KeyGenParameterSpec.Builder(label, purposes);
    }

}
