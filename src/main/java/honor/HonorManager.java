/*
 * A lazily created registry of honors, keyed by getKey() and filled at construction with a set
 * that depends on FooApp.isFvLite; every honor shares one listener, which shows
 * HonorCompletedDialog when notices are on. Local events arrive through addHonorProgress and, for
 * PmHonor only, setCounterValue. downloadHonors checks the server reply's MD5 signature over ids,
 * scores, timestamp and salt, then keeps only scores above the local ones. uploadHonors sends
 * local state in the same signed shape.
 */
package honor;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.keywords.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import honor2.AppHonor;
import honor2.FileHonor;
import honor2.GameHonor;
import honor2.NewsHonor;
import honor2.OperateHonor;
import honor2.PmHonor;
import honor2.RandomHonor;
import honor2.RecommendHonor;
import honor2.SearchHonor;
import honor2.ShareHonor;
import honor2.TagHonor;
import honor2.WeatherHonor;
import app.util2.AndroidUtils;
import app.util2.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class HonorManager {
    private static HonorManager instance;

    /**
     * Raw collections holding the same BaseHonor objects: the map for lookup by key, and the list
     * in registration order for getHonors.
     */
    private HashMap honorMap;
    private List honorList;

    /**
     * Read each time a completion dialog is built, so a later setShareListener affects only later
     * dialogs.
     */
    HonorCompletedDialog.ShareListener shareListener;

    private BaseHonor.CompletionListener listener = new BaseHonor.CompletionListener() {
        @Override
        public void onCompleted(BaseHonor h) {
            // Skipped when the notice setting is off or FooApp.isFvLite is set.
            if (AppSettings2.getInstance().isHonorNoticeFlag() && !FooApp.isFvLite) {
                new HonorCompletedDialog(FooApp.context.getApplicationContext(), h, FooApp.uiCreator).setShareListener(shareListener).show();
            }
        }
    };


    public static HonorManager getInstance() {
        if (instance == null) {
            instance = new HonorManager();
        }

        return instance;
    }

    private HonorManager() {
        loadHonors();
    }

    private void loadHonors() {
        honorMap = new HashMap();
        honorList = new ArrayList();

        // Registration order is the order getHonors returns. RecommendHonor is registered only
        // when FooApp.isFvLite is set, and six others only when it is not.
        registerHonor(new TagHonor());
        if (!FooApp.isFvLite) {
            registerHonor(new WeatherHonor());
        }
        if (!FooApp.isFvLite) {
            registerHonor(new NewsHonor());
        }
        if (!FooApp.isFvLite) {
            registerHonor(new GameHonor());
        }
        if (!FooApp.isFvLite) {
            registerHonor(new AppHonor());
        }
        if (!FooApp.isFvLite) {
            registerHonor(new OperateHonor());
        }
        registerHonor(new ShareHonor());
        registerHonor(new SearchHonor());
        registerHonor(new RandomHonor());
        registerHonor(new FileHonor());
        if (!FooApp.isFvLite) {
            registerHonor(new PmHonor());
        }
        if (FooApp.isFvLite) {
            registerHonor(new RecommendHonor());
        }
    }

    final String salt = "YOUR_HONOR_SIGNATURE_SALT";

    private boolean verifySignature(JSONArray jsonArray, long timestamp, String signature) {
        String computedSignature = computeSignature(jsonArray, timestamp);
        // A null computed signature, which comes from a malformed entry, makes the check fail.
        return signature.equals(computedSignature);
    }

    private String computeSignature(JSONArray jsonArray, long timestamp) {
        try {
            // The signed text is id:score: for each entry in array order, followed by the
            // timestamp and the salt; entries A=5 and B=7 at ts 100 give A:5:B:7:100 followed by
            // the salt.
            StringBuilder rawSig = new StringBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject fooData = (JSONObject) jsonArray.get(i);
                rawSig.append(fooData.getString("id"));
                rawSig.append(":");
                rawSig.append(fooData.getString("score"));
                rawSig.append(":");
            }

            String check = rawSig.toString() + timestamp + salt;
            return AndroidUtils.md5Hex(check);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void registerHonor(BaseHonor h) {
        honorMap.put(h.getKey(), h);
        honorList.add(h);
        h.setListener(listener);
    }

    public int downloadHonors() {
        try {
            String resultString = ServerApi.fetchScore();
            if (resultString == null) {
                return -1;
            }


            JSONObject obj = new JSONObject(resultString);
            JSONArray dataArray = obj.getJSONArray("data");
            long timestamp = obj.optLong("ts");
            String signature = obj.optString("tk");
            // On a mismatch nothing is stored and the method returns -1; on success it returns the
            // server ranking.
            if (verifySignature(dataArray, timestamp, signature)) {
                int ranking = obj.getInt("ranking");
                HonorPrefs.getInstance().putRanking(ranking);

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject fooData = (JSONObject) dataArray.get(i);

                    String key = fooData.getString("id");
                    BaseHonor h = (BaseHonor) honorMap.get(key);
                    if (h == null) {
                        // Server ids with no registered honor, such as honors left out of this
                        // build, are skipped.
                        continue;
                    }

                    // PmHonor's score is a string; it replaces the local one only if countEnabled
                    // on it exceeds the current progress.
                    if (h instanceof PmHonor) {
                        PmHonor pmHonor = (PmHonor) h;
                        String pmData = fooData.getString("score");
                        int newPmP = pmHonor.countEnabled(pmData);
                        int oldPmP = pmHonor.getProgress();
                        if (oldPmP < newPmP) {
                            pmHonor.saveString(pmData);
                        }


                    } else {
                        int score = fooData.getInt("score");
                        // Keeps the larger value; saveProgress bypasses the daily limit and sends
                        // no completion notice.
                        if (h.getProgress() < score) {
                            h.saveProgress(score);
                            if ("GAME".equals(h.getKey())) {
                                // The GAME honor's score is also stored as the smash_best_score
                                // setting.
                                AppSettings2.getInstance().setIntPref("smash_best_score", score);
                            }
                        }
                    }
                }

                AppSettings2.getInstance().setBooleanPref("honor_score_synced", true);
                return ranking;
            }
        } catch (Exception e) {
            LogUtil.logErrorThrowable("", "HonorsMgr downloadHonorsData ", e);
        }

        return -1;

    }

    public void setCounterValue(String key, int value) {
        BaseHonor h = (BaseHonor) honorMap.get(key);
        if (h != null) {
            if (h instanceof PmHonor) {
                PmHonor pmHonor = (PmHonor) h;
                pmHonor.select(value);
            }
        }

    }

    /**
     * Ignored for unknown keys and for PmHonor. The value is always counted toward today, but
     * progress grows only if today's total was under the limit beforehand: with a limit of 50 and
     * 45 already today, adding 20 still counts, and any later additions that day are dropped.
     */
    public void addHonorProgress(String key, int value) {
        BaseHonor h = (BaseHonor) honorMap.get(key);
        if (h != null) {
            if (!(h instanceof PmHonor)) {
                if (h.addDaily(value)) {
                    h.addProgress(value);
                }
            }
        }
    }

    public BaseHonor getHonor(String key) {
        return (BaseHonor) honorMap.get(key);
    }

    public List getHonors() {
        return honorList;
    }

    public String buildUploadData() {
        if (!FooApp.honorUploadEnabled) {
            return null;
        }

        try {
            JSONObject uploadParam = new JSONObject();
            JSONArray dataArray = new JSONArray();

            Iterator iter = honorMap.values().iterator();
            while (iter.hasNext()) {
                BaseHonor h = (BaseHonor) iter.next();
                JSONObject honorData = new JSONObject();
                honorData.put("id", h.getKey());
                if (h instanceof PmHonor) {
                    // PmHonor sends its raw stored string plus its target as total, instead of an
                    // integer score.
                    honorData.put("score", HonorPrefs.getInstance().getString(h.getKey(), ""));
                    honorData.put("total", h.getTarget());
                    dataArray.put(honorData);
                } else {
                    honorData.put("score", h.getProgress());
                    dataArray.put(honorData);
                }
            }

            long timestamp = System.currentTimeMillis();
            // The signature is computed over this same array, in HashMap iteration order.
            String signature = computeSignature(dataArray, timestamp);
            uploadParam.put("ts", timestamp);
            uploadParam.put("tk", signature);
            uploadParam.put("data", dataArray);

            return uploadParam.toString();
        } catch (Exception e) {

        }

        // Reached when uploads are disabled or when building the JSON throws; the exception is
        // discarded.
        return null;

    }

    public int getHonorProgress(String key) {
        BaseHonor h = (BaseHonor) honorMap.get(key);
        if (h != null) {
            return h.getProgress();
        }

        return 0;
    }

    /**
     * False unless a PmHonor is registered under the key PM.
     */
    public boolean isPmHonorReached(int num) {
        BaseHonor h = (BaseHonor) honorMap.get("PM");
        if (h != null) {
            if (h instanceof PmHonor) {
                return ((PmHonor) h).isSelected(num);

            }
        }

        return false;

    }

    public void setShareListener(HonorCompletedDialog.ShareListener s) {
        this.shareListener = s;
    }

    public int uploadHonors() {
        try {
            String uploadData = buildUploadData();
            if (uploadData == null) {
                return -1;
            }

            LogUtil.logError("", "HonorsMgr uploadHonorsData " + uploadData);
            int code = ServerApi.submitScore(uploadData);
            LogUtil.logError("", "HonorsMgr uploadHonorsData result:" + code);
            // Returns the server's code; -1 covers both disabled uploads and exceptions.
            return code;
        } catch (Exception e) {
            LogUtil.logErrorThrowable("", "HonorsMgr uploadHonorsData ", e);
        }

        return -1;
    }

}
