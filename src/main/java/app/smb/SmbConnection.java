package app.smb;

import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;

public class SmbConnection {
    /**
     * toHex masks each index to four bits, so only the first sixteen entries are ever used.
     */
    private static final char[] hexDigits
            = {'0', '1', '2', '3', '4', '5', '6', '7',
               '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
               'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
               'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
               'W', 'X', 'Y', 'Z'};

    /**
     * Shares the class lock with loadConnections and saveConnections; the next load after this
     * reads the file again.
     */
    public static synchronized void clearCache() {
        if (cachedConnections != null) {
            synchronized (cachedConnections) {
                cachedConnections = null;
            }
        }
    }
    /**
     * Called only for text that contains non-ASCII characters. Letters, digits, the separators "
     * .-*_" and non-ASCII characters are copied, with a space becoming "%20". Each run of other
     * ASCII characters is buffered from utf8Start and written as percent-escaped bytes when the
     * run or the text ends, so "é:1" becomes "é%3A1".
     */
    private static void appendUrlEncoded(StringBuilder out, String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        int utf8Start = -1;
        
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') 
                    || (c >= '0' && c <= '9')
                    || isSeparator(c)
                    || isNonAsciiAt(text, i)) {
                // 安全字符直接添加
                if (utf8Start != -1) {
                    String utf8 = text.substring(utf8Start, i);
                    appendPercentBytes(out, utf8);
                    utf8Start = -1; 
                }
                if (c == ' ') {
                    out.append("%20");
                } else {
                    out.append(c); 
                }
                
            } else if (utf8Start == -1) {
                utf8Start = i;
            }
        }
        
        if (utf8Start != -1 && utf8Start < text.length()) {
            String utf8 = text.substring(utf8Start, text.length());
            appendPercentBytes(out, utf8);
        }
    }
    
    static boolean isNonAsciiAt(String text, int i) {
        
        // Reads the full code point, so both halves of a surrogate pair count as non-ASCII and are
        // copied unchanged.
        int cp = Character.codePointAt(text, i);
        return cp < 0 || cp > 127;
    }
    
    private static void appendPercentBytes(StringBuilder out, String utf8) {
        // getBytes uses the platform default charset.
        for (byte b : utf8.getBytes()) {
            out.append('%');
            out.append(toHex(b));
        }
    }
    
    static boolean isSeparator(char ch) {
        return " .-*_".indexOf(ch) != -1;
    }
    
    private static String toHex(byte b) {
        // Masking after the shift keeps negative bytes in range, so -1 gives "FF".
        char[] result = {hexDigits[(b >> 4) & 0x0f], hexDigits[b & 0x0f]};
        return new String(result);
    }

    public static String encode(String text) {
        
        String ret = text;
        // ASCII-only text goes through URLEncoder, which turns a space into "+" and a literal "+"
        // into "%2B". Replacing "+" afterwards therefore rewrites only spaces, so "a b+c" becomes
        // "a%20b%2Bc".
        if (containsNonAscii(text)) {
            StringBuilder output = new StringBuilder(text.length() + 16);
            appendUrlEncoded(output, text);
            ret = output.toString();
        } else {
            ret = URLEncoder.encode(text);
            if(ret.indexOf("+") >= 0) {
                ret = ret.replace("+", "%20");
            }
        }

        return ret;
    }
    
    private static boolean containsNonAscii(String text) {
        int length = text.length();
        
        for (int i = 0; i < length; i++) {
            int cp = Character.codePointAt(text, i);
            if (cp < 0 || cp > 127) {
                return true;
            }
        }
        
        return false;
    }
    
    private static List<SmbConnection> cachedConnections = null;
    /**
     * The file is read and written through NativeUtils decryption and encryption and holds a
     * BinaryBundle with the list under "cfg".
     */
    private static final String configPath = PathUtils2.getAppDir() + "/data/smb.cfg";
    
    public static SmbConnection findConnection(String name) {
        List<SmbConnection> connections = loadConnections();
        if (connections == null) {
            return null;
        }
        // A full URL is first reduced by PathUtils2.getHost; matching against displayName ignores
        // case and the first hit wins.
        if (name.startsWith("smb://")) {
            name = PathUtils2.getHost(name, true);
        }
        for (int i = 0; i < connections.size(); i++) {
            if (name.equalsIgnoreCase(connections.get(i).displayName)) {
                return connections.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the cached list itself, so callers copy it before changing it. Null means no file,
     * an empty list, or any read, decrypt or parse failure. Null is not cached, so the next call
     * tries the file again.
     */
    public static synchronized List<SmbConnection> loadConnections() {
        if (cachedConnections != null) {
            return cachedConnections;
        }
        try {
            File data = new File(configPath);
            if (!data.exists()) {
                return null;
            }
            byte[] content = FileUtils.readFileBytes(configPath);
            BinaryBundle bundle = BinaryBundle.parse(NativeUtils.decryptData(content));
            BinaryBundle[] list = (BinaryBundle[]) bundle.get("cfg", null);
            if (list != null && list.length != 0) {
                List<SmbConnection> connections = new ArrayList<>();
                for (int i = 0; i < list.length; i++) {
                    SmbConnection connection = new SmbConnection();
                    connection.host = (String) list[i].get("host", null);
                    connection.user = (String) list[i].get("user", "");
                    connection.password = (String) list[i].get("password", null);
                    connection.displayName = (String) list[i].get("display", null);
                    // Entries without their own showName fall back to the key, and a missing user,
                    // domain or home defaults to "". Only host, password and display can be null.
                    connection.showName = (String) list[i].get("showName", connection.displayName);
                    connection.homePath = (String) list[i].get("home", "");
                    // After this the home path always starts with "/", and is "/" when none was
                    // stored.
                    if (!connection.homePath.startsWith("/")) {
                        connection.homePath = "/" + connection.homePath;
                    }
                    connection.domain = (String) list[i].get("domain", "");
                    connections.add(connection);
                }
                cachedConnections = connections;
                return connections;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void removeConnection(String displayName) {
        List<SmbConnection> connections = loadConnections();
        if (connections == null) {
            return;
        }
        // Works on a copy, so the cached list stays unchanged unless the save completes.
        connections = new ArrayList<>(connections);
        String name = PathUtils2.getHost(displayName, true);
        for (int i = 0; i < connections.size(); i++) {
            if (name.equalsIgnoreCase(connections.get(i).displayName)) {
                connections.remove(i);
                saveConnections(connections);
                // An empty list makes saveConnections delete the file and return without touching
                // the cache. The cache is dropped here instead, or it would still hold the removed
                // entry.
                if (connections.isEmpty()) {
                    cachedConnections = null;
                }
                return;
            }
        }
    }

    public static synchronized void saveConnections(List<SmbConnection> connections) {
        try {
            // Null or empty input deletes the file and leaves the cache as it was.
            if (connections == null || connections.size() == 0) {
                File file = new File(configPath);
                file.delete();
                return;
            }

            BinaryBundle bundle = new BinaryBundle();
            BinaryBundle[] list = new BinaryBundle[connections.size()];
            for (int i = 0; i < connections.size(); i++) {
                SmbConnection connection = connections.get(i);
                list[i] = new BinaryBundle();
                list[i].putString("host", connection.host);
                // Empty fields are left out and come back as the defaults that loadConnections
                // applies.
                if (!AndroidUtils.isEmpty(connection.user)) {
                    list[i].putString("user", connection.user);
                }
                if (!AndroidUtils.isEmpty(connection.password)) {
                    list[i].putString("password", connection.password);
                }
                if (!AndroidUtils.isEmpty(connection.displayName)) {
                    list[i].putString("display", connection.displayName);
                }
                if (!AndroidUtils.isEmpty(connection.showName)) {
                    list[i].putString("showName", connection.showName);
                }
                if (!AndroidUtils.isEmpty(connection.homePath)) {
                    list[i].putString("home", connection.homePath);
                }
                if (!AndroidUtils.isEmpty(connection.domain)) {
                    list[i].putString("domain", connection.domain);
                }
            }
            bundle.putObjectArray("cfg", list);

            byte[] encryptedData = NativeUtils.encryptData(bundle.toBytes());

            FileUtils.writeBytes(new File(configPath), encryptedData);
            // The cache is replaced only after the write returns; exceptions are swallowed, so the
            // caller cannot see a failed save.
            cachedConnections = connections;
        } catch (Exception e) {
            return;
        }
    }

    String host;
    String password;
    String domain;
    String user;
    /**
     * Lookup key for findConnection and the host part of the URLs from getHomeUrl and
     * getServerUrl; the dialog builds it from the host and a timestamp.
     */
    public String displayName;
    /**
     * The label the user sees; the dialog keeps it unique, ignoring case.
     */
    public String showName;
    String homePath;
    public String buildUrl(String path) {
        int customSep = path.indexOf("/", 6);
        String filePath = null;
        if (customSep < 0) {
            filePath = "";
        } else {
            filePath = path.substring(customSep);
        }
        if (!AndroidUtils.isEmpty(filePath)) {
            if (filePath.length() > 2 && filePath.endsWith("/")) {
                filePath = filePath.substring(0, filePath.length() - 1);
            }
            if (!filePath.startsWith("/")) {
                filePath = "/" + filePath;
            }
        }
        String domain = this.domain;
        String user = this.user;
        // A "user@domain" name is split only when no domain is stored and the "@" is not the first
        // character.
        int index = user.lastIndexOf("@");
        if (index > 0 && AndroidUtils.isEmpty(domain)) {
            domain = this.user.substring(index + 1);
            user = this.user.substring(0, index);
        }
        String url = "";
        if (AndroidUtils.isEmpty(domain)) {
            String cred = "";
            if(!AndroidUtils.isEmpty(user)) {
                // A null password leaves out the ":" part entirely, while an empty one still
                // writes "user:@".
                if(password != null) {
                    cred = SmbConnection.encode(user) + ":" + SmbConnection.encode(password) + "@";
                } else {
                    cred = SmbConnection.encode(user) + "@";
                }                
            }
            url = "smb://" + cred + this.host + filePath;
            return url;
        }
        
        String cred = "";
        if(!AndroidUtils.isEmpty(user)) {
            if(password != null) {
                cred = SmbConnection.encode(user) + ":" + SmbConnection.encode(password) + "@";
            } else {
                cred = SmbConnection.encode(user) + "@";
            }                
        }
        url = "smb://" + SmbConnection.encode(domain) + ";" + cred + this.host + filePath;
        return url;
    }

    public String getHomeUrl() {
        return "smb://" + displayName + (AndroidUtils.isEmpty(homePath) || !homePath.startsWith("/") ? "/" : homePath);
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getServerUrl() {
        return "smb://" + displayName + "/";
    }

    public String getUser() {
        // Writes the default back into the field, so later buildUrl calls also use "GUEST" as the
        // user.
        if (AndroidUtils.isBlank(user)) {
            user = "GUEST";
        }
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
