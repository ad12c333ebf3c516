/*
 * A contract for storing key bytes with put and reading them back with get.
 */
package moe.shizuku.manager.adb;

public interface AdbKeyStore {

    void put(byte[] key);

    public byte[] get();

}
