/*
 * Tracks how often apps are used over a rolling seven-day window and gives each app a score that
 * shrinks with the days since its last use. It also counts numbered events and web ids per
 * calendar day in a SQLite file, and uploads finished days to a server. recordUsage updates the
 * in-memory usageMap under its lock and pushes scores to service.actionHandler. It then queues
 * saveAppStats on FooApp.workHandler, which writes changed records to the appInfo table. Event and
 * web counts go to date-suffixed tables through ensureDbReady. flushUsage and reportPendingUsage
 * send and then drop past days. The database handle, today's table date and the row-ready caches
 * are shared static state that closeDb resets.
 */
package com.galnono.android.galnono.fvprocess;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.task.BaseTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import app.util2.AndroidUtils;
import app.util2.AndroidVersion;
import app.util2.BinaryBundle;
import app.util2.DateUtils;
import app.util2.FileLogger;
import app.util2.HttpUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;

import honor.HonorManager;

import app.accessibility.AccessServiceManager;
import app.accessibility.PermissionUtils;

import app.monitor.ActionHandler;

import galnono.ads.Analytics;

public abstract class UsageStatManager
{
    private static String countColumn = "count";
    private static String eventColumn = "event";
    private static String urlidColumn = "urlid";
    /**
     * Daily counter tables are named with these prefixes followed by the eight-digit
     * year-month-day suffix from currentDateSuffix; each day has one event table and one web table
     * with the same suffix.
     */
    private static String eventTablePrefix = "event_";
    private static String webTablePrefix = "web_";
    /**
     * Schema version stamped by upgradeSchema; version 1 files lack the type column in appInfo.
     */
    private static int dbVersion = 2;
    /**
     * Suffix whose event and web tables are known to exist; null, as set by closeDb, makes
     * ensureEventTables create them again.
     */
    private static String currentTableDate = null;
    private static String dbDir = PathUtils2.getAppDir() + "/data";
    private static String dbFileName = "data";
    /**
     * Single shared handle opened lazily by openDb; set to null after a failure so the next openDb
     * reopens the file.
     */
    private static SQLiteDatabase db = null;
    private static String usageDir=PathUtils2.getAppDir()+"/usageStat";
	private static String usageFileName="usages";
	/**
	 * Used both as the delay before a queued save and as the minimum gap between two writing
	 * passes of saveAppStats.
	 */
	private static int saveIntervalMs = 2 * 60 * 1000; //120 sec
	/**
	 * Indexed by event id 1..93, index 0 unused; true once today's row for that id is known to
	 * exist, cleared when the date changes.
	 */
	private static boolean[] eventTableReady = new boolean[94];
	private static SparseBooleanArray webTableReady = new SparseBooleanArray();
    /**
     * reportPendingUsage runs at most once an hour after this; it stays 0 until a full pass
     * finishes, so the first call always proceeds.
     */
    private static long lastReportTime = 0;
    /**
     * In-memory tallies of event ids 1..93, incremented by countEventInDb only while
     * newUserSending is true.
     */
    private static int[] eventCounts = new int[94];
    private static boolean newUserSending = false;

    private static boolean usageDirty = false;
	 
	/**
	 * Usage state for one key under one type. dayCounts holds at most seven daily counts, with the
	 * day of lastTime first. rawScore is their sum, and score is rawScore reduced by the decay
	 * percent.
	 */
	static class UsageRecord {
		/**
		 * Time of the most recent recordUsage call for this key, even one that added no count.
		 */
		long startTime = 0;
		/**
		 * Time of the most recent counted use; later uses less than a minute after it add no
		 * count.
		 */
		long lastTime = 0;
		int type = 0;
		public LinkedList dayCounts = new LinkedList(); //usage times each day, most recent day is the first one
		public int score;
		public int rawScore;
		/**
		 * True when the record changed since it was last written; together with saved it decides
		 * whether saveAppStats writes it.
		 */
		boolean dirty = false;
		/**
		 * True once a row for this key and type exists in appInfo, so saveAppStats tries an update
		 * before an insert.
		 */
		boolean saved = false;
	}
	
	private static int counter=0;
	private static boolean started = false;
	/**
	 * Returns the decayed score, or 0 for an unknown key; the key must match how it was stored,
	 * either the package name alone or "package,alias". Asking for a new type leaves an empty map
	 * for it.
	 */
	public static int getScore( String packageName  , int type ){
		int score;
		synchronized (usageMap){
			HashMap<String,UsageRecord> usageRecords = (HashMap<String,UsageRecord>) usageMap.get(type);
			if( usageRecords == null ){
				usageRecords = new HashMap<String,UsageRecord>();
				usageMap.put(type, usageRecords);
			}
			UsageRecord r = usageRecords.get(packageName) ;
			score = r != null ? r.score : 0;
		}
		return score;
	}
	
	/**
	 * Must be set before recordUsage, recalcScores or notifyAllUsage run, since they push scores
	 * through its actionHandler.
	 */
	public static GalnoNoService service;
	
	/**
	 * Serializes one day's counters as big-endian 32-bit ints: marker 1, the event section byte
	 * length, then event/count pairs, then marker 2, the web section length, then urlid/count
	 * pairs. Each row is two ints, so the length is rows*8. Example: three event rows and no web
	 * rows give ten ints, 40 bytes. Returns null when the database won't open, a query throws, or
	 * both tables are empty.
	 */
	private static byte[] buildEventBlob(String date) {
		if ( !openDb() )
			return null;

		ArrayList<Integer> byteArray = new ArrayList<Integer>();
		int index = 0;
		byteArray.add(index++, 1);
		Cursor cursor = null;
		int dataLen = 0;
		try {
			cursor = db.query(eventTablePrefix+date, new String[]{eventColumn, countColumn},null,null,null,  null, null);
			byteArray.add(index++, cursor.getCount() * 8);
			if (cursor.getCount() > 0) {
				// dataLen only flags that rows were found; the value 2 is not a length.
				dataLen += 2;
			}

			for(boolean bflag = cursor.moveToFirst(); bflag; bflag=cursor.moveToNext()){
				byteArray.add(index++, cursor.getInt(0));
				byteArray.add(index++, cursor.getInt(1));
			}
			cursor.close(); 
			cursor=null;
		} catch (Exception ex) {
			return null;
		}finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		
		byteArray.add(index++, 2);
		try {
			cursor = db.query(webTablePrefix+date, new String[]{urlidColumn, countColumn},null,null,null,  null, null);
			byteArray.add(index++, cursor.getCount() * 8);
			// With no event rows, an empty web table means the day has nothing to send.
			if ( dataLen == 0 ) {
				if (cursor.getCount() > 0) {
					dataLen += 2;
				} else {
					return null;
				}
			}
			
			for(boolean bflag = cursor.moveToFirst(); bflag; bflag=cursor.moveToNext()){
				byteArray.add(index++, cursor.getInt(0));
				byteArray.add(index++, cursor.getInt(1));
			}
			cursor.close();
			cursor=null;
		} catch (Exception ex) {
			return null;
		}finally {
			if (cursor!=null){
				cursor.close();
			}
		}

		if( dataLen == 0 )
			return null;

		// index equals the number of ints collected, so the buffer needs four bytes for each.
		ByteBuffer byteBuffer = ByteBuffer.allocate(4*index);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		IntBuffer intBuf = byteBuffer.asIntBuffer();
		for(int i=0; i<index; i++) {
			intBuf.put(i, byteArray.get(i));
		}
		return byteBuffer.array();
	}
	
    /**
     * Same as recordEvent with no analytics bundle.
     */
    protected static void scheduleEvent(final int nEvent){
        recordEvent(nEvent,null);
    }

    protected static void recordEvent (final int nEvent, final Bundle bundle) {
        // Runs two seconds later on the work thread. The database count happens first, so a
        // failure in analytics or the honor counter doesn't lose it.
        FooApp.workHandler.postDelayed(new Runnable (){
            @Override
            public void run() {
                countEventInDb(nEvent);

                try {
                    Analytics.getInstance().logEvent2((String) ActionHandler.actionNames.get(nEvent),bundle);
                    HonorManager.getInstance().setCounterValue("PM", nEvent);
                } catch (Exception e){
                    LogUtil.logErrorThrowable("FooStatistics","increaseEvent gainEventScore",e);
                }
            }
        }, 2 * 1000);
    }

    /**
     * Unlike event ids, url ids are not range-checked before counting.
     */
    protected static void scheduleWebEvent(final int nEvent){
        FooApp.workHandler.postDelayed(new Runnable (){
            @Override
            public void run() {
                countWebInDb(nEvent);
            }
        }, 2 * 1000);
    }

    /**
     * Runs once per process. It starts the one-time alive report on its own thread, loads appInfo
     * into memory, then queues a save and the pending reports on the work handler.
     */
    public static void start(){
		if( started )
			return;

		started = true;
		newUserSending = false;
		sendNewUserData();
        reloadUsage();
		flushUsage();
	}


	/**
	 * Discards every in-memory record, including unsaved changes, then rebuilds the map from the
	 * appInfo table.
	 */
	public static void reloadUsage() {
		usageMap.clear();
        loadAppStats();
	}
	/**
	 * Kept as one instance so recordUsage can remove the queued save before posting it again;
	 * repeated uses keep pushing the save back.
	 */
	private static Runnable saveRunnable = () -> saveAppStats();

	/**
	 * Rebuilds a record from each appInfo row, marks it clean and saved, and files it under its
	 * type. Setting lastSaveTime to now makes saves within the next two minutes skip.
	 */
	private static void loadAppStats() {
		if (!openDb())
			return;

		lastSaveTime = System.currentTimeMillis();
		Cursor cursor = null;
		try {
			cursor = db.query(appInfoTable, new String[]{appColumn, time1Column, time2Column, timesColumn, typeColumn}, null,null,null,  null, null);
			boolean bflag = cursor.moveToFirst();
			while( bflag ){

				String packageName = cursor.getString(0);
				long startTime = cursor.getLong(1);
				long lastTime = cursor.getLong(2);
				String usageString = cursor.getString(3);
				int type = 0;
				// Rows from before the version 2 upgrade may lack a usable type; any read error
				// leaves type 0.
				try {
					type = cursor.getInt(4);
				 }catch (Exception ignored){  }

				UsageRecord record = createRecord(startTime, lastTime, usageString);
				record.dirty = false;
				record.type = type;
				record.saved = true;
				HashMap<String,UsageRecord> usageRecords = (HashMap<String,UsageRecord>) usageMap.get(type);
				if( usageRecords == null ){
					usageRecords = new HashMap<String,UsageRecord>();
					usageMap.put(type, usageRecords);
				}
				usageRecords.put(packageName, record );

				bflag = cursor.moveToNext();
			}
				
		} catch ( Exception ex ) {
			ex.printStackTrace();
			FileLogger.log("FooStatics init error!!!");
		}finally{
			if( cursor != null )	
				cursor.close();
		}					
	}

	 

	/**
	 * Parses stored space-separated day counts, most recent first. dayCount starts at the days
	 * since lastTime, so only counts still inside the last seven days are kept. Example: lastTime
	 * two days ago with "3 1 4 1 5 9 2" keeps 3,1,4,1,5, rawScore 14, decay 50%, score 7.
	 * Unparsable tokens, such as the single empty token from an empty string, are skipped without
	 * advancing dayCount.
	 */
	private static UsageRecord createRecord(long startTime, long lastTime, String usageTime) {
		int timeDiffDay = DateUtils.dayDistance(lastTime, System.currentTimeMillis() );
	
		UsageRecord record = new UsageRecord();
		record.startTime = startTime;
		record.lastTime = lastTime;
		record.dayCounts.clear();
		int dayCount = timeDiffDay;
		String times[] = usageTime.split(" ");
		int rawScore = 0;
	 
		for( int j=0; j< times.length && dayCount < 7; j++ ){
			try {
				int count = Integer.parseInt(times[j]);
				rawScore += count;
				record.dayCounts.add(count);
				dayCount++;
			}catch( Exception ignored ){

			}
		}
		
		int scorePercent = getScorePercent(timeDiffDay);
		record.rawScore = rawScore ;
		record.score = rawScore * scorePercent / 100;
		 
		return record;
	}

	/**
	 * 
	 * @param dayDist : days between current time and last time
	 * @return a value to calculate current score
	 */
	private static int getScorePercent( int dayDist ){
		// Negative distances and anything past seven days give 0, so such records score nothing;
		// for example, three days gives 30.
		switch( dayDist ){
		case 0:
			return 100;							
		case 1:
			return 80 ;
		case 2 :
			return 50;
		case 3:
			return 30;
		case 4:
			return 20 ;
		case 5:
		case 6:
			return 10;
		case 7:
			return 5;								
		default :
			return 0; 								 
		}
		
	}
	

	
	/**
	 * Used after disk, corruption or open errors. After the handle and table date are dropped,
	 * ensureDbReady reopens the file and recreates today's tables at once.
	 */
	private static void closeDb(){
		try {
			db.close(); 
		} catch ( Exception ex ) {
					 
		}
		db = null;
		currentTableDate = null;
		ensureDbReady();
	}
	
	/**
	 * Maps each type to a HashMap from key to UsageRecord; it is also the lock for all in-memory
	 * record access.
	 */
	private static SparseArray usageMap = new SparseArray();

	/**
	 * Skips null, home-screen and input-method packages and one plugin alias. Otherwise it counts
	 * the use twice: updateUsage counts it under the package name alone, and the code below counts
	 * it under "package,alias". Every call, even one that throws, queues a save for saveIntervalMs
	 * later.
	 */
	public static void recordUsage(String packageName, String packageAlias, int type ){
		 

		if (packageName == null || AndroidUtils.isHomeApp(packageName+","+packageAlias) || AndroidUtils.isInputMethodPackage(packageName) || (packageName.startsWith("fvpluginpkgname_") && "luckyset".equals(packageAlias))){
			return;
		}
		
		String key = packageName+","+packageAlias;
		long curTime ;
		
		try {

			curTime = System.currentTimeMillis();

		    synchronized (usageMap){

                HashMap<String,UsageRecord> usageRecords = (HashMap<String,UsageRecord>) usageMap.get(type);
                if( usageRecords == null ){
                    usageRecords = new HashMap<String,UsageRecord>();
                    usageMap.put(type, usageRecords);
                }

                updateUsage(packageName,curTime,type);

                UsageRecord r = usageRecords.get(key);
                if( r == null ) {
                    r = new UsageRecord();
                    r.saved = false;
                    r.type = type;
                    usageRecords.put(key, r);
                }
                r.dirty = true;

                try {
                    synchronized (r) {
                        r.startTime = curTime;

                        if (curTime - r.lastTime >= 1000 * 60) {

                            shiftDayWindow(r, curTime);

                        } else { //don't fill
                            // A use less than a minute after the last counted one only refreshes
                            // startTime. The finally still notifies and the outer finally still
                            // queues a save, but recalcScores is skipped.
                            return;
                        }
                    }
                }finally {
                    // Sends the current start time and score whether or not a count was added.
                    service.actionHandler.sendWithParams(key,r.startTime,r.score,type);
                }

                recalcScores(type, curTime);

            }
		
 		}catch (Exception e ){
		}finally {
            // Marks that saveAppStats has work, then replaces any queued save so it fires two
            // minutes after the latest use.
            saveScheduled = true;
            FooApp.workHandler.removeCallbacks(saveRunnable);
            FooApp.workHandler.postDelayed(saveRunnable,saveIntervalMs);
        }
			 
	}

    private static long lastSaveTime = 0;

    /**
     * Runs only when the new database file is absent and the older usage file exists; File.delete
     * removes the old directories only if they are empty.
     */
    private static void migrateOldUsage() {
        File file = new File(dbDir+"/"+dbFileName);
        File oldFile = new File(usageDir+"/"+usageFileName);
        if( !file.exists() && oldFile.exists() ) {
            oldFile.renameTo(file);
            new File(usageDir).delete();
            new File(PathUtils2.getAppDir()+"/appStatInfo").delete();
        }
    }

    /**
     * Set by recordUsage and cleared after a full writing pass; saveAppStats does nothing while it
     * is false.
     */
    private static boolean saveScheduled = false;

	/**
	 * Writes every record that is dirty or has never been saved. It first tries an update matching
	 * both app key and type; when that matches no row, or the record was never saved, it inserts a
	 * row and marks the record saved. An exception before the flags are reset leaves saveScheduled
	 * true, so the next call retries.
	 */
	public static void saveAppStats(){
        try {
            long curTime = System.currentTimeMillis();

            if (!saveScheduled)
                return;

            long saveTime = System.currentTimeMillis();
            // Also gates the runnable posted by recordUsage; for example, a use within two minutes
            // of loadAppStats fires its save two minutes later, past the gap.
            if (saveTime - lastSaveTime < saveIntervalMs)
                return;


            if (!openDb()) {
                return;
            }

            synchronized (usageMap) {

                for( int i=0; i< usageMap.size(); i++ ){
                    int type = usageMap.keyAt(i);
                    HashMap<String,UsageRecord> usageRecords = (HashMap<String, UsageRecord>) usageMap.valueAt(i);
                    for (Iterator<Map.Entry<String, UsageRecord>> it = usageRecords.entrySet().iterator(); it.hasNext(); ) {

                        Map.Entry<String, UsageRecord> entry = it.next();
                        UsageRecord rc = entry.getValue();
                        if (!rc.dirty && rc.saved) {
                            continue;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put(time1Column, rc.startTime );
                        cv.put(time2Column, rc.lastTime );
                        cv.put(typeColumn, type );

                        StringBuilder stringBuffer = new StringBuilder();
                        // Joins counts with single spaces, most recent first, the format
                        // createRecord parses back.
                        for (int day = 0; day < rc.dayCounts.size(); day++) {
                            if (day != 0) {
                                stringBuffer.append(" ");
                            }
                            stringBuffer.append(rc.dayCounts.get(day));
                        }
                        cv.put(timesColumn, stringBuffer.toString());

                        if (rc.saved && db.update(appInfoTable,cv,appColumn+"=? AND "+typeColumn+"="+type,new String[]{entry.getKey()}) > 0) {
                            rc.dirty = false;
                        } else {
                            cv.put(appColumn, entry.getKey());
                            db.insert(appInfoTable, null, cv);
                            rc.saved = true;
                        }



                    }
                }

            }
            lastSaveTime = saveTime;
            saveScheduled = false;

            // Drops rows whose startTime is more than seven days before this save; the matching
            // in-memory records stay in usageMap.
            db.delete(appInfoTable,time1Column + "<" + (lastSaveTime - 7 * 24 * 60 * 60 * 1000L), null);


            LogUtil.logDebug("FooStatistics","saveAppStatInfo " + (System.currentTimeMillis()-curTime));
        }catch (Exception e){}


	}
	 
	/**
	 * Returns startTime, the time of the most recent recordUsage call, not lastTime; 0 for an
	 * unknown key.
	 */
	public static long getLastTime( String packageName, int type ){
		long time = 0;
		synchronized (usageMap){
			HashMap<String,UsageRecord> usageRecords = (HashMap<String,UsageRecord>) usageMap.get(type);
			if( usageRecords == null ){
				usageRecords = new HashMap<String,UsageRecord>();
				usageMap.put(type, usageRecords);
			}
			UsageRecord record = usageRecords.get(packageName);
			if( record == null )
				return 0;
	
			time = record.startTime;
		}
		return time;
	}
	
	/**
	 * Shared by all types, so a pass for one type also delays passes for every other type for 30
	 * minutes.
	 */
	private static long lastCheckTime = 0;
	
	/**
	 * For records not used in the last 24 hours, recomputes score from rawScore and the decay
	 * table, and notifies only keys whose score changed. Example: rawScore 20 three days after
	 * last use gives 30%, so score 6.
	 */
	private static void recalcScores(int type, long curTime){
		if( curTime - lastCheckTime < 1000 * 60 * 30) //30分钟检测一次
			return;

		lastCheckTime = curTime;
		
		synchronized (usageMap){
            HashMap<String,UsageRecord> usageRecords = (HashMap<String,UsageRecord>) usageMap.get(type);
            if( usageRecords == null ){
                usageRecords = new HashMap<String,UsageRecord>();
                usageMap.put(type, usageRecords);
            }
			Iterator<Map.Entry<String, UsageRecord>> it = usageRecords.entrySet().iterator(); 

            while(it.hasNext()){ 
            	Map.Entry<String, UsageRecord > entry = it.next(); 
            	UsageRecord r = entry.getValue();

            	if( curTime - r.lastTime < 1000 * 60 * 60 * 24 ) // less than one day
            		continue;

            	int timeDiffDay = DateUtils.dayDistance(r.lastTime, curTime);
            	int percent = getScorePercent(timeDiffDay);
            	int newScore = r.rawScore * percent / 100;
            	if( newScore != r.score ){
            		r.score = newScore;
                    service.actionHandler.sendWithParams(entry.getKey(),r.startTime,r.score,type);
            	}
            }
		}
	}
	
	/**
	 * appInfo columns: app is the record key, time1 holds startTime, time2 holds lastTime, times
	 * holds the day-count string and type holds the record type.
	 */
	private static String appInfoTable = "appInfo";
	private static String time1Column = "time1";
	private static String time2Column = "time2";
	private static String timesColumn = "times";
	private static String appColumn = "app";
	private static String typeColumn = "type";

	/**
	 * Counts a use under the bare package name, with the same one-minute rule as recordUsage.
	 * recordUsage already holds the usageMap lock, which Java locks allow to be taken again here.
	 * The finally notifies even when no count was added.
	 */
	private static void updateUsage(String packageName, long curTime, int nType){

		UsageRecord r = null;
		try {
			synchronized (usageMap) {
                HashMap<String, UsageRecord> usageRecords = (HashMap<String, UsageRecord>) usageMap.get(nType);
                if (usageRecords == null) {
                    usageRecords = new HashMap<String, UsageRecord>();
                    usageMap.put(nType, usageRecords);
                }
                r = usageRecords.get(packageName);
                if (r == null) {
                    r = new UsageRecord();
					r.type = nType;
					r.saved = false;
                    usageRecords.put(packageName, r);
                }
				r.dirty = true;

                synchronized (r) {

                    r.startTime = curTime;

                    if (curTime - r.lastTime >= 1000 * 60) {
                        shiftDayWindow(r, curTime);
                    } else { //don't fill
                        return;
                    }
                }
			}
		}finally {
            service.actionHandler.sendWithParams(packageName, r.startTime, r.score, nType);
        }

	}

    /**
     * Adds one use to the record. On the same day as lastTime, with a non-empty list, it
     * increments the head. Otherwise it pushes a zero for each skipped day, then a 1, trims to
     * seven entries, and subtracts the trimmed counts from rawScore. Example: [2,5] three days
     * later becomes [1,0,0,2,5] with rawScore 8. A new record has lastTime 0, so many zeros are
     * pushed and trimmed back to seven.
     */
    private static void shiftDayWindow(UsageRecord r, long curTime) {
        int timeDiffDay;
        timeDiffDay = DateUtils.dayDistance(r.lastTime, curTime);
        int overdue =0;

        if( r.dayCounts.size() > 0 && timeDiffDay == 0 ){
            Integer todayCount = (Integer) r.dayCounts.get(0);
            r.dayCounts.set(0, todayCount + 1);
        }else{
            for( int i=timeDiffDay ; i>1 ; i--){ //填补中间没有发生的天数
                r.dayCounts.add(0,0);
            }
            r.dayCounts.add(0,1);

            while( r.dayCounts.size() > 7){
                Object last = r.dayCounts.removeLast();
                overdue += (Integer)last;
            }
        }
        r.lastTime = curTime;
        // The record was just used, so score takes the undecayed rawScore.
        r.score = r.rawScore = r.rawScore+1-overdue;
    }

    public static void doNothing(){

	}

    /**
     * Fills the user section shared by sendReport, reportUserInfo and sendAliveReport; each
     * missing preference is sent as 0.
     */
    public static void putUserInfo(BinaryBundle bundle) {
        bundle.putInt("perm", PermissionUtils.getPermissionState());
        bundle.putInt("sdk",AndroidVersion.getSdkInt());
        bundle.putString("model", AndroidUtils.getManufacturerModel());
        bundle.putInt("guide_played", AppSettings2.getInstance().getIntPref("guide_anim_played_flag",0));
        bundle.putInt("guide2", AppSettings2.getInstance().getIntPref("guide2_flag",0));
        bundle.putInt("iconClick", AppSettings2.getInstance().getIntPref("main_start_count",0));
        bundle.putInt("pms_flag", AppSettings2.getInstance().getIntPref("guide_pms_flag",0));
        bundle.putObject("settings", AndroidUtils.buildDeviceSettings());

        int nStatus = computeAccessibilityStatus();
        bundle.putInt("acc_status", nStatus);
    }

    /**
     * Builds a two-bit value: bit 1 for the lock permission, bit 0 for the stored
     * accessibility_granted flag; permission alone gives 2, both give 3.
     */
    private static int computeAccessibilityStatus() {
        int nStatus = 0;

        int v = 0;
        if( AccessServiceManager.hasLockPermission(FooApp.context) )
            v = 1;
        nStatus |= (v << 1);

        v = 0;
        if( AppSettings2.getInstance().getBoolean("accessibility_granted",false) )
            v = 1;
        nStatus |= v;
        LogUtil.logDebug("FooStatistics","getAccessibilityStatus " + nStatus);
        return nStatus;
    }

    /**
     * When no blob is passed and sendFlag is 0, the dated tables are serialized. Honor data goes
     * along only with counter data: an upload string once scores are synced, otherwise a download
     * is started. Returns true only when the post reports status 0.
     */
    private static boolean sendReport(String tableDate, byte[] blob, int sendFlag){
		String addr = StoragePaths.checkUrl;

        if( blob == null && sendFlag == 0 ) {
            blob = buildEventBlob(tableDate);
        }

        BinaryBundle bundle = new BinaryBundle();
        AndroidUtils.fillDeviceInfo(bundle);
        bundle.putString("t", tableDate);

        if( blob != null && blob.length > 0 ) {
            LogUtil.logDebug("EEE","report data length:" + blob.length);
            bundle.putByteArray("data", blob);
            try {
                if( AppSettings2.getInstance().getBoolean("honor_score_synced", false) ) {
                    String honors = HonorManager.getInstance().buildUploadData();
                    if( honors != null )
                        bundle.putString("honors", honors);
                }else{
                    HonorManager.getInstance().downloadHonors();
                }
            }catch (Exception e){

            }

        }else{
            LogUtil.logDebug("EEE","report data length:0");
        }

        BinaryBundle tmpB = new BinaryBundle();
        putUserInfo(tmpB);

        bundle.putObject("userInfo", tmpB);

        bundle.putInt("sendFlag",sendFlag);
        bundle.putString("action","report");
        int nStatus = HttpUtils.postForStatus(addr, bundle.toBytes());
        return nStatus == 0;
     }

    static void flushPendingReports(){
        reportPendingUsage();
    }

    /**
     * At most once an hour, sends each stored day except today. Each day's tables are dropped only
     * after the server accepts it; failed days stay for the next pass. lastReportTime is not
     * updated when there are no tables or a step throws. SQLite disk, corruption and open errors
     * reset the handle through closeDb.
     */
    private static void reportPendingUsage(){
		try {
            int hour=3600;

            long curTime = System.currentTimeMillis();
			if( curTime - lastReportTime < hour * 1000 )
				return;

			if( !openDb() )
				return;


            ArrayList tables = listEventTables();
            if( tables == null || tables.size() == 0 )
                return;

			String currentDate = currentDateSuffix();

			for(int i=0; i< tables.size(); i++){
				// Today's tables still receive counts, so only finished days are sent.
				if( currentDate.equals(tables.get(i) ) )
					continue;

				boolean bSuccess = sendReport((String)tables.get(i), null, 0);
				
				if( bSuccess ) {
					dropTables((String)tables.get(i));
				}
			}

			lastReportTime = curTime;

		}catch (SQLiteDiskIOException ex){
			closeDb();
		}catch (SQLiteDatabaseCorruptException ex){
			closeDb();
		}catch (SQLiteCantOpenDatabaseException ex){
			closeDb();
		} catch (Exception e) {
        }
	}

	/**
	 * Checks once after timerMS. When the status differs from the stored one, it stores the new
	 * value and sends the user info.
	 */
	public static void scheduleAccessibilityCheck(int timerMS){

		FooApp.workHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
                    int nStatus = getAccessibilityStatus();

                    int lastStatus = AppSettings2.getInstance().getIntPref("last_a_s_s", 0);
                    if( nStatus != lastStatus ){
                        AppSettings2.getInstance().setIntPref("last_a_s_s",nStatus);

                        reportUserInfo();
                        return;
                    }


				}catch (Exception e){
					e.printStackTrace();
				}
			}
		},timerMS);
	}

    /**
     * Sends device and user info on a BaseTask with no counter data; the task succeeds only on
     * status 0.
     */
    public static void reportUserInfo() {
        new BaseTask(null){
            @Override
            protected boolean task() {
                BinaryBundle bundle = new BinaryBundle();
                String addr = StoragePaths.checkUrl;

                AndroidUtils.fillDeviceInfo(bundle);
                BinaryBundle tmpB = new BinaryBundle();
                putUserInfo(tmpB);
                bundle.putObject("userInfo", tmpB);
                bundle.putString("action","report");
                byte[] data = bundle.toBytes();

                int nStatus = HttpUtils.postForStatus(addr, data);
                if( nStatus == 0 ) {
                    return true;
                }

                return false;
            }
        }.start();
    }

	/**
	 * If the work handler doesn't exist yet, retries every second from the main handler. On the
	 * work thread it reloads records when the map is empty, then saves, subject to saveAppStats'
	 * gates, and reports.
	 */
	public static void flushUsage(){

	    if( FooApp.workHandler == null ) {
            FooApp.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushUsage();
                }
            }, 1000);
            return;
        }

        FooApp.workHandler.post(new Runnable() {
            @Override
            public void run() {
                if( UsageStatManager.getUsageMap().size() == 0 ){
                    UsageStatManager.reloadUsage();
                }
                UsageStatManager.saveAppStats();
                UsageStatManager.flushPendingReports();
            }
        });

	}

	/**
	 * Returns at once when the cached date is today. Otherwise it clears the row caches, since
	 * they refer to the old day's tables, and creates today's two tables. On failure it deletes
	 * the database file, losing all stored usage and unsent days, and reopens it, for two tries at
	 * most. The first call compares against null and so always creates.
	 */
	private static boolean ensureEventTables(){
		String date =  currentDateSuffix();
		if( date.equalsIgnoreCase(currentTableDate) )
			return true;

		for(int i=1; i<=93; i++)
			eventTableReady[i] = false;
		webTableReady.clear();

		for (int i=0; i<2; i++) {
			try {
				String sql = "CREATE TABLE IF NOT EXISTS " + eventTablePrefix + date + " (" + eventColumn + " INTEGER PRIMARY KEY, " + countColumn + " INTEGER)";
				db.execSQL(sql);

				sql = "CREATE TABLE IF NOT EXISTS " + webTablePrefix + date + " (" + urlidColumn + " INTEGER PRIMARY KEY, " + countColumn + " INTEGER)";
				db.execSQL(sql);

				currentTableDate = date;
				return true;
			} catch (Exception e) {
				try {
					db.close();
				} catch (Exception ex2) {
				}
				new File(dbDir + "/" + dbFileName).delete();
				db = null;

				if (!openDb())
					return false;
			}
		}

		return false;
	}

	private static boolean ensureAppTable(){
		for (int i=0; i<2; i++) {
			try {

				String sql = "CREATE TABLE IF NOT EXISTS " + appInfoTable + " (" + appColumn + " TEXT, " + time1Column + " INTEGER," + time2Column + " INTEGER," + timesColumn + " TEXT," + typeColumn + " INTEGER)";
				db.execSQL(sql);

				return true;
			} catch (Exception e) {
				try {
					db.close();
				} catch (Exception ex2) {
				}
				new File(dbDir + "/" + dbFileName).delete();
				db = null;

				if (!openDb())
					return false;
			}
		}

		return false;
	}

	/**
	 * A new file reports version 0 and a current one reports 2; both return, and the finally
	 * stamps a new file with version 2. Version 1 gains the type column, and if that fails the
	 * version stays 1 so the next open tries again. Any other version is stamped 2 without change.
	 */
	private static void upgradeSchema(){

		boolean bflag = true;
		int oldVersion = db.getVersion();
		try {

			if (oldVersion == 0 || oldVersion == dbVersion) {
				return;
			} else {
				bflag = true;
				if (oldVersion == 1) {
					try {
						db.execSQL("ALTER TABLE " + appInfoTable + " ADD COLUMN " + typeColumn + " INTEGER");
					} catch (Exception e) {
						bflag = false;
					}
				}
			}
		} finally {
			if( oldVersion != dbVersion && bflag ){
				db.setVersion(dbVersion);
			}
		}
	}

	/**
	 * Returns true at once when a handle exists. Otherwise it creates the directory, moves an
	 * older file into place, opens the file and prepares appInfo. On any exception it deletes the
	 * file and tries once more, returning false after two failures.
	 */
	private static boolean openDb() {

		for (int i=0; i<2; i++) {
			try {
                if( db == null ){

                    File dir = new File(dbDir);
                    if( !dir.exists() )
                        dir.mkdirs();
                    migrateOldUsage();

					db = SQLiteDatabase.openOrCreateDatabase(dbDir + "/" + dbFileName, null);
					ensureAppTable();
					upgradeSchema();
				}
				return true;
			} catch (Exception e) {
                e.printStackTrace();
				new File(dbDir+"/" + dbFileName).delete();
				db = null;
			}
		}

		return false;
	}

	/**
	 * Counting needs both an open handle and today's tables; this also sets currentTableDate.
	 */
	private static boolean ensureDbReady(){
		if( !openDb() ){
			return false;
		}

		return ensureEventTables();
	}



    /**
     * Each drop is attempted on its own, so failing to drop one table doesn't keep the other.
     */
    private static void dropTables(String tableSuffix) {
		String eventSql = "DROP TABLE IF EXISTS " + eventTablePrefix + tableSuffix;

		try {
            db.execSQL(eventSql);
		} catch (Exception ex) {

		}

		String webSql = "DROP TABLE IF EXISTS " + webTablePrefix + tableSuffix;
		try {
			db.execSQL(webSql);
		} catch (Exception ex) {

		}
	}

    /**
     * Returns the date suffix of every event table; web tables are reached through the same
     * suffix.
     */
    private static ArrayList listEventTables() {

        ArrayList tables = new ArrayList();

        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        boolean bflag = cursor.moveToFirst();
        while( bflag ){
            String name = cursor.getString(0);
            if( name.startsWith(eventTablePrefix) )
                tables.add(name.substring(eventTablePrefix.length()));
            bflag = cursor.moveToNext();
        }
        cursor.close();

        return tables;
    }

	/**
	 * Uses the local calendar; Calendar months start at 0, hence the +1.
	 */
	private static String currentDateSuffix(){
		Calendar t = Calendar.getInstance();
		int year = t.get(Calendar.YEAR);
		int month = t.get(Calendar.MONTH) + 1;
		int day = t.get(Calendar.DAY_OF_MONTH);
		return String.format("%04d%02d%02d", year, month, day);
	}

    /**
     * Sends the alive report once until the new_user_data_sent preference is set. Status 0 marks
     * it sent and clears the flag. Status -1, from an exception, clears the flag without marking
     * it sent, so a later call retries. Any other status zeroes eventCounts and marks it sent but
     * leaves newUserSending true, so countEventInDb keeps tallying in memory.
     */
    private static void sendNewUserData() {

        if( newUserSending )
            return;

        if( AppSettings2.getInstance().getBoolean("new_user_data_sent",false) ){
            return;
        }

        newUserSending = true;
        new Thread(){
            public void run(){
                int nStatus = sendAliveReport();
                if( nStatus == 0 ) {
                    AppSettings2.getInstance().setBooleanPref("new_user_data_sent",true);
                    newUserSending = false;
                }else if( nStatus == -1 ){
                    newUserSending = false;
                }else{
                    synchronized (getEventCounts()) {
                        for (int i = 0; i <= 93; i++) {
                            getEventCounts()[i] = 0;
                        }
                    }
                    AppSettings2.getInstance().setBooleanPref("new_user_data_sent",true);
                }
            }
        }.start();
    }

    /**
     * Pushes the start time and score of every record of every type to the action handler.
     */
    public static void notifyAllUsage() {
        synchronized (usageMap){
            for(int i=0 ; i<usageMap.size() ; i++){
                int type = usageMap.keyAt(i);
                HashMap<String,UsageRecord> usageRecords = (HashMap<String, UsageRecord>) usageMap.valueAt(i);

                Iterator<Map.Entry<String, UsageRecord>> it = usageRecords.entrySet().iterator();

                while(it.hasNext()){
                    Map.Entry<String, UsageRecord > entry = it.next();
                    UsageRecord r = entry.getValue();

                    service.actionHandler.sendWithParams(entry.getKey(),r.startTime,r.score,type);
                }
            }
        }
    }

    /**
     * Ignores ids outside 1..93. The first count of an id today inserts a zero row. The insert may
     * fail if the row exists, since event is the primary key, so the code queries to confirm the
     * row before caching readiness. Each call then adds one; for example, the first call for id 5
     * leaves count 1.
     */
    private static void countEventInDb(int nEvent){
		if (nEvent < 1 || nEvent > 93){
			return;
		}

        if (newUserSending ){
            synchronized (eventCounts){
                eventCounts[nEvent] ++;
                usageDirty = true;
            }
        }

		Cursor cursor = null;
		try {
			if (!ensureDbReady())
				return;

			if (!eventTableReady[nEvent]) {
				try {
					String insertQuery = "INSERT INTO " + eventTablePrefix + currentTableDate + " VALUES(" + nEvent + ",0)";
					db.execSQL(insertQuery);
				} catch (Exception ignored){

				}
				cursor = db.query(eventTablePrefix + currentTableDate, new String[]{countColumn}, eventColumn + "=" + nEvent, null,null,  null, null);
				if (cursor == null || cursor.getCount() == 0)
					return;
				else
					cursor.close();
				cursor = null;
				eventTableReady[nEvent] = true;
			}

			String updateEventCountSql = "UPDATE " + eventTablePrefix + currentTableDate + " SET " + countColumn + "=" + countColumn + "+1" + " WHERE " + eventColumn + "=" + nEvent;
			db.execSQL(updateEventCountSql);
		} catch (SQLiteDiskIOException ex){
			closeDb();
		}catch (SQLiteDatabaseCorruptException ex){
			closeDb();
		}catch (SQLiteCantOpenDatabaseException ex){
			closeDb();
		} catch (Exception ex) {
		}finally {
			if( cursor != null )
				cursor.close();
		}
	}

	/**
	 * Returns the server status, or -1 if building or posting throws; notifyTaskEnd runs on every
	 * path.
	 */
	public static int sendAliveReport() {

        try {

            AndroidUtils.notifyTaskStart();

            String addr = StoragePaths.checkUrl;
            BinaryBundle bundle = new BinaryBundle();
            AndroidUtils.fillDeviceInfo(bundle);
            String channel = FooApp.channel;

            if( channel != null )
                bundle.putString("channel", channel);
            BinaryBundle tmpB = new BinaryBundle();
            putUserInfo(tmpB);
            bundle.putObject("userInfo", tmpB);

            BinaryBundle newUserInfo = new BinaryBundle();
            putNewUserInfo(newUserInfo);
            bundle.putObject("newUserInfo", newUserInfo);

            bundle.putString("action","alive");

            return HttpUtils.postForStatus(addr, bundle.toBytes());
        }catch (Exception e){
            return -1;
        } finally {

            AndroidUtils.notifyTaskEnd();
        }
    }

    private static void putNewUserInfo(BinaryBundle bundle) {
        // The stored long is cast to int before sending.
        bundle.putInt("guide_keep_time", (int) AppSettings2.getInstance().getLongPref("guide_keep_time", 0));
        bundle.putInt("guide_played", AppSettings2.getInstance().getIntPref("guide_anim_played_flag",0));
        bundle.putInt("guide2", AppSettings2.getInstance().getIntPref("guide2_flag",0));
        bundle.putInt("pms_flag", AppSettings2.getInstance().getIntPref("guide_pms_flag",0));
    }

	/**
	 * Same row-then-increment steps as countEventInDb, with any int url id and readiness kept in a
	 * SparseBooleanArray.
	 */
	private static void countWebInDb(int urlId){
		Cursor cursor = null;
		try {
			if (!ensureDbReady())
				return;

			if (!webTableReady.get(urlId)) {
				try {
					String insertQuery = "INSERT INTO " + webTablePrefix + currentTableDate + " VALUES(" + urlId + ",0)";
					db.execSQL(insertQuery);
				} catch (Exception ex){

				}
				cursor = db.query(webTablePrefix + currentTableDate, new String[]{countColumn}, urlidColumn + "=" + urlId, null, null, null,null);
				if (cursor == null || cursor.getCount() == 0)
					return;
				else
					cursor.close();
				cursor = null;
				webTableReady.put(urlId, true);
			}

			String updateWebCountSql = "UPDATE " + webTablePrefix + currentTableDate + " SET " + countColumn + "=" + countColumn + "+1" + " WHERE " + urlidColumn + "=" + urlId;
			db.execSQL(updateWebCountSql);
		} catch (SQLiteDiskIOException ex){
			closeDb();
		}catch (SQLiteDatabaseCorruptException ex){
			closeDb();
		}catch (SQLiteCantOpenDatabaseException ex){
			closeDb();
		} catch (Exception ex) {
		}finally {
			if( cursor != null )
				cursor.close();
		}
	}

    static SparseArray getUsageMap() {
        return usageMap;
    }

    static int[] getEventCounts() {
        return eventCounts;
    }

    /**
     * Sets the flag that makes countEventInDb also tally eventCounts in memory.
     */
    static void setNewUserSending(boolean newUserSending) {
        UsageStatManager.newUserSending = newUserSending;
    }

    static int getAccessibilityStatus() {
        return computeAccessibilityStatus();
    }
}
