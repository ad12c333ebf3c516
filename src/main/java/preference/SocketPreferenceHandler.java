/*
 * Service side of LocalSocketPreference. process parses one request bundle, dispatches on its
 * "cmd" value, runs the operation on a RoutingPreference and writes the reply to the stream given
 * at construction. Each reply is the byte 1 and a 4-byte length, followed by an encoded bundle for
 * get and contains. Put, remove, clear and commit reply with length 0, and so does a request whose
 * bytes do not parse; an unrecognized cmd gets no reply at all.
 */
package preference;

import com.galnono.android.AppSettings2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import app.util2.LogUtil;
import app.util2.BinaryBundle;

public class SocketPreferenceHandler {
    private byte[] lastRequest = null;
    private DataOutputStream out = null;
    private RoutingPreference preferences = null;

    /**
     * The RoutingPreference is built with the app tag, but each operation uses the module named in
     * the request.
     */
    public SocketPreferenceHandler(OutputStream dataOutputStream) {
        this.out = new DataOutputStream(dataOutputStream);
        this.preferences = new RoutingPreference(AppSettings2.appTag);
    }

    /**
     * Decodes the value by its Java type and the "type" field. An Integer with type 1 becomes a
     * boolean (1 is true, anything else false), and other Integers stay ints. A String with type 5
     * is split on "#####" into a set, and other Strings stay strings. A Long stays a long. A
     * request without a value removes the key.
     */
    private void handlePut(BinaryBundle arguments) {
        long s = System.currentTimeMillis();
        try {
            String moduleTag = (String) arguments.get("module", null);
            Object type = arguments.get("type", null);
            Object value = arguments.get("value", null);
            Object keyObj = arguments.get("key", null);
            String key = keyObj != null ? (String) keyObj : null;
            if (value != null) {
                if (value instanceof Integer) {
                    if (type == null || ((Integer) type).intValue() != 1) {
                        this.preferences.writeInt(moduleTag, key, ((Integer) value).intValue());
                    } else {
                        this.preferences.writeBoolean(moduleTag, key, ((Integer) value).intValue() == 1);
                    }
                } else if (value instanceof String) {
                    if (type == null || ((Integer) type).intValue() != 5) {
                        this.preferences.writeString(moduleTag, key, (String) value);
                    } else {
                        String[] valueList = ((String) value).isEmpty() ? new String[0] : ((String) value).split("#####");
                        Set hashSet = new HashSet();
                        for (String v : valueList) {
                            hashSet.add(v);
                        }
                        this.preferences.writeStringSet(moduleTag, key, hashSet);
                    }
                } else if (value instanceof Long) {
                    this.preferences.writeLong(moduleTag, key, ((Long) value).longValue());
                } else {
                    LogUtil.logError("SocketPreferenceHandler", "########processPut unknown type");
                }
            } else {
                this.preferences.removeKey(moduleTag, key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The empty reply is written even when the store call threw, so the client still gets its
        // answer. The timestamps feed only the debug log.
        long s1 = System.currentTimeMillis();
        try {
            this.out.write(1);
            this.out.writeInt(0);
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        long e3 = System.currentTimeMillis();
        LogUtil.logDebug("SocketPreferenceHandler", "#########process put write " + (s1 - s) + ", send time " + (e3 - s1));
    }

    /**
     * Always replies with an encoded bundle whose "response" is 1 or 0.
     */
    private void handleContains(BinaryBundle arguments) {
        int exists = 0;
        String moduleTag = (String) arguments.get("module", null);
        Object keyObj = arguments.get("key", null);
        String key = keyObj != null ? (String) keyObj : null;
        if (this.preferences.containsKey(moduleTag, key)) {
            exists = 1;
        }
        BinaryBundle response = new BinaryBundle();
        response.putInt("response", exists);
        try {
            this.out.write(1);
            byte[] respData = response.toBytes();
            this.out.writeInt(respData != null ? respData.length : 0);
            if (respData != null) {
                this.out.write(respData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply gets a "response" entry only when a type was sent and the key exists; otherwise
     * the bundle goes back empty, which the client treats as use-the-default. Type 1 is answered
     * as int 1 or 0, and type 5 as the set joined with "#####". A type code other than 0, 1, 2, 3
     * or 5 also gives an empty bundle.
     */
    private void handleGet(BinaryBundle arguments) {
        System.currentTimeMillis();
        String moduleTag = (String) arguments.get("module", null);
        Object keyObj = arguments.get("key", null);
        String key = keyObj != null ? (String) keyObj : null;
        Object typeObj = arguments.get("type", null);
        BinaryBundle response = new BinaryBundle();
        if (typeObj != null && this.preferences.containsKey(moduleTag, key)) {
            int type = ((Integer) typeObj).intValue();
            // The defaults passed below are not what a missing key returns, since containsKey was
            // checked first.
            if (type == 0) {
                response.putInt("response", this.preferences.readInt(moduleTag, key, 0));
            } else if (type == 2) {
                response.putLong("response", this.preferences.readLong(moduleTag, key, 0));
            } else if (type == 1) {
                response.putInt("response", this.preferences.readBoolean(moduleTag, key, false) ? 1 : 0);
            } else if (type == 3) {
                response.putString("response", this.preferences.readString(moduleTag, key, null));
            } else if (type == 5) {
                Set s2 = this.preferences.readStringSet(moduleTag, key, null);
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (String s3 : (Set<String>) s2) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("#####");
                    }
                    sb.append(s3);
                }
                response.putString("response", sb.toString());
            }
        }
        System.currentTimeMillis();
        try {
            this.out.write(1);
            byte[] respData = response.toBytes();
            this.out.writeInt(respData != null ? respData.length : 0);
            if (respData != null) {
                this.out.write(respData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleRemove(BinaryBundle arguments) {
        String moduleTag = (String) arguments.get("module", null);
        Object keyObj = arguments.get("key", null);
        String key = keyObj != null ? (String) keyObj : null;
        this.preferences.removeKey(moduleTag, key);
        try {
            this.out.write(1);
            this.out.writeInt(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleCommitAll(BinaryBundle arguments) {
        String moduleTag = (String) arguments.get("module", null);
        LogUtil.logDebug("SocketPreferenceHandler", "###########processCommitAll " + moduleTag);
        this.preferences.markModuleUpdated(moduleTag);
        try {
            this.out.write(1);
            this.out.writeInt(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleClear(BinaryBundle arguments) {
        String moduleTag = (String) arguments.get("module", null);
        this.preferences.clear(moduleTag);
        try {
            this.out.write(1);
            this.out.writeInt(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatch codes are 1 get, 2 put, 3 remove, 4 contains, 5 clear and 7 commit. A missing cmd
     * reads as 0 and, like any other code, gets no reply. The handlers catch their own write
     * errors, so this catch covers only the reply to unparseable input.
     */
    public void process(byte[] data) {
        this.lastRequest = data;
        try {
            BinaryBundle inputBundle = BinaryBundle.parse(data);
            if (inputBundle == null) {
                LogUtil.logError("SocketPreferenceHandler", "process parse data error");
                this.out.write(1);
                this.out.writeInt(0);
                return;
            }
            int operation = ((Integer) inputBundle.get("cmd", 0)).intValue();
            if (operation == 2) {
                handlePut(inputBundle);
            } else if (operation == 1) {
                handleGet(inputBundle);
            } else if (operation == 5) {
                handleClear(inputBundle);
            } else if (operation == 4) {
                handleContains(inputBundle);
            } else if (operation == 3) {
                handleRemove(inputBundle);
            } else if (operation == 7) {
                handleCommitAll(inputBundle);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
