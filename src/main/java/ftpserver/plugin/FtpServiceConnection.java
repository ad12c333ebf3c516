/*
 * Receives the bind result for one FtpServerPlugin and writes ftpService, serviceBinder and
 * binding on it. A ServiceDeathRecipient is linked to each connected binder so a dead service
 * reaches onServiceDisconnected too.
 */
package ftpserver.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.galnono.android.FooApp;
import com.galnono.android.galnono.service.ftpservice.IFtpService;

class FtpServiceConnection implements ServiceConnection {
   final FtpServerPlugin plugin;

   FtpServiceConnection(FtpServerPlugin plugin) {
      this.plugin = plugin;
   }

   public void onServiceConnected(ComponentName name, IBinder service) {
      this.plugin.serviceBinder = service;

      try {
         // If linking fails the service is still used, but no death notice will arrive.
         service.linkToDeath(new ServiceDeathRecipient(this), 0);
      } catch (RemoteException e) {
         e.printStackTrace();
      }

      this.plugin.ftpService = IFtpService.FtpServiceStub.asInterface(service);
      this.plugin.binding = false;
   }

   public void onServiceDisconnected(ComponentName name) {
      // Unbinds only when a service was held, so a second call from the death recipient does no
      // repeated unbind.
      if(this.plugin.ftpService != null) {
         this.plugin.ftpService = null;

         try {
            FooApp.context.unbindService(this);
         } catch (Exception e) {
         }
      }

      this.plugin.binding = false;
   }
}
