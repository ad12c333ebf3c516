package ftpserver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One client of FtpServer: reads the control connection's commands and serves the files under
 * the server's rootPath, passive or active data connections, until QUIT or disconnect.
 */
public class FtpSession extends Thread {
  private final Socket socket;
  private final FtpServer server;
  private String encoding = "UTF-8";
  private PrintWriter out;
  private String user = null;
  private boolean loggedIn = false;
  private String cwd = "/";
  private ServerSocket passive = null;
  private InetAddress activeHost = null;
  private int activePort = -1;
  private long restart = 0;
  private String renameFrom = null;

  public FtpSession(Socket socket, FtpServer server) {
    this.socket = socket;
    this.server = server;
    setName("FtpSession-" + server.nextSessionId());
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  private void reply(String line) {
    out.print(line + "\r\n");
    out.flush();
  }

  @Override
  public void run() {
    server.addSession(this);
    server.acquireSession();
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));
      out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));
      reply("220 FVFtpServer ready");
      String line;
      while ((line = in.readLine()) != null && !server.stopRequested) {
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.US);
        String arg = sp < 0 ? "" : line.substring(sp + 1);
        if (!handle(cmd, arg))
          break;
      }
    } catch (IOException e) {
    } finally {
      closePassive();
      try {
        socket.close();
      } catch (IOException e) {
      }
      server.removeSession(this);
      server.releaseSession();
    }
  }

  /** Returns false to end the session. */
  private boolean handle(String cmd, String arg) throws IOException {
    switch (cmd) {
      case "USER":
        user = arg;
        loggedIn = false;
        reply(server.anonymous ? "331 Any password will do" : "331 Password required");
        return true;
      case "PASS":
        loggedIn = server.anonymous || (arg.equals(server.password) && user != null && user.equals(server.username));
        reply(loggedIn ? "230 Logged in" : "530 Login incorrect");
        return true;
      case "QUIT":
        reply("221 Goodbye");
        return false;
      case "NOOP":
        reply("200 OK");
        return true;
      case "SYST":
        reply("215 UNIX Type: L8");
        return true;
      case "FEAT":
        reply("211-Features:\r\n SIZE\r\n MDTM\r\n REST STREAM\r\n PASV\r\n EPSV\r\n UTF8\r\n211 End");
        return true;
      case "OPTS":
        reply("200 OK");
        return true;
    }
    if (!loggedIn) {
      reply("530 Please log in");
      return true;
    }
    File f = resolve(arg);
    switch (cmd) {
      case "PWD":
      case "XPWD":
        reply("257 \"" + cwd + "\"");
        break;
      case "CWD":
      case "XCWD":
        if (f.isDirectory()) {
          cwd = virtual(arg);
          reply("250 OK");
        } else
          reply("550 No such directory");
        break;
      case "CDUP":
        cwd = virtual("..");
        reply("250 OK");
        break;
      case "TYPE":
      case "MODE":
      case "STRU":
        reply("200 OK");
        break;
      case "PASV":
      case "EPSV":
        closePassive();
        passive = new ServerSocket(0, 1, socket.getLocalAddress());
        int port = passive.getLocalPort();
        if (cmd.equals("EPSV"))
          reply("229 Entering Extended Passive Mode (|||" + port + "|)");
        else
          reply("227 Entering Passive Mode (" + socket.getLocalAddress().getHostAddress().replace('.', ',')
              + "," + (port >> 8) + "," + (port & 255) + ")");
        break;
      case "PORT":
        String[] p = arg.split(",");
        if (p.length != 6) {
          reply("501 Bad PORT");
          break;
        }
        closePassive();
        InetAddress host;
        int hostPort;
        try {
          host = InetAddress.getByName(Integer.parseInt(p[0].trim()) + "." + Integer.parseInt(p[1].trim()) + "."
              + Integer.parseInt(p[2].trim()) + "." + Integer.parseInt(p[3].trim()));
          hostPort = Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim());
          if (hostPort < 0 || hostPort > 65535)
            throw new NumberFormatException();
        } catch (NumberFormatException e) {
          reply("501 Bad PORT");
          break;
        }
        if (!host.equals(socket.getInetAddress())) {
          reply("501 PORT address must match the client");
          break;
        }
        activeHost = host;
        activePort = hostPort;
        reply("200 PORT OK");
        break;
      case "LIST":
      case "NLST":
        if (arg.startsWith("-"))
          f = resolve("");
        if (!f.exists()) {
          reply("550 No such file");
          break;
        }
        File[] files = f.isDirectory() ? f.listFiles() : new File[] {f};
        StringBuilder sb = new StringBuilder();
        for (File c : files == null ? new File[0] : files)
          sb.append(cmd.equals("NLST") ? c.getName() : listLine(c)).append("\r\n");
        sendData(sb.toString().getBytes(encoding));
        break;
      case "RETR":
        if (!f.isFile()) {
          reply("550 No such file");
          break;
        }
        try (InputStream in = new FileInputStream(f)) {
          in.skip(restart);
          restart = 0;
          transfer(in, null);
        }
        break;
      case "STOR":
      case "APPE":
        boolean append = cmd.equals("APPE") || restart > 0;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
          if (!append)
            raf.setLength(0);
          raf.seek(cmd.equals("APPE") ? raf.length() : restart);
          restart = 0;
          transfer(null, raf);
        } catch (IOException e) {
          reply("550 Cannot write");
        }
        break;
      case "REST":
        try {
          restart = Long.parseLong(arg.trim());
        } catch (NumberFormatException e) {
          reply("501 Bad REST");
          break;
        }
        reply("350 Restarting at " + restart);
        break;
      case "SIZE":
        reply(f.isFile() ? "213 " + f.length() : "550 No such file");
        break;
      case "MDTM":
        reply(f.exists() ? "213 " + utc("yyyyMMddHHmmss").format(new Date(f.lastModified())) : "550 No such file");
        break;
      case "DELE":
        reply(f.isFile() && f.delete() ? "250 Deleted" : "550 Cannot delete");
        break;
      case "MKD":
      case "XMKD":
        reply(f.mkdirs() ? "257 \"" + virtual(arg) + "\" created" : "550 Cannot create");
        break;
      case "RMD":
      case "XRMD":
        reply(f.isDirectory() && f.delete() ? "250 Removed" : "550 Cannot remove");
        break;
      case "RNFR":
        renameFrom = f.exists() ? f.getPath() : null;
        reply(renameFrom != null ? "350 Ready for RNTO" : "550 No such file");
        break;
      case "RNTO":
        reply(renameFrom != null && new File(renameFrom).renameTo(f) ? "250 Renamed" : "550 Cannot rename");
        renameFrom = null;
        break;
      default:
        reply("502 Command not implemented");
    }
    return true;
  }

  private String virtual(String arg) {
    String path = arg.startsWith("/") ? arg : (cwd.endsWith("/") ? cwd : cwd + "/") + arg;
    StringBuilder sb = new StringBuilder();
    LinkedList<String> parts = new LinkedList<>();
    for (String s : path.split("/")) {
      if (s.equals("..")) {
        if (!parts.isEmpty())
          parts.removeLast();
      } else if (!s.isEmpty() && !s.equals("."))
        parts.add(s);
    }
    for (String s : parts)
      sb.append('/').append(s);
    return sb.length() == 0 ? "/" : sb.toString();
  }

  private File resolve(String arg) {
    return new File(server.rootPath + virtual(arg));
  }

  private static SimpleDateFormat utc(String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }

  private String listLine(File f) {
    return (f.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--") + " 1 owner group " + f.length() + " "
        + new SimpleDateFormat("MMM dd HH:mm", Locale.US).format(new Date(f.lastModified())) + " " + f.getName();
  }

  private Socket openData() throws IOException {
    if (passive != null) {
      try {
        return passive.accept();
      } finally {
        closePassive();
      }
    }
    if (activeHost == null)
      throw new IOException("no data connection");
    return new Socket(activeHost, activePort);
  }

  private void sendData(byte[] data) throws IOException {
    transfer(new ByteArrayInputStream(data), null);
  }

  /** Sends from in, or receives into raf, over one data connection. */
  private void transfer(InputStream in, RandomAccessFile raf) throws IOException {
    Socket data;
    try {
      data = openData();
    } catch (IOException e) {
      reply("425 Cannot open data connection");
      return;
    }
    reply("150 Opening data connection");
    try (Socket d = data) {
      byte[] buf = new byte[65536];
      int n;
      if (in != null) {
        OutputStream os = d.getOutputStream();
        while ((n = in.read(buf)) > 0) {
          os.write(buf, 0, n);
          server.addDownloadBytes(n);
        }
        os.flush();
      } else {
        InputStream is = d.getInputStream();
        while ((n = is.read(buf)) > 0) {
          raf.write(buf, 0, n);
          server.addUploadBytes(n);
        }
      }
      reply("226 Transfer complete");
    } catch (IOException e) {
      reply("426 Transfer aborted");
    }
  }

  private void closePassive() {
    if (passive != null) {
      try {
        passive.close();
      } catch (IOException e) {
      }
      passive = null;
    }
  }
}
