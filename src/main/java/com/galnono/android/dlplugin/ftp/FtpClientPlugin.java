/*
 * Carries out remote file operations over plain FTP, implicit or explicit FTPS (Apache Commons
 * Net) and SFTP (JSch), all behind one Object-typed client handle. makeFtpClient builds, connects
 * and logs in a client, and records its key, home directory and login state in one of three
 * internal subclasses. Each other method casts the handle to FTPClient and, if it is an
 * SFTPClientInternal, works through its JSch channel; otherwise it sends FTP commands. While a
 * client is not obsolete, disconnect hands it and its key to the IDataCallback instead of closing
 * it, and markObsolete makes later disconnects really close. Failures become Exceptions whose
 * message starts with "FVException: ", except SFTP errors outside the recoverable set, which are
 * rethrown unchanged.
 */
package com.galnono.android.dlplugin.ftp;

import com.galnono.android.dlpluginif.IDataCallback;
import com.galnono.android.dlpluginif.IFileObject;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;



public class FtpClientPlugin {
	
	
	/**
	 * Error codes appended to the FVException prefix: "2" when listFile's change of directory
	 * replies 550, "1" when login replies 530.
	 */
	private static final String ERROR_FOLDER_NOT_EXISTS = "2";
	private static final String ERROR_WRONG_PASSWD = "1";
	
	/**
	 * Prefix marking exceptions built here from a server reply or an error code, as opposed to
	 * SftpExceptions rethrown as they are.
	 */
	private static final String FVEXCEPTION = "FVException: ";

	/**
	 * Values of makeFtpClient's ftpType; any value other than FTP_TYPE_FTP or FTP_TYPE_SFTP builds
	 * an FTPS client, which uses implicit TLS only for FTP_TYPE_FTPS.
	 */
	public static final int FTP_TYPE_FTP = 0;
	public static final int FTP_TYPE_FTPS = 1;
	public static final int FTP_TYPE_FTPES = 2;
	public static final int FTP_TYPE_SFTP = 3;
	
	/**
	 * Milliseconds, used for both the connect timeout and the default socket timeout of FTP and
	 * FTPS clients; SFTP connects use 30000 ms instead.
	 */
	private static final int TIME_OUT = 20000;
	
	private static final int VERSION = 2;

	/**
	 * Created by makeFtpClient on the first SFTP connection and shared by every SFTP session, so
	 * an identity added for one key stays until removeSFTPIdentity.
	 */
	private static JSch jsch;

	/**
	 * While isObsolete is false, disconnect passes this client and its key to dataCallback and
	 * logout returns true without contacting the server, so the connection stays open.
	 */
	static class FTPClientInternal extends FTPClient{
		public String homeDir;
		public boolean isObsolete = false;
		public boolean login = false;
		private String key = null;
		IDataCallback dataCallback = null;
		/**
		 * dcb must be an IDataCallback; anything else throws ClassCastException here.
		 */
		public FTPClientInternal(String k, Object dcb) {
			key = k;
			dataCallback = (IDataCallback)dcb;
		}
		@Override
		public void disconnect() throws IOException {
			// Only after markObsolete does this close the socket; otherwise the callback receives
			// the still-connected client.
			if (isObsolete)
				super.disconnect();
			else
				dataCallback.onData(key, this);
		}
		@Override
		public boolean logout() throws IOException {
			if (isObsolete)
				return super.logout();
			else
				return true;
		}
		
	}
	
	/**
	 * Same disconnect and logout handling as FTPClientInternal for FTPS; isImplicit is true for
	 * FTP_TYPE_FTPS and false for FTP_TYPE_FTPES.
	 */
	static class FTPSClientInternal extends FTPSClient{
		public String homeDir;
		public boolean isObsolete = false;
		public boolean login = false;
		private String key = null;
		IDataCallback dataCallback = null;
		public FTPSClientInternal(String k, boolean isImplicit, Object dcb) {
			super(isImplicit);
			key = k;
			dataCallback = (IDataCallback)dcb;
		}
        
		@Override
		public void disconnect() throws IOException {
			if (isObsolete)
				super.disconnect();
			else
				dataCallback.onData(key, this);
		}
		@Override
		public boolean logout() throws IOException {
			if (isObsolete)
				return super.logout();
			else
				return true;
		}
	}
	
	/**
	 * Extends FTPClient so the (FTPClient) casts used throughout work, but transfers go through
	 * sftp over session, both assigned by makeFtpClient after construction.
	 */
	public static class SFTPClientInternal extends FTPClient{
		public Session session;
		public ChannelSftp sftp;
		public String homeDir;
		public boolean isObsolete = false;
		public boolean login = false;
		public String key;
		IDataCallback dataCallback = null;
		public SFTPClientInternal(String k, Object dcb) {
			super();
			key = k;
			dataCallback = (IDataCallback)dcb;
		}
		@Override
		public void disconnect() throws IOException {
			// The channel is closed before the session that carries it.
			if (isObsolete){
				sftp.disconnect();
				session.disconnect();
			}else{
				dataCallback.onData(key, this);
			}
		}
		@Override
		public boolean isConnected() {
			// Reports the SFTP channel state, so sftp must already be set.
			return sftp.isConnected();
		}
		@Override
		public boolean logout() throws IOException {
			// Returns true without any traffic, even when obsolete; the session ends only in
			// disconnect.
			return true;
		}
		
	}

	/**
	 * JSch credentials callback: returns the stored secret as the password and for every
	 * keyboard-interactive prompt, returns no passphrase from getPassphrase, and answers true to
	 * each prompt or yes/no question.
	 */
	public static class SFTPUserInfo implements UserInfo, UIKeyboardInteractive {  
		    String passwd;  

		    public SFTPUserInfo(String passwd) {  
		        this.passwd = passwd;  
		    }  

		    public String getPassphrase() {  
		        return null;  
		    }  

		    public String getPassword() {  
		        return passwd;  
		    }  

		    public boolean promptPassphrase(String message) {  
		        return true;  
		    }  

		    public boolean promptPassword(String message) {  
		        return true;  
		    }  

		    public boolean promptYesNo(String message) {  
		        return true;  
		    }  

		    public void showMessage(String message) {  
		    }  

		    public String[] promptKeyboardInteractive(String destination,  
		            String name, String instruction, String[] prompt, boolean[] echo) {  
		        // A null prompt array yields null; otherwise each prompt gets the same password.
		        if (prompt == null)  
		            return null;  
		        String[] response = new String[prompt.length];
		        for (int i = 0; i < response.length; ++i)  
		            response[i] = passwd;
		        
		        return response;
		    }  
	}  
	
	
	/**
	 * Returns true when the client is not obsolete and a key is given. Otherwise it logs out if
	 * the client had logged in, then disconnects, ignoring errors. An obsolete client is really
	 * closed this way, while a non-obsolete one with a null key is passed to its data callback
	 * again. An object of another type counts as not obsolete.
	 */
	public static boolean canReuse(String key, Object client) {
		boolean isObsolete = false;
		boolean login = false;
		if (client instanceof FTPClientInternal) {
			FTPClientInternal fci = (FTPClientInternal)client;
			isObsolete = fci.isObsolete;
			login = fci.login;
		}else if (client instanceof FTPSClientInternal) {
			FTPSClientInternal fci = (FTPSClientInternal)client;
			isObsolete = fci.isObsolete;
			login = fci.login;
		}else if (client instanceof SFTPClientInternal) {
			SFTPClientInternal sci = (SFTPClientInternal)client;
			isObsolete = sci.isObsolete;
			login = sci.login;
		}
		
		if (isObsolete==false && key!=null) {
			return true;
		}
		try {
			if (login)
				((FTPClient)client).logout();
			((FTPClient)client).disconnect();
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Checks a pooled connection before use: applies the requested encoding and, for FTP, the
	 * passive or active mode, then sends pwd as a round trip; any exception yields false. For
	 * example, a client in active mode asked for pasv=true switches to passive before the pwd.
	 */
	public static boolean checkFtpAvailable(Object client, String enc, boolean pasv) {
		if (client instanceof SFTPClientInternal) {
			SFTPClientInternal cc = (SFTPClientInternal)client;
			if (cc.sftp.isConnected()==false)
				return false;
			try {
				cc.sftp.setFilenameEncoding(enc);
				cc.sftp.pwd();
				return true;
			} catch (Exception e) {
				return false;
			}
		}else {
			FTPClient cc = (FTPClient)client;
			if (cc.isConnected()==false)
				return false;
			try {
				if (!cc.getControlEncoding().equals(enc))
					cc.setControlEncoding(enc);
				if (cc.getDataConnectionMode() != FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE && pasv) {
					cc.enterLocalPassiveMode();
				}else if (cc.getDataConnectionMode() != FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE && !pasv){
					cc.enterLocalActiveMode();
				}
				cc.pwd();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	
	/**
	 * SFTP works on the full path: mkdir for a folder, or opening and closing an upload stream to
	 * create an empty file. FTP changes into parent and creates name relative to it.
	 */
	public static boolean createFile(Object client, String path, boolean isDir, String parent, String name) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				if (isDir)
					((SFTPClientInternal)cc).sftp.mkdir(path);
				else
					((SFTPClientInternal)cc).sftp.put(path).close();
				return true;
			} catch (SftpException e) {
				// Every SFTP branch follows this pattern: the ids listed in isFatalException are
				// wrapped with the FVException prefix, and all others are rethrown as the
				// SftpException.
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		
		cc.changeWorkingDirectory(parent);
		
		boolean ret = false;
		if (isDir){
			ret = cc.makeDirectory(name);
		} else {
			// Opening a store stream and closing it at once sends the STOR with no data.
			OutputStream outputStream = cc.storeFileStream(name);
			ret = outputStream != null;
			if (outputStream!=null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
		if (!ret) {
			// The message is the server's last reply with its code stripped by getResultMsg.
			throw (new Exception(FVEXCEPTION + getResultMsg(cc.getReplyString())));
		}
		return true;
	}
	
	/**
	 * SFTP removes path directly; FTP changes into parent and deletes name.
	 */
	public static boolean deleteFile(Object client, String path, String parent, String name) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				((SFTPClientInternal)cc).sftp.rm(path);
				return true;
			} catch (SftpException e) {
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		cc.changeWorkingDirectory(parent);
		if (!cc.deleteFile(name))
			throw (new Exception(FVEXCEPTION + getResultMsg(cc.getReplyString())));
		return true;
	}
	
	/**
	 * Same structure as deleteFile, using rmdir or removeDirectory.
	 */
	public static boolean deleteFolder(Object client, String path, String parent, String name) throws Exception{
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				((SFTPClientInternal)cc).sftp.rmdir(path);
				return true;
			} catch (SftpException e) {
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		cc.changeWorkingDirectory(parent);
		if (!cc.removeDirectory(name))
			throw (new Exception(FVEXCEPTION + getResultMsg(cc.getReplyString())));
		return true;
	}
	
	/**
	 * Returns the home directory recorded at connect time; "/" for any other object.
	 */
	public static String getClientHomeDir(Object client) {
		if (client instanceof FTPClientInternal) {
			return ((FTPClientInternal)(client)).homeDir;
		}else if (client instanceof FTPSClientInternal) 
			return ((FTPSClientInternal)(client)).homeDir;
		else if (client instanceof SFTPClientInternal) 
			return ((SFTPClientInternal)(client)).homeDir;
		return "/";
	}
	
	/**
	 * Returns the entry for fullpath, or null if it cannot be found. It first lists fullpath
	 * directly and uses the first entry. If that listing is empty, it changes into parent, lists
	 * it and looks for an exact match on name. Exceptions in the fallback are swallowed and give
	 * null.
	 */
	public static IFileObject getFileInfo(Object client, String fullpath, String parent, String name) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			return sftpGetFileInfo((SFTPClientInternal)cc, fullpath);
		}


		String tmpPath = fullpath;

		// At most two passes: "/a b/c.txt" is listed as given, then as "/a\ b/c.txt"; a path
		// without spaces stops after the first empty result.
		for (int i = 0; i < 2; i++) {
			FTPFile[] ff = cc.listFiles(tmpPath);
			if (ff != null && ff.length > 0) {
				FTPFile f = ff[0];
				boolean isDir = f.isDirectory();
				boolean isLink = f.isSymbolicLink();
				String linkTarget = null;
				// A link counts as a directory if its target ends in "/"; otherwise isDir tries to
				// change into the path, which for FTP moves the working directory when it
				// succeeds.
				if (f.isSymbolicLink()) {
					linkTarget = f.getLink();
					if (linkTarget != null && linkTarget.endsWith("/"))
						isDir = true;
					else
						isDir = isDir(client, tmpPath);
				}


				// A missing timestamp is stored as 0 ms.
				return new FTPFileObject(name, isDir, isLink, linkTarget, f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis(), f.getSize());
			} else {
				if (tmpPath.contains(" ")) {
					tmpPath = tmpPath.replace(" ", "\\ ");
				} else {
					break;
				}

			}
		}

		try {
			cc.changeWorkingDirectory(parent);
			for (int i = 0; i < 2; i++) {
				// Lists the current directory, which is parent if the change above succeeded.
				FTPFile[] ff = cc.listFiles();
				if (ff != null && ff.length > 0) {
					FTPFile f = null;
					for (FTPFile mf:ff)
					if (mf.getName().equals(name)) {
						f = mf;
						break;
					}
					// If the listing has entries but none named name, null is returned without a
					// second pass.
					if (f==null)
						return null;
					boolean isDir = f.isDirectory();
					boolean isLink = f.isSymbolicLink();
					String linkTarget = null;
					if (f.isSymbolicLink()) {
						linkTarget = f.getLink();
						if (linkTarget != null && linkTarget.endsWith("/"))
							isDir = true;
						else
							isDir = isDir(client, tmpPath);
					}


					return new FTPFileObject(name, isDir, isLink, linkTarget, f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis(), f.getSize());
				} else {
					// The second pass, taken only when fullpath contains a space, lists the same
					// directory again.
					if (fullpath.contains(" ")) {
						fullpath = fullpath.replace(" ", "\\ ");
					} else {
						break;
					}

				}
			}

		}catch (Exception e){

		}
		return null;
	}

	/**
	 * Returns the last path segment, ignoring one trailing slash: "/a/b.txt" gives "b.txt",
	 * "/a/dir/" gives "dir", "name" gives "name", and "/" gives "".
	 */
	public static String getFileName(String path) {
		String fileName = null;
		int pos = path.lastIndexOf("/");
		if (pos==-1 || pos==path.length()-1) {
			if (pos == path.length()-1) {
				path = path.substring(0, pos);
				pos = path.lastIndexOf("/");
				fileName = path.substring(pos + 1);
			}else
				fileName = path;
		}else
			fileName = path.substring(pos+1);
		return fileName;
	}
	
	/**
	 * Key given at construction, or null for other objects.
	 */
	public static String getFtpKey(Object client) {
		if (client instanceof FTPClientInternal) {
			return ((FTPClientInternal)(client)).key;
		}else if (client instanceof FTPSClientInternal) 
			return ((FTPSClientInternal)(client)).key;
		else if (client instanceof SFTPClientInternal) 
			return ((SFTPClientInternal)(client)).key;
		return null;
	}
	
	/**
	 * SFTP downloads from offset through get. FTP tries the full path first, then changes into the
	 * parent and retries with the bare name; null means both attempts failed. After the returned
	 * stream is closed, makeAsNeed is the method here that calls completePendingCommand.
	 */
	public static InputStream getInputStream(Object client, String fullpath, long offset) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				return ((SFTPClientInternal)cc).sftp.get(fullpath, null, offset);
			} catch (SftpException e) {
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		cc.setKeepAlive(true);
		// Allows a data connection from a host other than the control connection's.
		cc.setRemoteVerificationEnabled(false);
		cc.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		cc.setRestartOffset(offset);
		InputStream input = cc.retrieveFileStream(fullpath);
		if (input == null){
            //设置当前下载目录位置
			cc.changeWorkingDirectory(getParentPath(fullpath));
            //下载文件
			cc.setRestartOffset(offset);
			input = cc.retrieveFileStream(getFileName(fullpath));
			if (input == null) {
				return null;
			}else
				return input;
		}
		else {
			return input;
		}
	}
	
	/**
	 * SFTP overwrites from the start when offset is 0, and otherwise resumes at offset. FTP sends
	 * a restart offset only when offset is positive, retries with the parent directory and bare
	 * name, and throws with the server reply if both attempts fail.
	 */
	public static OutputStream getOutputStream(Object client, String fullpath, long offset) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				if (offset == 0) 
					return ((SFTPClientInternal)cc).sftp.put(fullpath);
				else 
					return ((SFTPClientInternal)cc).sftp.put(fullpath, null, ChannelSftp.RESUME, offset);
			} catch (SftpException e) {
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		if (offset > 0 ) 
			cc.setRestartOffset(offset); // offset 是要大于0的
		OutputStream output = cc.storeFileStream(fullpath);

		if (output==null) {
			if (offset > 0 )
				cc.setRestartOffset(offset); // offset 是要大于0的
			cc.changeWorkingDirectory(getParentPath(fullpath));
			output = cc.storeFileStream(getFileName(fullpath));
		}
		
		if (output == null)
			throw (new Exception(FVEXCEPTION + getResultMsg(cc.getReplyString())));

		return output;
	}
	
	/**
	 * Returns the parent path with its trailing slash: "/a/b.txt" gives "/a/", "/a/dir/" gives
	 * "/a/", "/" gives "", and a path without a slash is returned unchanged, as are null and "".
	 */
	public static String getParentPath(String absolutePath) {
		if (absolutePath==null || absolutePath.length() == 0) 
			return absolutePath;
		StringBuilder sb = new StringBuilder(absolutePath);
		if (sb.charAt(absolutePath.length()-1) == '/')
			sb.deleteCharAt(absolutePath.length()-1);
		int pos = sb.lastIndexOf("/");
		if (pos!=-1) {
			sb.delete(pos+1, sb.length());
		}
		return sb.toString();
		
	}
	
	/**
	 * Strips the reply code before the first space and one trailing line break: "550 No such
	 * file\r\n" becomes "No such file"; null or empty gives "".
	 */
	private static String getResultMsg(String replyString) {
		if (isEmptyString(replyString))
			return "";
		int pos = replyString.indexOf(" ");
		if (pos > 0) {
			replyString = replyString.substring(pos+1);
		}
		if (replyString.endsWith("\r\n"))
			return replyString.substring(0,replyString.length()-2);
		else if (replyString.endsWith("\n")) {
			return replyString.substring(0,replyString.length()-1);
		}
		return replyString;
	}

	public static int getVersion() {
		return VERSION;
	}

	/**
	 * SFTP uses stat; FTP reports whether changing into path succeeds, which leaves the working
	 * directory at path.
	 */
	public static boolean isDir(Object client, String path) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			IFileObject fileObj = sftpGetFileInfo(client, path);
			return fileObj != null && fileObj.isDir();
		}
		return cc.changeWorkingDirectory(path);
	}

	private static boolean isEmptyString(String s) {
		return s==null || s.length() == 0;
	}
	
	/**
	 * True for any SFTP error id except the five listed; e must be an SftpException or the cast
	 * throws.
	 */
	public static boolean isFatalException(Object e) {
		int id = ((SftpException)e).id;
		return id != ChannelSftp.SSH_FX_NO_SUCH_FILE 
				&& id != ChannelSftp.SSH_FX_PERMISSION_DENIED
				&& id != ChannelSftp.SSH_FX_FAILURE 
				&& id != ChannelSftp.SSH_FX_BAD_MESSAGE 
				&& id != ChannelSftp.SSH_FX_OP_UNSUPPORTED;
	}
	
	/**
	 * Changes into folderPath and raises error code "2" on reply 550. It lists with MLSD and falls
	 * back to LIST, and returns null only if LIST also gives null. The "." and ".." entries are
	 * skipped, and links are resolved to decide isDir.
	 */
	public static List<IFileObject> listFile(Object client, String folderPath) throws Exception {
		FTPClient cc = (FTPClient)client;
		FTPFile[] subFTPFiles = null;
		if (cc instanceof SFTPClientInternal){
			return sftpListFile((SFTPClientInternal)cc, folderPath);
		}
		cc.changeWorkingDirectory(folderPath);
		if (cc.getReplyCode() == 550) {
			throw new Exception(FVEXCEPTION + ERROR_FOLDER_NOT_EXISTS);
		}
		
		//mlist 无结果或只返回指向本文件夹的一项时改用 listFiles
		subFTPFiles = cc.mlistDir(".");
		
		if (subFTPFiles == null || subFTPFiles.length == 0 || (subFTPFiles.length == 1 && subFTPFiles[0].getName().equals(".")))
			subFTPFiles = cc.listFiles();
		
		if (subFTPFiles == null)
			return null;
		
		
		
		List<IFileObject> ret = null;
		
		ret = new LinkedList<IFileObject>();
		for (FTPFile subFTPFile: subFTPFiles) {
			if (subFTPFile == null)
				continue;

			String fileName = subFTPFile.getName();
			if (fileName != null && !fileName.equals(".") && !fileName.equals("..")) {

				boolean isDir = subFTPFile.isDirectory();
				boolean isLink = subFTPFile.isSymbolicLink();
				String linkTarget = null;
				if (subFTPFile.isSymbolicLink()) {
					linkTarget = subFTPFile.getLink();
					if (linkTarget != null && linkTarget.endsWith("/"))
						isDir = true;
					else
						isDir = isDir(client, folderPath.endsWith("/") ? folderPath + fileName : folderPath + "/" + fileName);
				}

				ret.add(new FTPFileObject(fileName, isDir, isLink, linkTarget, subFTPFile.getTimestamp() == null ? 0 : subFTPFile.getTimestamp().getTimeInMillis(), subFTPFile.getSize()));
			}
		}
		
		
		return ret;
	}
	
	/**
	 * Finishes the FTP transfer command left open by a stream. If the server does not confirm it,
	 * the client is marked obsolete, so its next disconnect closes it instead of handing it back.
	 * This does nothing for SFTP.
	 */
	public static void makeAsNeed(Object client) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			return ;
		}else {
			if (!cc.completePendingCommand()) {
				markObsolete(client);
			}
		}
	}
	
	
	/**
	 * Returns a connected, logged-in client of the requested type, or null if the FTP server's
	 * greeting is not a positive completion. Login failures throw after the client has been marked
	 * obsolete and disconnected.
	 */
	public static Object makeFtpClient(int ftpType, String key, String keyfile, String passPhrase, String account, String server, 
			int port, String enc, boolean pasv, Object dcb) throws Exception {
		FTPClient cc = null;
		if (ftpType == FTP_TYPE_FTP) {
			cc = new FTPClientInternal(key, dcb);
		}else if (ftpType == FTP_TYPE_SFTP) {
			cc = new SFTPClientInternal(key, dcb);
		}else {
			FTPSClientInternal fcc = new FTPSClientInternal(key, ftpType == FTP_TYPE_FTPS, dcb);
            //使用系统默认的信任证书管理器
			fcc.setTrustManager(null);
			fcc.setNeedClientAuth(true);
			cc = fcc;
		}
	
		if (cc instanceof SFTPClientInternal) {
			if (jsch == null) 
				jsch = new JSch();
			SFTPClientInternal sc = (SFTPClientInternal)cc;

			// An identity is added once per key (names compared case-insensitively), so an
			// existing one is reused without reading keyfile again.
			boolean add = true;
			if (!isEmptyString(keyfile)) {
				Vector vIds = jsch.getIdentityNames();
				if (vIds!=null) {
					for (int i=0; i<vIds.size(); i++) {
						if (((String)vIds.get(i)).equalsIgnoreCase(key)) {
							add = false;
							break;
						}
					}
				}
				if (add) {
					byte[] privateKey = readFileToArray(keyfile);
					// An empty passPhrase becomes null. The same passPhrase is also given to
					// SFTPUserInfo as the password.
					byte[] passPhraseArray = isEmptyString(passPhrase)?null:passPhrase.getBytes("UTF-8");

					jsch.addIdentity(key, privateKey, null, passPhraseArray);
				}
			}
			
			sc.session = jsch.getSession(account, server, port);

			UserInfo ui = new SFTPUserInfo(passPhrase);
			sc.session.setUserInfo(ui);
			// Separate 30 s limits for the session connect and the channel connect.
			sc.session.connect(30000);
			sc.sftp = (ChannelSftp)sc.session.openChannel("sftp");
			sc.sftp.connect(30000);
			sc.sftp.setFilenameEncoding(enc);
			setClientHomeDir(cc, sc.sftp.getHome());
			return cc;
		}else {
			// Hidden files are included in listings.
			cc.setListHiddenFiles(true);
			cc.setControlEncoding(enc);
			cc.setConnectTimeout(TIME_OUT);

			cc.connect(server, port);


			int reply = cc.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				// cc is not obsolete yet, so this disconnect passes it to the data callback rather
				// than closing the socket.
				cc.disconnect();
				return null;
			}

			if (ftpType != FTP_TYPE_FTP) {
				// For FTPS, requests a protected data channel with PBSZ 0 and PROT P; failures are
				// ignored and login is still attempted.
				try {
					((FTPSClient)cc).execPBSZ(0);
					((FTPSClient)cc).execPROT("P");
				}catch (Exception e) {
				}
			}

			// An empty account logs in as "Anonymous" with an empty password.
			if (isEmptyString(account))
				cc.login("Anonymous", "");
			else
				cc.login(account, passPhrase);

			reply = cc.getReplyCode();
			if (reply == 530) { // Login failed
				// Marked obsolete first so that disconnect really closes the connection before
				// error code "1" is thrown.
				markObsolete(cc);
				try { cc.disconnect(); } catch (IOException e) { }
				throw (new Exception(FVEXCEPTION + ERROR_WRONG_PASSWD));
			}
			if (!FTPReply.isPositiveCompletion(reply)) {
				String msg = getResultMsg(cc.getReplyString());
				markObsolete(cc);
				try { cc.disconnect(); } catch (IOException e) { }
				throw (new Exception(msg));
			}else {
				// The login flag makes canReuse send a logout before closing.
				if (cc instanceof FTPClientInternal) {
					((FTPClientInternal)cc).login = true;
				}else if (cc instanceof FTPSClientInternal) {
					((FTPSClientInternal)cc).login = true;
				}
			}

			cc.setFileType(FTP.BINARY_FILE_TYPE);

			if (pasv)
				cc.enterLocalPassiveMode();
			else
				cc.enterLocalActiveMode();
			cc.setDefaultTimeout(TIME_OUT);

			// Stays "/" unless a 257 pwd reply can be parsed.
			setClientHomeDir(cc, "/");

			cc.pwd();

			// Takes the text between the first two double quotes: `257 "/home/u" is current` gives
			// "/home/u".
			if (cc.getReplyCode() == 257) {
				String pwdStr = cc.getReplyString();
				int start=pwdStr.indexOf("\"");
				if (start>=0) {
					int end=pwdStr.indexOf("\"",start+1);
					if (end>=0) {
						setClientHomeDir(cc, pwdStr.substring(start+1,end));
					}
				}
			}

		}
        return cc;
	}
	
	/**
	 * Objects of any other type are left unchanged.
	 */
	public static void markObsolete(Object o) {
		if (o instanceof FTPClientInternal) {
			((FTPClientInternal)(o)).isObsolete = true;
		}else if (o instanceof FTPSClientInternal) {
			((FTPSClientInternal)(o)).isObsolete = true;
		}else if (o instanceof SFTPClientInternal) {
			((SFTPClientInternal)(o)).isObsolete = true;
		}
	}
	
	/**
	 * Throws a descriptive IOException for a missing, directory or unreadable file before opening
	 * it.
	 */
	private static FileInputStream openInputStream(File file) throws IOException {
        if (file.exists()) {
            if (file.isDirectory())
                throw new IOException("File '" + file + "' exists but is a directory");
            if (file.canRead() == false)
                throw new IOException("File '" + file + "' cannot be read");
        } else {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        return new FileInputStream(file);
    }
	
	/**
	 * Reads the whole file into an array sized by its length; returns null if the file is missing
	 * or any exception occurs.
	 */
	private static byte[] readFileToArray(String path) {
        InputStream in = null;
        try {
        	File file = new File(path);
        	if (!file.exists())
        		return null;
            byte[] ret = new byte[(int)file.length()];
            in = openInputStream(file);
            in.read(ret);
            return ret;
        } catch(Exception e) {
        	return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

	/**
	 * Does nothing before the first SFTP connection creates jsch, or for an empty name; errors are
	 * ignored.
	 */
	public static void removeSFTPIdentity(String name) {
		if (jsch!=null && !isEmptyString(name))
			try {
				jsch.removeIdentity(name);
			} catch (Exception e) {
			}
	}
	
	/**
	 * Tries the full paths first. Only if that fails and both parents match ignoring case, it
	 * changes into oldPath and renames the bare names, as in "/a/x" to "/a/y".
	 */
	public static boolean renameFile(Object client, String oldFullPath, String newFullPath, 
			String oldPath, String newPath, String oldName, String newName) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				((SFTPClientInternal)cc).sftp.rename(oldFullPath, newFullPath);
				return true;
			} catch (SftpException e) {
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		boolean rn = cc.rename(oldFullPath, newFullPath);
		if (!rn && oldPath.equalsIgnoreCase(newPath)) {
			cc.changeWorkingDirectory(oldPath);
			rn = cc.rename(oldName, newName);
		}
		if (!rn) 
			throw (new Exception(FVEXCEPTION + getResultMsg(cc.getReplyString())));
		return true;
	}

	public static void setClientHomeDir(Object client, String homeDir) {
		if (client instanceof FTPClientInternal) {
			((FTPClientInternal)(client)).homeDir = homeDir;
		}else if (client instanceof FTPSClientInternal) 
			((FTPSClientInternal)(client)).homeDir = homeDir;
		else if (client instanceof SFTPClientInternal) 
			((SFTPClientInternal)(client)).homeDir = homeDir;
	}
	
	/**
	 * SFTP takes seconds, truncated to int. FTP takes a GMT yyyyMMddHHmmss string, so timestamp 0
	 * becomes "19700101000000".
	 */
	public static void setModifyTime(Object client, String path, long timestamp) throws Exception {
		FTPClient cc = (FTPClient)client;
		if (cc instanceof SFTPClientInternal){
			try {
				((SFTPClientInternal)cc).sftp.setMtime(path, (int)(timestamp/1000));
				return;
			} catch (SftpException e) {
				if (isFatalException(e)) {
					throw e;
				}else {
					throw (new Exception(FVEXCEPTION + e.getMessage()));
				}
			}
		}
		DateFormat ftpTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		ftpTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		cc.setModificationTime(path, ftpTimeFormat.format(new Date(timestamp)));
	}
	
	/**
	 * Stats fullpath and returns null for a missing file. For a link it stats and reads the link
	 * at fullpath with its own name appended; any failure there is ignored, so the first
	 * attributes stay and linkTarget stays null. MTime seconds are converted to milliseconds.
	 */
	private static IFileObject sftpGetFileInfo(Object client, String fullpath) throws Exception {
		SFTPClientInternal sc = (SFTPClientInternal)client;
		try {
			SftpATTRS attr = sc.sftp.stat(fullpath);
			String fileName = getFileName(fullpath);
			boolean isLink = attr.isLink();
			String linkTarget = null;
			
			if(isLink) {
				try {
					String newPath = null;
					if (fullpath.endsWith("/")) {
						newPath = fullpath + fileName;
					}else {
						newPath = fullpath + "/" + fileName;
					}
					attr = sc.sftp.stat(newPath);
					linkTarget = sc.sftp.readlink(newPath);
				}catch (Exception e) {
				}
			}
			boolean isDir = attr.isDir();
			return new FTPFileObject(fileName, isDir, isLink, linkTarget, attr.getMTime() * 1000L, attr.getSize());
		}catch (SftpException e) {
			if(e.id==ChannelSftp.SSH_FX_NO_SUCH_FILE)
				return null;
			if (isFatalException(e)) {
				throw e;
			}else {
				throw (new Exception(FVEXCEPTION + e.getMessage()));
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private static List<IFileObject> sftpListFile(SFTPClientInternal cc, String folderPath) throws Exception {
		// Changes the channel's working directory to folderPath before listing ".".
		cc.sftp.cd(folderPath);
		
		Vector ftpFile = cc.sftp.ls(".");
		List<IFileObject> ret = new LinkedList<IFileObject>();
		if (ftpFile!=null) {
			for (Object chFile:ftpFile) {
				if (chFile == null)
					continue;
				ChannelSftp.LsEntry sftpFile = (ChannelSftp.LsEntry)chFile;
				String fileName = sftpFile.getFilename();
				if (!fileName.equals(".") && !fileName.equals("..")) {

					SftpATTRS attr = sftpFile.getAttrs();
					boolean isLink = attr.isLink();
					String linkTarget = null;
					if(isLink) {
						try {
							String newPath = null;
							if (folderPath.endsWith("/")) {
								newPath = folderPath + fileName;
							}else {
								newPath = folderPath + "/" + fileName;
							}
							// stat follows the link, so isDir reflects the target; if it fails,
							// the listing's own attributes are kept.
							attr = cc.sftp.stat(newPath);
							linkTarget = cc.sftp.readlink(newPath);
						}catch (Exception e) {
						}
					}
					boolean isDir = attr.isDir();

					ret.add(new FTPFileObject(fileName, isDir, isLink, linkTarget, attr.getMTime() * 1000L, attr.getSize()));
				}
			}
		}
		return ret;
	}

}
