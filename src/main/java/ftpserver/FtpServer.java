/*
 * Runs an FTP server. start binds a server socket on the configured port, and a background accept
 * thread creates an FtpSession for each connection, passing this server and the current encoding.
 * Sessions added through addSession and not yet removed receive later encoding changes. Server and
 * session reference counts, guarded by lock, start a monitor thread on the first acquire and stop
 * it when a release leaves both at zero; byte totals are added under the same lock. stop sets the
 * stop flag and closes the socket, which ends the blocking accept so the thread can clean up.
 */
package ftpserver;

import android.content.Context;

import app.util2.KeepAwakeManager;
import app.util2.NetworkUtil;

import com.galnono.android.StoragePaths;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FtpServer {
  public String username = null;
  public String password = null;
  public Thread acceptThread = null;
  /**
   * Default 21, replaced by the constructor argument.
   */
  private int port = 21;
  public boolean running = false;
  public boolean stopRequested = false;
  /**
   * Charset name given to each new session and pushed to the registered sessions by setEncoding.
   */
  public String encoding = "UTF-8";
  /**
   * True when both username and password are null or empty; the constructor and setCredentials
   * recompute it.
   */
  public boolean anonymous = false;
  /**
   * Root directory with no trailing slash; the filesystem root is stored as an empty string.
   */
  public String rootPath = null;
  /**
   * Ids start at 3000 and rise by one per nextSessionId call.
   */
  private int sessionIdCounter = 3000;
  private InetAddress address = null;
  private ServerSocket serverSocket = null;
  /**
   * Net acquire counts from acquireServer and acquireSession. The monitor stops when a release
   * leaves both at zero.
   */
  private int serverRefs = 0;
  private int sessionRefs = 0;
  /**
   * Guards the reference counts, the monitor thread field and the byte counters; the sessions list
   * is synchronized on itself instead.
   */
  private Object lock = new Object();
  private Thread monitorThread = null;
  private boolean monitorStop = false;
  private long uploadBytes = 0L;
  private long downloadBytes = 0L;
  public boolean serving = false;
  
  private List sessions = new LinkedList<FtpSession>();

  private void startMonitor() {
    // Only acquireSession and acquireServer call this, and they hold lock, so the counters are
    // reset under lock. The totals therefore cover the time since the monitor started.
    monitorStop = false;
    uploadBytes = 0L;
    downloadBytes = 0L;
    
    // samples the transfer counters once a second while the server is running
    monitorThread = new Thread(){

      @Override
      public void run() {
        long upBytes;
        long downBytes;
        synchronized (lock) {
          upBytes = uploadBytes;
          downBytes = downloadBytes;
        }
        
        // The loop ends after stopMonitor sets monitorStop or once the server stops running,
        // checked once per second.
        while (!monitorStop && running) {
          try {
            Thread.sleep(1000);
          } catch (Exception e){}
          
          synchronized (lock) {
            upBytes = uploadBytes;
            downBytes = downloadBytes;
          }
        }
      }
      
    };
    
    monitorThread.start();
  }
  
  private void stopMonitor() {
    monitorStop = true;
    // Clearing the field lets the next acquire start a fresh monitor; the old thread exits after
    // its current sleep.
    monitorThread = null;
  }
  
  public void addUploadBytes (long n) {
    synchronized (this.lock) {
      this.uploadBytes += n;
    }
  }
  
  public void addSession (FtpSession s) {
    synchronized (this.sessions) {
      this.sessions.add(s);
    }
  }
    
  public void addDownloadBytes (long n) {
    synchronized (this.lock) {
      this.downloadBytes += n;
    }
  }
  
  public void releaseSession() {
    synchronized (this.lock) {
      // The monitor stops only when this release brings the session count to exactly zero while
      // the server count is zero.
      int ref = -- this.sessionRefs;
      if (this.serverRefs == 0 && ref == 0)
        stopMonitor();
    }
  }
  
  public void acquireSession() {
    synchronized (this.lock) {
      ++ this.sessionRefs;
      if (this.monitorThread == null) {
        startMonitor();
      }
    }
  }
  
  /**
   * Synchronized on the server itself, not on lock; for example, the first three calls return
   * 3000, 3001 and 3002.
   */
  public synchronized int nextSessionId() {
    return this.sessionIdCounter ++;
  }
  
  /**
   * Static, so it is shared by every server instance; start and stop both reset it to false.
   */
  public static boolean rejectConnections = false;
  
  public FtpServer(String username, String password, int port, String rootPath, String encoding){
    this.username = username;
    this.password = password;
    this.port = port;
    this.anonymous = (this.username == null || this.username.length() == 0) 
        && (this.password == null || this.password.length() == 0);
    
    // A null root falls back to StoragePaths.sdcardPath. After that, "/" becomes "" and a path
    // such as "/data/" becomes "/data".
    if (rootPath == null) {
      rootPath = StoragePaths.sdcardPath;
    }
    
    this.encoding = encoding;
    
    if (rootPath.equals("/"))
      this.rootPath = "";
    else if (rootPath.endsWith("/"))
      this.rootPath = rootPath.substring(0, rootPath.length() - 1);
    else
      this.rootPath = rootPath;
  }
  
  public void setEncoding(String encoding) {
    this.encoding = encoding;
    synchronized (this.sessions) {
      Iterator ii = this.sessions.iterator();
      while (ii.hasNext()) {
        FtpSession s = (FtpSession)ii.next();
        s.setEncoding(encoding);
      }
    }
  }
    
  public void setCredentials(String username, String password) {
    this.username = username;
    this.password = password;
    this.anonymous = (this.username == null || this.username.length() == 0) 
        && (this.password == null || this.password.length() == 0);
  }
  
  public String getEncoding() {
    return this.encoding;
  }
  
  public void setRootPath(String rootPath) {
    if (rootPath == null) {
      this.rootPath = "";
      return;
    }

    // For "/", both checks apply and each one yields the empty string.
    if (rootPath.equals("/")) {
      this.rootPath = "";
    } 

    if (rootPath.endsWith("/")) {
      this.rootPath = rootPath.substring(0, rootPath.length() - 1);
    }
    else {
      this.rootPath = rootPath;
    }
  }
  
  // returns 0 when started or already running, 1 on error, 2 without a local address, 3 when the port can't be opened
  public int start(Context context) {
    // The flags are reset even when the server is already running; in that case 0 is returned
    // without binding again.
    this.stopRequested = false;
    rejectConnections = false;
    this.serving = false;
    if (this.running) {
      return 0;
    }
    
    try {
      // Without an IPv4 address, an address kept from an earlier start is reused; with neither, 2
      // is returned before any socket is opened. The socket itself binds on all local addresses,
      // and address only feeds getUrl and getAddress.
      String ipv4 = NetworkUtil.getIpAddress();
      if (ipv4 != null) {
        this.address = InetAddress.getByName(ipv4);
      }
      if (this.address == null) {
        return 2;
      }
      
      try {
        // The second argument allows a backlog of 5 pending connections.
        this.serverSocket = new ServerSocket(this.port, 5);
      } catch (Exception e) {
        e.printStackTrace();
        return 3;
      }
      
      // running is set before the thread starts, so a second start returns 0 at once.
      this.running = true;
      final ServerSocket ss = this.serverSocket;
      this.acceptThread = new Thread() {
        @Override
        public void run() {
          try {
            KeepAwakeManager.acquireAll();

            // accept blocks until a client connects or stop closes the socket. Closing it throws
            // out of the loop into the finally block.
            while (!stopRequested) {
              Socket socket = ss.accept();
              // While rejectConnections is set, each connection is closed at once and the loop
              // keeps accepting.
              if (rejectConnections) {
                try {
                  socket.close();
                }
                catch (Exception e) {
                }
                continue;
              }
              // A connection accepted after a stop request is closed and ends the loop.
              if (stopRequested) {
                try {
                  socket.close();
                }
                catch (Exception e) {
                }
                break;
              }
            
              FtpSession session = new FtpSession(socket, FtpServer.this);
              session.setEncoding(encoding);
              session.start();
            }
          } 
          catch (Exception e) {
            e.printStackTrace();
          }
          finally {
            try {
              if (ss != null)
                ss.close();
            }
            catch (Exception e) {
            }
          
            // Only the current accept thread resets the flags, so a thread from an earlier start
            // that ends late does not mark a newer server as stopped.
            if (acceptThread == Thread.currentThread()) {
              running = false;
              stopRequested = false;
            }
            // Pairs with the acquireAll at the start of the thread and runs however the loop ends.
            KeepAwakeManager.releaseAll();
          }
        }
      };
      
      this.acceptThread.start();
      return 0;
    } catch (Exception e) {
      e.printStackTrace();
      return 1;
    }
  }
  
  public String getUrl() {
    String ipStr = this.address.toString();
    if (ipStr.endsWith("/")) {
      ipStr = ipStr.substring(ipStr.length() - 1);
    }

    if (ipStr.startsWith("/")) {
      ipStr = ipStr.substring(1, ipStr.length());
    }

    return "ftp://" + ipStr + ":" + this.port + "/";
  }
  
  public InetAddress getAddress() {
    return this.address;
  }
  
  public boolean isRunning() {
    return this.running;
  }
  
  public void removeSession(FtpSession session) {
    synchronized (this.sessions) {
      this.sessions.remove(session);
    }
  }
  
  public void stop() {
    // running is cleared here at once, and closing the socket unblocks accept so the accept thread
    // can end.
    rejectConnections = false;
    this.stopRequested = true;
    this.running = false;
   
    try {
      this.serverSocket.close();
    } catch (Exception e) {
    }  
  }
  
  public void releaseServer() {
    synchronized (this.lock) {
      // Mirrors releaseSession: the monitor stops only when the server count reaches exactly zero
      // while no session reference remains.
      int ref = -- this.serverRefs;
      if (ref == 0 && this.sessionRefs == 0)
        stopMonitor();
    }
  }
  
  public void acquireServer() {
    synchronized (this.lock) {
      // The first acquire from either side starts the monitor; later acquires only add to the
      // count.
      ++ this.serverRefs;
      if (this.monitorThread == null) {
        startMonitor();
      }
    }
  }

}
