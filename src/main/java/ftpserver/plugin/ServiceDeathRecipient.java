/*
 * Notifies the plugin's connection when the service process dies. It unlinks itself, clears
 * serviceBinder and routes the loss through onServiceDisconnected.
 */
package ftpserver.plugin;

import android.content.ComponentName;
import android.os.IBinder;

class ServiceDeathRecipient implements IBinder.DeathRecipient {
   final FtpServiceConnection connection;

   ServiceDeathRecipient(FtpServiceConnection connection) {
      this.connection = connection;
   }

   public void binderDied() {
      IBinder binder = this.connection.plugin.serviceBinder;
      // A null binder means the loss was already handled, so nothing is done twice.
      if(binder != null) {
         binder.unlinkToDeath(this, 0);
         this.connection.plugin.serviceBinder = null;
         this.connection.onServiceDisconnected((ComponentName)null);
      }

   }
}
