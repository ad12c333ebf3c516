/*
 * Sends each preference operation as a BinaryBundle over an abstract-namespace LocalSocket to a
 * service, and performs it on a local RoutingPreference when no answer could be obtained.
 * sendRequestWithType builds the request and hands it to the single RequestThread through two
 * ConditionVariables. It then waits at most 3000 ms for the matching answer. The thread owns the
 * socket, reconnects when needed and retries a failed exchange once; it records in serviceReady
 * whether callers should fall back. Reads use cmd 1, writes 2, removals 3, existence checks 4,
 * clears 5 and module updates 7.
 */
package preference;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ConditionVariable;
import android.widget.Toast;

import com.galnono.android.LocalSocketService;
import com.galnono.android.StoragePaths;

import app.picker.LoadStateHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.util2.LogUtil;
import app.util2.BinaryBundle;
import app.util2.ToastUtils;

public class LocalSocketPreference extends Preference {
    private RequestThread worker = null;
    /**
     * Local store used when the service gives no answer; getAllEntries always reads from it.
     */
    private RoutingPreference routing = null;
    // true when the last socket request failed, so callers fall back to the local store
    private boolean serviceReady = false;

    /**
     * The only thread that touches the socket. The request, response and answered fields pass
     * between the calling thread and this one, handed over only through the two condition
     * variables.
     */
    private class RequestThread extends Thread {
        private BinaryBundle request = null;
        private BinaryBundle response = null;
        /**
         * The request this thread last finished with. request() compares it by identity, so a
         * caller ignores the completion of an earlier request that had already timed out.
         */
        private BinaryBundle answered = null;
        private boolean stopped = false;
        private LocalSocketAddress address = null;
        private LocalSocket socket = null;
        private DataOutputStream output = null;
        private DataInputStream input = null;
        private ConditionVariable requestReady = new ConditionVariable();
        private ConditionVariable responseReady = new ConditionVariable();

        public RequestThread() {
            this.address = new LocalSocketAddress(LocalSocketService.socketPrefix + "GalnoNoService", LocalSocketAddress.Namespace.ABSTRACT);
        }

        /**
         * Writes the byte 1, a 4-byte length and the payload, then reads back one status byte (its
         * value is not checked), a length and that many payload bytes. A reply length of 0 or less
         * still returns true but leaves response null; puts, removes, clears and module updates
         * are answered that way. On IOException the socket is closed and nulled, so the next
         * ensureConnected opens a new one.
         */
        private boolean exchange(byte[] requestBytes, int i) {
            try {
                this.output.write(1);
                this.output.writeInt(requestBytes.length);
                this.output.write(requestBytes);
                this.input.read();
                int responseLength = this.input.readInt();
                if (responseLength > 0) {
                    byte[] data = readResponseBytes(responseLength);
                    this.response = BinaryBundle.parse(data);
                } else {
                    this.response = null;
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logDebug("LocalSocketPreference", "###############LocalSocketPreference " + e.toString());
                try {
                    this.socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                this.socket = null;
                return false;
            }
        }

        /**
         * Loops because one read may return fewer bytes than asked. For length 20000 with full
         * reads, that is 8192, 8192 and 3616 bytes. A stream that ends early throws EOFException,
         * which exchange handles like any IOException.
         */
        private byte[] readResponseBytes(int length) throws IOException {
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
            int remaining = length;
            while (remaining > 0) {
                int n = this.input.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n < 0) {
                    throw new EOFException();
                }
                buffer.write(chunk, 0, n);
                remaining -= n;
            }
            return buffer.toByteArray();
        }

        /**
         * Connects only when there is no socket or it is not connected, and returns true if it
         * already was. On failure the new socket is closed and false is returned; run then skips
         * the exchange and leaves serviceReady true.
         */
        private boolean ensureConnected() {
            boolean connected = true;
            if (this.socket == null || !this.socket.isConnected()) {
                try {
                    this.socket = new LocalSocket();
                    this.socket.connect(this.address);
                    this.output = new DataOutputStream(this.socket.getOutputStream());
                    this.input = new DataInputStream(this.socket.getInputStream());
                } catch (Exception e) {
                    connected = false;
                    e.printStackTrace();
                    closeSocket();
                }
            }
            return connected;
        }

        private void closeSocket() {
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
        }

        /**
         * The flag is set before the signal, so the woken loop sees it, leaves and closes the
         * socket.
         */
        public void shutdown() {
            this.stopped = true;
            this.requestReady.open();
        }

        /**
         * Synchronized, so one caller waits at a time. Closing responseReady before opening
         * requestReady keeps a leftover signal from an earlier request from releasing this caller.
         * Returns null on timeout; otherwise it returns whatever response holds once answered is
         * req, and that may itself be null.
         */
        public synchronized BinaryBundle request(BinaryBundle req) {
            this.response = null;
            this.request = req;
            this.responseReady.close();
            this.requestReady.open();
            long deadline = System.currentTimeMillis() + 3000;
            while (true) {
                long left = deadline - System.currentTimeMillis();
                // The deadline is fixed once, so a wake-up for an older request only uses up the
                // remaining time. For example, woken after 1200 ms, the next wait is at most 1800
                // ms.
                if (left <= 0 || !this.responseReady.block(left)) {
                    return null;
                }
                this.responseReady.close();
                if (this.answered == req) {
                    return this.response;
                }
            }
        }

        @Override
        public void run() {
            // Connects once before the loop; if that fails, each request tries again through
            // ensureConnected.
            ensureConnected();
            while (!this.stopped) {
                BinaryBundle current = null;
                try {
                    this.requestReady.block();
                    this.requestReady.close();
                    if (this.stopped) {
                        break;
                    }
                    current = this.request;
                    this.response = null;
                    // Raised before the attempt and lowered only when an exchange succeeds. So a
                    // request still in progress, one with no connection, and one that failed twice
                    // all leave callers falling back to the local store.
                    serviceReady = true;
                    if (current != null && ensureConnected()) {
                        byte[] requestBytes = current.toBytes();
                        boolean sent = exchange(requestBytes, 0);
                        if (!sent) {
                            // One retry after 100 ms on a fresh connection. If it also fails,
                            // response stays null and serviceReady stays true.
                            Thread.sleep(100);
                            ensureConnected();
                            sent = exchange(requestBytes, 0);
                            LogUtil.logError("LocalSocketPreference", "######@@@@@@@LocalSocketPreference resend the request " + sent);
                        }
                        serviceReady = !sent;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (StoragePaths.debugMode) {
                        ToastUtils.show("Debug: Preference request error " + this.request.get("key", "") + ", " + e.toString(), Toast.LENGTH_LONG);
                    }
                } finally {
                    // Runs after an exception, a null request and the stop break too, so a waiting
                    // caller is released on each pass. It then reads response as left, normally
                    // null.
                    this.answered = current;
                    this.responseReady.open();
                }
            }
            closeSocket();
        }
    }

    public LocalSocketPreference(String moduleTag) {
        super(moduleTag);
        this.routing = new RoutingPreference(moduleTag);
        this.worker = new RequestThread();
        this.worker.start();
    }

    private BinaryBundle sendRequest(int cmd, String moduleTag, String key, Object value) {
        return sendRequestWithType(cmd, moduleTag, key, value, -1);
    }

    /**
     * Integer, String and Long values are sent as they are. A Boolean goes as int 1 or 0 with type
     * 1, and a Set as one joined string with type 5. Any other value type returns null without
     * sending, and whether callers then fall back depends on the serviceReady left by the previous
     * request. On an exception the request bundle itself is returned; being non-null, it makes
     * callers skip the fallback and use their defaults.
     */
    private synchronized BinaryBundle sendRequestWithType(int cmd, String moduleTag, String key, Object value, int type) {
        BinaryBundle req = null;
        System.currentTimeMillis();
        try {
            req = new BinaryBundle();
            req.putInt("cmd", cmd);
            req.putString("module", moduleTag);
            if (key != null) {
                req.putString("key", key);
            }
            if (value != null) {
                if (value instanceof Integer) {
                    req.putInt("value", (Integer) value);
                } else if (value instanceof String) {
                    req.putString("value", (String) value);
                } else if (value instanceof Long) {
                    req.putLong("value", (Long) value);
                } else if (value instanceof Boolean) {
                    req.putInt("type", 1);
                    req.putInt("value", ((Boolean) value).booleanValue() ? 1 : 0);
                } else if (value instanceof Set) {
                    req.putInt("type", 5);
                    // string sets travel as one string joined by "#####"
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    // For example, {"a","b"} becomes "a#####b" in the set's iteration order. An
                    // empty set becomes "", which the receiver turns back into an empty set, and
                    // an element that contains "#####" comes back as separate elements.
                    for (String s : (Set<String>) value) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append("#####");
                        }
                        sb.append(s);
                    }
                    req.putString("value", sb.toString());
                } else {
                    return null;
                }
            }
            // An explicit type from sendQuery is written after, and so replaces, any type set for
            // the value; the receiver uses it to choose the typed getter.
            if (type != -1) {
                req.putInt("type", type);
            }
            return this.worker.request(req);
        } catch (Exception e) {
            e.printStackTrace();
            return req;
        }
    }

    /**
     * Reads carry no value, only a type code: 0 int, 1 boolean, 2 long, 3 string, 5 string set.
     */
    private BinaryBundle sendQuery(int cmd, String moduleTag, String key, int type) {
        return sendRequestWithType(cmd, moduleTag, key, null, type);
    }

    @Override
    public void removeKey(String moduleTag, String key) {
        // Rule shared by the mutators: the local store is changed only when no bundle came back
        // and serviceReady is true, as on a timeout, a missing connection or two failed exchanges.
        // A successful call gets an empty reply, so response is null but serviceReady is false,
        // and the local store is left alone.
        if (sendRequest(3, moduleTag, key, null) == null && this.serviceReady) {
            this.routing.removeKey(moduleTag, key);
        }
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void clear(String moduleTag) {
        if (sendRequest(5, moduleTag, null, null) == null && this.serviceReady) {
            this.routing.clear(moduleTag);
        }
    }

    @Override
    public void markModuleUpdated(String moduleTag) {
        if (sendRequest(7, moduleTag, null, null) == null && this.serviceReady) {
            this.routing.markModuleUpdated(moduleTag);
        }
    }

    @Override
    public boolean containsKey(String moduleTag, String key) {
        // The service answers 1 when the key exists. A reply without "response" counts as absent,
        // and a null reply is looked up locally only under serviceReady.
        BinaryBundle response = sendRequest(4, moduleTag, key, null);
        if (response != null && response.contains("response")) {
            return ((Integer) response.get("response", Integer.valueOf(0))).intValue() == 1;
        } else {
            if (response != null || !this.serviceReady) {
                return false;
            }
            return this.routing.containsKey(moduleTag, key);
        }
    }

    /**
     * Stops the worker. Later requests find no thread to serve them, so each waits out the 3000 ms
     * deadline and returns null.
     */
    @Override
    public void init() {
        this.worker.shutdown();
    }

    @Override
    public Map getAllEntries(String moduleTag) {
        return this.routing.getAllEntries(moduleTag);
    }

    @Override
    public boolean readBoolean(String moduleTag, String key, boolean defValue) {
        boolean ret = defValue;
        try {
            // Booleans come back as int 1 or 0. A reply without "response" means the service found
            // no such key, so defValue is returned; so does any exception, such as a failed cast.
            BinaryBundle response = sendQuery(1, moduleTag, key, 1);
            if (response != null && response.contains("response")) {
                return ((Integer) response.get("response", Integer.valueOf(0))).intValue() == 1;
            } else {
                if (response != null || !this.serviceReady) {
                    return ret;
                }
                return this.routing.readBoolean(moduleTag, key, defValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }

    @Override
    public int readInt(String moduleTag, String key, int defValue) {
        int ret = defValue;
        try {
            BinaryBundle response = sendQuery(1, moduleTag, key, 0);
            if (response != null && response.contains("response")) {
                return ((Integer) response.get("response", null)).intValue();
            } else {
                if (response != null || !this.serviceReady) {
                    return ret;
                }
                return this.routing.readInt(moduleTag, key, defValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }

    @Override
    public Set readStringSet(String moduleTag, String key, Set defValues) {
        try {
            BinaryBundle response = sendQuery(1, moduleTag, key, 5);
            if (response != null && response.contains("response")) {
                String vals = (String) response.get("response", "");
                // Splits on the separator used when sending; "" gives an empty set rather than a
                // set holding one empty string.
                String[] valueList = vals.isEmpty() ? new String[0] : vals.split("#####");
                HashSet retList = new HashSet<>();
                for (String v : valueList) {
                    retList.add(v);
                }
                return retList;
            }
            if (response == null && this.serviceReady) {
                return this.routing.readStringSet(moduleTag, key, defValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on an exception, on a reply without "response", or on a null reply while
        // serviceReady is false.
        return defValues;
    }

    @Override
    public long readLong(String moduleTag, String key, long defValue) {
        long j = defValue;
        try {
            BinaryBundle response = sendQuery(1, moduleTag, key, 2);
            if (response != null && response.contains("response")) {
                return ((Long) response.get("response", Long.valueOf(0))).longValue();
            } else {
                if (response != null || !this.serviceReady) {
                    return j;
                }
                return this.routing.readLong(moduleTag, key, defValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return j;
        }
    }

    @Override
    public String readString(String moduleTag, String key, String defValue) {
        String ret = defValue;
        try {
            BinaryBundle response = sendQuery(1, moduleTag, key, 3);
            if (response != null && response.contains("response")) {
                return (String) response.get("response", null);
            } else {
                if (response != null || !this.serviceReady) {
                    return ret;
                }
                return this.routing.readString(moduleTag, key, defValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }

    @Override
    public void writeStringSet(String moduleTag, String key, Set values) {
        if (sendRequest(2, moduleTag, key, values) == null && this.serviceReady) {
            this.routing.writeStringSet(moduleTag, key, values);
        }
        // markReady runs on every path, including when neither the service nor the local store
        // took the value.
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeLong(String moduleTag, String key, long value) {
        if (sendRequest(2, moduleTag, key, Long.valueOf(value)) == null && this.serviceReady) {
            this.routing.writeLong(moduleTag, key, value);
        }
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeBoolean(String moduleTag, String key, boolean value) {
        if (sendRequest(2, moduleTag, key, Boolean.valueOf(value)) == null && this.serviceReady) {
            this.routing.writeBoolean(moduleTag, key, value);
        }
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeString(String moduleTag, String key, String value) {
        if (sendRequest(2, moduleTag, key, value) == null && this.serviceReady) {
            this.routing.writeString(moduleTag, key, value);
        }
        LoadStateHolder.getInstance().markReady();
    }

    @Override
    public void writeInt(String moduleTag, String key, int value) {
        if (sendRequest(2, moduleTag, key, Integer.valueOf(value)) == null && this.serviceReady) {
            this.routing.writeInt(moduleTag, key, value);
        }
        LoadStateHolder.getInstance().markReady();
    }
}
