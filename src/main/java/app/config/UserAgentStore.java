/*
 * Keeps an ordered list of named user agent strings: a fixed set of presets followed by user
 * entries saved in a text file. The static lists agentNames and agents run in parallel and share
 * indices. load fills them lazily on the first call to any public accessor. Presets can't be
 * removed and aren't written out, because save writes only the entries that follow them. Index 1
 * gets special handling: its template is formatted with the device model and cached in
 * defaultAgent.
 */
package app.config;

import android.os.Build;

import com.galnono.android.AppSettings2;
import com.galnono.android.StoragePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.StringResources;
import app.util2.AndroidUtils;

public abstract class UserAgentStore {
    public static final String USER_AGENT_CFG_PATH = PathUtils2.getAppDir() + "/data/UserAgentCfg";

    /**
     * Runs in parallel with PRESET_AGENTS; its length is presetCount() and marks where user
     * entries begin.
     */
    public static final String[] PRESET_NAMES = new String[]{ResourceUtil.getString(StringResources.system), "Chrome (Android)", "Firefox (PC)", "Chrome (PC)", "IE (PC)", "iPhone", "iPad", ResourceUtil.getString(StringResources.customize) + StoragePaths.separator + "1"};

    /**
     * Index 0 holds an empty agent paired with the system name; the index 1 entry contains %s,
     * which getAgent, getCurrentAgent and indexOfAgent fill with Build.MODEL.
     */
    public static final String[] PRESET_AGENTS = new String[]{"",
            "Mozilla/5.0 (Linux; Android 10; %s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Mobile Safari/537.36 EdgA/142.0.0.0",
            "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:106.0) Gecko/20100101 Firefox/106.0",
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 16_1_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.1 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (iPad; CPU OS 16_1_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.1 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Linux; Android 10; Build/QQ3A.200805.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.3809.89 Mobile Safari/537.36 T7/12.16 SearchCraft/3.9.1 (Baidu; P1 10)"};

    private static ArrayList<String> agentNames = new ArrayList<>();
    private static ArrayList<String> agents = new ArrayList<>();
    /**
     * Set true at the start of load, so a failed or partial file read is not retried.
     */
    private static boolean loaded = false;
    /**
     * Cache of the formatted index 1 agent; rebuilt whenever it is empty.
     */
    public static String defaultAgent = null;

    /**
     * Appends without checking names; the dialog calls containsName first.
     */
    public static void add(String name, String agent) {
        if (!loaded) load();

        agentNames.add(name);
        agents.add(agent);
        save();
    }

    public static void remove(int idx) {
        if (!loaded) load();

        // Preset indices and out-of-range indices return silently without saving.
        if (idx < presetCount() || idx >= agentNames.size())
            return;

        agentNames.remove(idx);
        agents.remove(idx);
        save();
    }

    public static int presetCount() {
        return PRESET_NAMES.length;
    }

    public static String getCurrentName() {
        if (!loaded) load();

        // The saved index falls back to 1 when it is missing or out of range; a stored 12 with 9
        // entries gives index 1.
        int idx = AppSettings2.getInstance().getIntPref("webUserAgentIdx", 1);
        if (idx < 0 || idx >= agentNames.size())
            idx = 1;
        return agentNames.get(idx);
    }

    public static String getCurrentAgent() {
        if (!loaded) load();

        int idx = AppSettings2.getInstance().getIntPref("webUserAgentIdx", 1);
        if (idx < 0 || idx >= agents.size())
            idx = 1;
        if (idx == 1) {
            if (AndroidUtils.isEmpty(defaultAgent))
                defaultAgent = String.format(agents.get(1), Build.MODEL);
            return defaultAgent;
        }
        return agents.get(idx);
    }

    public static String getName(int idx) {
        if (!loaded) load();

        if (idx < 0 || idx >= agentNames.size())
            return null;

        return agentNames.get(idx);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public static List getNames() {
        if (!loaded) load();

        return agentNames;
    }

    /**
     * Falls back to 1 instead of -1 when no name matches, so the result is always a valid index.
     */
    public static int indexOfName(String name) {
        if (!loaded) load();

        for (int i = 0; i < agentNames.size(); i++) {
            if (agentNames.get(i).equalsIgnoreCase(name))
                return i;
        }
        return 1;
    }

    public static int indexOfAgent(String agent) {
        if (!loaded) load();

        // Starts at 1, so index 0 is never matched, and compares index 1 in its formatted form;
        // with no match the method returns 0.
        for (int i = 1; i < agents.size(); i++) {
            String a = agents.get(i);
            if (i == 1) {
                if (AndroidUtils.isEmpty(defaultAgent))
                    defaultAgent = String.format(agents.get(1), Build.MODEL);
                a = defaultAgent;
            }
            if (a.equalsIgnoreCase(agent))
                return i;
        }
        return 0;
    }

    public static String getAgent(int idx) {
        if (!loaded) load();

        if (idx < 0 || idx >= agents.size())
            return null;

        if (idx == 1) {
            if (AndroidUtils.isEmpty(defaultAgent))
                defaultAgent = String.format(agents.get(1), Build.MODEL);
            return defaultAgent;
        }
        return agents.get(idx);
    }

    public static boolean containsName(String name) {
        if (!loaded) load();

        for (int i = 0; i < agentNames.size(); i++) {
            if (agentNames.get(i).equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Presets are loaded first so user entries always start at presetCount().
     */
    private static void load() {
        loaded = true;
        agentNames.clear();
        agents.clear();
        for (int i = 0; i < PRESET_NAMES.length; i++) {
            agentNames.add(PRESET_NAMES[i]);
            agents.add(PRESET_AGENTS[i]);
        }

        String path = USER_AGENT_CFG_PATH;
        if (new File(path).exists()) {
            boolean needSave = false;
            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                String line;
                String name = null;
                boolean isName = true;
                // The file holds alternating name and agent lines. Blank lines are skipped without
                // breaking the pairing, and a final name with no agent line is dropped.
                while ((line = br.readLine()) != null) {
                    if (AndroidUtils.isEmpty(line))
                        continue;
                    if (isName) {
                        isName = false;
                        name = line;
                        continue;
                    }

                    // Name clashes, matched exactly, get "_1" appended until the name is unique:
                    // "iPad" becomes "iPad_1", or "iPad_1_1" if that exists too. The renamed set
                    // is then written back.
                    while (agentNames.contains(name)) {
                        name += "_1";
                        needSave = true;
                    }

                    agentNames.add(name);
                    agents.add(line);
                    isName = true;
                }

                if (needSave)
                    save();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes each user entry as a name line and an agent line, each ended by CRLF; exceptions are
     * swallowed and the in-memory lists stay as they are.
     */
    private static void save() {
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = presetCount(); i < agentNames.size(); i++) {
                sb.append(agentNames.get(i)).append("\r\n").append(agents.get(i)).append("\r\n");
            }

            // Creates the data directory first, since the file path lies inside it.
            new File(PathUtils2.getAppDir() + "/data").mkdirs();
            FileUtils.writeStringFile(new File(USER_AGENT_CFG_PATH), sb.toString());
        } catch (Exception e) {
        }
    }
}
