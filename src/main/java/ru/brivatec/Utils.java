/*
 * Static helpers shared across the app. They read and write the location-updates flag in default
 * shared preferences, format locations and titles, copy streams, hand out view ids and colour the
 * status bar. They also hash strings to MD5 hex and convert maps to JSON and back. Most of the
 * lookups return "" or a caller-given default instead of throwing when a key or map is absent, and
 * the list helpers work on lists of String-keyed maps built by getAArray.
 */
package ru.brivatec;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс служебного наполнения
 */

public class Utils {

    //Проверка запущена ли служба обновления координат
    static boolean requestingLocationUpdates(Context context) {
        // When the preference has never been written, the result is false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    //Установка значения состояния службы обновления координат
    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        // apply() writes to disk asynchronously; the in-memory value is updated immediately for
        // later reads.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    /**
     * Возвращает строковое напоминание для данного аргумента местоположения.
     */
    static String getLocationText(Location location) {
        // A null location gives the fixed text; otherwise the result looks like "(55.75, 37.61)".
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    static String getLocationTitle(Context context) {
        // The location_updated string is formatted with the current date and time in the default
        // locale's medium style.
        return context.getString(R.string.location_updated,
                DateFormat.getDateTimeInstance().format(new Date()));
    }

    /**
     * Copies in 1 KB chunks until end of stream. A read or write error reaches the caller, so a
     * partial copy is never taken for a whole one. Neither stream is closed here.
     */
    public static void CopyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use as a view id.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // compareAndSet retries the loop if another thread changed the counter first. For
            // example, when result is 0x00FFFFFF, newValue becomes 1 and 0x00FFFFFF is returned.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static int genViewId() {
        // Delegates to the platform's own generator, which keeps its own counter separate from the
        // one above.
        return View.generateViewId();
    }

    public static void darkenStatusBar(Activity activity, int color, boolean flagColor) {
        Window window = activity.getWindow();
        // Drawing the system bar backgrounds has to be on, and translucency off, for
        // setStatusBarColor to show the colour.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }


    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so non-ASCII input hashes as that
            // encoding's bytes.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF makes the byte unsigned, and the padding keeps two digits:
                // byte 0x0A gives "a", which becomes "0a". The 16 digest bytes make 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; the result is then "".
        return "";
    }

    public static String convertMapToJson(Map<String, Object> map){
        Gson gson = new Gson();
        // The raw HashMap type makes Gson serialise each value by its runtime class.
        Type type = new TypeToken<HashMap>(){}.getType();
        String result = gson.toJson(map, type);
        return result;
    }

    public static String getURLForResource(int resourceId) {
        return Uri.parse("android.resource://" + R.class.getPackage().getName() + "/" + resourceId).toString();
    }

    /**
     * Returns the field value from the first item whose keyF value as text equals keyV, or "" when
     * none matches. Each item visited must hold keyF.
     */
    public static String getAListItem(String keyF, String field, String keyV, ArrayList<Map<String, Object>> listData) {

        String res = "";
        for(Map item : listData) {
            if (item.get(keyF).toString().equals(keyV)) { res = item.get(field).toString(); break; }
        }
        return res;
    }

    public static String getSafe(JSONObject jobj, String st) throws JSONException {
        // An absent key gives "" instead of a JSONException.
        return jobj.has(st) ? jobj.getString(st) : "";
    }

    public static String getSafe2(JSONObject jobj, String st, String defvalue) throws JSONException {
        return jobj.has(st) ? jobj.getString(st) : defvalue;
    }

    public static JSONArray getSafeA(JSONObject jobj, String st) throws JSONException {
        JSONArray res = new JSONArray();
        // An absent key gives a new empty array, so callers can loop over the result without
        // checking.
        if (jobj.has(st)) res = jobj.getJSONArray(st);
        return res;
    }

    public static String getMSafe(Map<String, ?> aList, String key)  {
        String res  = "";
        // Both a null map and a missing key give "".
        if(aList!=null && aList.containsKey(key)) res = aList.get(key).toString();
        return res;
    }

    public static String getMSafe2(Map<String, ?> aList, String key, String defvalue)  {
        String res  = "";
        if(aList!=null && aList.containsKey(key)) res = aList.get(key).toString();
        else res = defvalue;
        return res;
    }

    /**
     * Appends one map to arrItems for each object in the array under st, with every value stored
     * as its toString text; {"id":5} becomes {"id":"5"}. Elements that are not objects are
     * skipped, a missing key adds nothing, and the result is always true.
     */
    public static Boolean getAArray(ArrayList<Map<String, Object>> arrItems, JSONObject jobj, String st) throws JSONException {
        JSONArray jarrs = getSafeA(jobj, st);
        for (int i = 0; i < (jarrs.length()); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jarrs.get(i);
                Map<String, Object> mapObject = new HashMap<String, Object>();
                for (Iterator iter = jsonObject.keys(); iter.hasNext(); ) {

                    String key = (String) iter.next();
                    try {
                        mapObject.put(key, jsonObject.get(key).toString());
                    } catch (Exception ex) {

                    }

                }

                arrItems.add(mapObject);

            } catch (Exception ex) {
            }

        }
        return true;
    }

    public static Boolean cutKeyArray(ArrayList<Map<String, Object>> arrItems, ArrayList<Map<String, Object>> newarrItems, String keyF, String value) throws JSONException {
        for(Map item : arrItems) {
            // Adds the matching maps themselves, not copies, so newarrItems shares its items with
            // arrItems. Each item must hold keyF, and the result is always true.
            if(item.get(keyF).toString().equals(value)) newarrItems.add(item);
        }
        return true;
    }

}
