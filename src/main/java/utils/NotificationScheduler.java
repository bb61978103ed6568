/*
 * Schedules a single local alarm that wakes AlarmReceiver, and keeps its settings in a small JSON
 * key-value file, notification.json, in the app's files directory. Every getter reads and parses
 * the whole file through loadMap. Every setter reads it, changes one key and rewrites it through
 * putValue, so no settings are held in memory between calls. registerNotification turns the stored
 * term day into an absolute time with computeAlarmTime and hands it to scheduleAlarm, while
 * cancelAlarm removes the alarm and clears the stored times.
 */
package utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.dradevik.mcpeaddons.AlarmReceiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NotificationScheduler {

    private static NotificationScheduler instance = null;

    /**
     * Missing keys fall back to defaultObj. Both paths go through TypeConverter.convert because
     * Gson reads JSON numbers back into a Map as Double, not as int or long.
     */
    private <T> T getValue(Context context, String key, Object defaultObj, Class<T> classOfT) {
        Map jsonMap = loadMap(context);

        if (!jsonMap.containsKey(key)) {
            return TypeConverter.convert(defaultObj, classOfT);
        }

        return TypeConverter.convert(jsonMap.get(key), classOfT);
    }

    private static String readFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators. This keeps the JSON intact, since line
                // breaks in it are only whitespace.
                stringBuilder.append(line);
            }

            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            DebugLog.logDebug(DebugLog.getTag(), "File not found: " + e.toString());
            // A null result makes loadMap treat the file as empty.
            return null;
        } catch (IOException e) {
            DebugLog.logDebug(DebugLog.getTag(), "Can not read file: " + e.toString());
            return null;
        }
    }

    public static NotificationScheduler getInstance() {
        synchronized (NotificationScheduler.class) {
            synchronized (NotificationScheduler.class) {
                // Lazily creates the single instance while holding the class lock, so concurrent
                // first calls share it.
                if (instance == null) {
                    instance = new NotificationScheduler();
                }
                return instance;
            }
        }
    }

    private void putValue(Context context, String key, Object value) {
        File filesDir = context.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        Map jsonMap = new HashMap();
        // Starts from the full stored map, so writing one key keeps every other key.
        jsonMap.putAll(loadMap(context));

        // Passing null deletes the key instead of storing a JSON null.
        if (value == null) {
            jsonMap.remove(key);
        } else {
            jsonMap.put(key, value);
        }
        File notificationFile = new File(filesDir, "notification.json");
        writeFile(notificationFile, new Gson().toJson(jsonMap));
    }

    private static void writeFile(File notificationFile, String jsonData) {
        // FileWriter truncates the file, so the new JSON replaces the old content entirely. Write
        // errors are only logged.
        try (BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(notificationFile))) {
            bufferWriter.write(jsonData);
        } catch (FileNotFoundException e) {
            DebugLog.logDebug(DebugLog.getTag(), "File not found: " + e.toString());

        } catch (IOException e) {
            DebugLog.logDebug(DebugLog.getTag(), "Can not write file: " + e.toString());
        }
    }

    private Map loadMap(Context context) {
        File filesDir = context.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        Map jsonMap = new HashMap();
        File notificationFile = new File(filesDir, "notification.json");
        // A missing file, an unreadable file and JSON that fails to parse all yield an empty map,
        // so getters return their defaults.
        if (!notificationFile.exists())
            return jsonMap;

        String readJsonData = readFile(notificationFile);
        if (readJsonData == null) {
            return jsonMap;
        }

        try {
            final Map map = new Gson().fromJson(readJsonData, Map.class);
            if (map != null)
                jsonMap.putAll(map);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonMap;
    }

    public long computeAlarmTime(Context context, int termDay, int iTimeSeconds) {
        // -999 is what getTermDay returns when no term day is stored, and a result of 0 then means
        // no alarm.
        if (termDay == -999) {
            return 0;
        }

        Calendar now = Calendar.getInstance();
        DebugLog.logDebug(DebugLog.getTag(), "DATE :: Now : " + now.getTime());
        // Only milliseconds are cleared, so the hour, minute and second of now are kept. For
        // example, now 10:15:30.500 with termDay 2 and iTimeSeconds 60 gives 10:16:30.000 two days
        // later.
        now.add(Calendar.DATE, termDay);
        now.set(Calendar.MILLISECOND, 0);
        DebugLog.logDebug(DebugLog.getTag(), "DATE :: Next : " + now.getTime());
        if (iTimeSeconds != 0) {
            now.add(Calendar.SECOND, iTimeSeconds);
            DebugLog.logDebug(DebugLog.getTag(), "DATE :: TIME : " + now.getTime());
        }
        return now.getTime().getTime();
    }

    public String getDefaultBody(Context context) {
        String body = getValue(context, "DEFAULT_BODY", null, String.class);
        DebugLog.logDebug(DebugLog.getTag(),"body "+ body);
        if (body == null)
            return null;
        return body;
    }

    public void setTermDay(Context context, int termDay) {
        // Zero and negative values are ignored and leave any stored term day unchanged.
        if (termDay > 0) {
            DebugLog.logDebug(DebugLog.getTag(),"check.. set "+ termDay);
            putValue(context, "TERM_DAY", termDay);
        }
    }

    public void scheduleAlarm(Context context, long lAlarmTime) {
            Intent intent;
            PendingIntent alarmIntent;
            intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
            // Request code 100 with the same AlarmReceiver intent identifies this alarm. Calling
            // cancel and then set therefore replaces any earlier alarm instead of adding a second
            // one.
            alarmIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(alarmIntent);
            // RTC_WAKEUP treats lAlarmTime as wall-clock milliseconds since the epoch, matching
            // computeAlarmTime, and may wake the device.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, lAlarmTime, alarmIntent);
            long lCurrentTime = System.currentTimeMillis();
            putValue(context, "CURRENT_MS", lCurrentTime);
            putValue(context, "ALARM_MS", lAlarmTime);
            DebugLog.logDebug(DebugLog.getTag(),"Alarm Test.. set.."+ lCurrentTime + " :: "+ lAlarmTime);
    }

    public void setDefaultTitle(Context context, String title) {
        putValue(context, "DEFAULT_TITLE", title);
    }

    public String getDefaultTitle(Context context) {
        String title = getValue(context, "DEFAULT_TITLE", null, String.class);
        DebugLog.logDebug(DebugLog.getTag(),"title "+ title);
        if (title == null)
            return null;
        return title;
    }

    public void registerNotification(Context context, int iTimeSeconds) {
        int termDay = getTermDay(context);
        DebugLog.logDebug(DebugLog.getTag(),"Local Notification Register requested.."+ (termDay != -999) +" :: "+ termDay);
        // Without a stored term day nothing is scheduled, and any existing alarm is left alone.
        if (termDay != -999) {
            long lAlarmTime = computeAlarmTime(context, termDay, iTimeSeconds);
            if (lAlarmTime != 0)
                scheduleAlarm(context, lAlarmTime);
        }
    }

    public void setDefaultBody(Context context, String body) {
        putValue(context, "DEFAULT_BODY", body);
    }

    public long getAlarmMs(Context context) {
        // Returns -1 when no alarm time is stored, for example after cancelAlarm.
        long value = getValue(context, "ALARM_MS", -1, long.class);
        DebugLog.logDebug(DebugLog.getTag(),"alarm ms "+ value);
        return value;
    }

    public long getCurrentMs(Context context) {
        long value = getValue(context, "CURRENT_MS", -1, long.class);
        DebugLog.logDebug(DebugLog.getTag(),"registerd ms "+ value);
        return value;
    }

    public int getTermDay(Context context) {
        DebugLog.logDebug(DebugLog.getTag(),"check.. "+ getValue(context, "TERM_DAY", -999, int.class));
        return getValue(context, "TERM_DAY", -999, int.class);
    }

    public void cancelAlarm(Context context) {
        try {
            Intent intent;
            PendingIntent alarmIntent;
            intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("WAKE_FROM_ADDON_ALARM", true);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Built the same way as in scheduleAlarm, so the PendingIntent matches and cancel
            // removes that alarm.
            alarmIntent = PendingIntent.getBroadcast(context, 100, intent, 0);
            am.cancel(alarmIntent);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            putValue(context, "CURRENT_MS", null);
            putValue(context, "ALARM_MS", null);
            DebugLog.logDebug(DebugLog.getTag(),"Alarm Test.. reset..");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
