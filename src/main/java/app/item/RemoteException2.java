/*
 * Checked exception declared by FileItem2's loading, listing and rename methods.
 */
package app.item;

public class RemoteException2 extends Exception {

    public RemoteException2(String s) {
        super(s);
    }

    public RemoteException2(Throwable cause) {
        super(cause);
    }
}
