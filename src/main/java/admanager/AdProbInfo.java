/*
 * Holds one placement's remote ad settings, keyed by adType and entranceType. parseAdRule fills it
 * from one "adprob" entry, and updateAdProbs copies each value into preferences.
 */
package admanager;

public class AdProbInfo {
    public int entranceType;
    public int adType;
    public float probInit;
    public float probInc;
    public float weight;
    public String priority;
    public String preload;
    /**
     * Intervals and blocks are in milliseconds, because the parser multiplies seconds by 1000.
     * playBlock and coldBlock stay -1 when the config omits them.
     */
    public long interval = 0;
    public long playBlock = -1;
    public long coldBlock = -1;
    /**
     * A value of 0 means no campaign override in updateAdProbs.
     */
    public float campaignProbInit;
    public long campaignInterval = 0;

    public float fvAdOfflineProb;
    public float fvAdOnlineProb;
    public float fvAdUnloadProb;

    /**
     * Used when the config has no "addailymax".
     */
    public int dailyMax = 1000;

    public AdProbInfo(int adType, int entranceType, float probInit, float probInc, float weight, String priority, String preload) {
        super();
        this.adType = adType;
        this.entranceType = entranceType;
        this.probInit = probInit;
        this.probInc = probInc;
        this.weight = weight;
        this.priority = priority;
        this.preload = preload;
    }
}
