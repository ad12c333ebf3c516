/*
 * An empty abstract base type that declares no fields or methods.
 */
package moe.shizuku.manager.adb;

public abstract class AdbConnection {

}
