package telvoto.revival.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import telvoto.revival.plans.TrechRecord;

import java.util.ArrayList;

/**
 * Keeps the play queue and the index of the current entry in preferences, so the screens that
 * pick a track and MediaPlayService (also after a restart) agree on what is playing.
 */
public class MediaPlayHelper {

    private SharedPreferences prefs;

    public MediaPlayHelper(Context context) {
        prefs = context.getSharedPreferences("media_queue", Context.MODE_PRIVATE);
    }

    public void setQueue(ArrayList<TrechRecord> queue) {
        prefs.edit().putString("queue", new Gson().toJson(queue)).commit();
    }

    /**
     * Null when no queue was set.
     */
    public ArrayList<TrechRecord> loadQueue() {
        String json = prefs.getString("queue", null);
        return new Gson().fromJson(json, new TypeToken<ArrayList<TrechRecord>>() {}.getType());
    }

    public void saveIndex(int index) {
        prefs.edit().putInt("index", index).commit();
    }

    /**
     * -1 when no entry was selected.
     */
    public int getSavedIndex() {
        return prefs.getInt("index", -1);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
