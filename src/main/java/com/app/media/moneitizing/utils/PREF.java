/*
 * Keeps the library's state in one private SharedPreferences file named "moneitizing". It stores
 * timestamps for the once-a-day checks, the last advert as Gson JSON, the rotation index into that
 * advert's apps, install clicks, and a JSON counter of displays per app. Every write uses apply(),
 * so the value is readable at once and written to disk later. The day checks compare calendar year
 * and day of year in the default time zone, so they change at local midnight, not 24 hours after
 * the stored time.
 */
package com.app.media.moneitizing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.media.moneitizing.model.Advertisement;
import com.app.media.moneitizing.model.AppData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's stored state, in SharedPreferences.
 */
public class PREF
{
    private static final String ADVERT_CHECKED_TIME = "advert_checked_time";
    private static final String ADVERT_INFO = "advert_info";
    private static final String LAST_BANNER_CLICK_TIME = "last_banner_click_time";
    private static final String LAST_PROMOTION_INDEX = "last_promotion_index";
    private static final String SHOW_RATE_COUNTER = "show_rate_counter";
    private static final String SHOW_RATE_SENT_TIME = "show_rate_sent_time";

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("moneitizing", Context.MODE_PRIVATE);
    }

    /**
     * An absent key reads as 0, which falls in 1970 or on the last day of 1969 depending on the
     * zone; an unset time is therefore never today. Both fields must match, so the same date one
     * year earlier fails.
     */
    private static boolean isStoredTimeToday(Context context, String key)
    {
        Calendar stored = Calendar.getInstance();
        stored.setTimeInMillis(prefs(context).getLong(key, 0));
        Calendar now = Calendar.getInstance();
        return stored.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && stored.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public static void updateAdvertStatusCheckedTime(Context context, long time)
    {
        prefs(context).edit().putLong(ADVERT_CHECKED_TIME, time).apply();
    }

    public static boolean isAdvertStatusCheckedToday(Context context)
    {
        return isStoredTimeToday(context, ADVERT_CHECKED_TIME);
    }

    public static void setAdvertInfo(Context context, Advertisement advertisement)
    {
        prefs(context).edit().putString(ADVERT_INFO, new Gson().toJson(advertisement)).apply();
    }

    /** The stored advert, or null when none is stored. */
    public static Advertisement getAdvertInfo(Context context)
    {
        // Gson returns null for a null JSON string, and that is how "none stored" comes out.
        return new Gson().fromJson(prefs(context).getString(ADVERT_INFO, null),
                                   Advertisement.class);
    }

    public static void SetLastBannerClickTime(Context context, long time)
    {
        prefs(context).edit().putLong(LAST_BANNER_CLICK_TIME, time).apply();
    }

    /** True on the day of the last Google banner click: that day shows the promotion card. */
    public static boolean ShouldForceShowPromotionBanner(Context context)
    {
        return isStoredTimeToday(context, LAST_BANNER_CLICK_TIME);
    }

    /** The stored advert's next app in turn, or null when there is none. */
    public static AppData nextPromotionAdd(Context context)
    {
        Advertisement advertisement = getAdvertInfo(context);
        if (advertisement == null || advertisement.getApps() == null
                || advertisement.getApps().isEmpty())
        {
            return null;
        }
        List<AppData> apps = advertisement.getApps();
        // The stored index starts absent as -1, so the first call gives 0; with three apps, calls
        // give 0, 1, 2, 0. The modulo also keeps an index saved from a longer list inside a
        // shorter one: a stored 2 with two apps gives (2+1)%2 = 1.
        int index = (prefs(context).getInt(LAST_PROMOTION_INDEX, -1) + 1) % apps.size();
        // Each call advances and saves the index, so even a call made only to look uses up a turn.
        prefs(context).edit().putInt(LAST_PROMOTION_INDEX, index).apply();
        return apps.get(index);
    }

    /** Stores an install click under the promoted app's package name. */
    public static void SET_ADVERTISEMENT_DATA(Context context, String advertId,
                                              String packageName, String appId, int type)
    {
        // The key is the promoted package itself, so a later click on the same app overwrites the
        // earlier entry. For example, advert-1, app-notes and type 0 store "advert-1:app-notes:0".
        prefs(context).edit().putString(packageName, advertId + ":" + appId + ":" + type).apply();
    }

    /** Counts one more display of the app in the stored counter (JSON of app id to count). */
    public static void showRateCounter(Context context, String appId)
    {
        String json = getShowRateCounter(context);
        // Counting starts from an empty map before any display. The TypeToken makes Gson return
        // the values as Integer rather than its default Double.
        Map<String, Integer> counter = json == null ? new HashMap<>()
                : new Gson().fromJson(json, new TypeToken<Map<String, Integer>>() {}.getType());
        // merge adds 1 to an existing count or inserts 1. Calls for notes, chess, notes give
        // {"app-notes":2,"app-chess":1}.
        counter.merge(appId, 1, Integer::sum);
        prefs(context).edit().putString(SHOW_RATE_COUNTER, new Gson().toJson(counter)).apply();
    }

    /** The counter as JSON text, or null before any display. */
    public static String getShowRateCounter(Context context)
    {
        return prefs(context).getString(SHOW_RATE_COUNTER, null);
    }

    public static void updateShowRateSentTime(Context context, long time)
    {
        prefs(context).edit().putLong(SHOW_RATE_SENT_TIME, time).apply();
    }

    /** True while today's show-rate report is still due: the last one was not sent today. */
    public static boolean isShowRateSentToday(Context context)
    {
        // The day check is inverted: an unset time gives true, and storing any time from today
        // gives false until local midnight.
        return !isStoredTimeToday(context, SHOW_RATE_SENT_TIME);
    }
}
