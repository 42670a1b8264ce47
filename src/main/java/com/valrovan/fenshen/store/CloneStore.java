/*
 * Keeps a list of clone entries in memory and mirrors it as one JSON array string in private
 * shared preferences. The constructor loads the list once. Every public method is synchronized on
 * the store. Reads are served from the in-memory list, while add, update and remove change the
 * list and then rewrite the whole array.
 */
package com.valrovan.fenshen.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrovan.fenshen.model.CloneEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 分身登记：构造时 load，变更后 save */
public class CloneStore {
    private static final String PREFS = "valrovan_fenshen_clones";
    private static final String KEY_JSON = "clones_json";

    private final SharedPreferences prefs;
    private final List<CloneEntry> cache = new ArrayList<>();

    public CloneStore(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    /**
     * A missing key parses as an empty array. Elements that are not objects are skipped. If
     * parsing throws partway, the entries read before the failure stay in the list.
     */
    private void load() {
        cache.clear();
        String json = prefs.getString(KEY_JSON, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) cache.add(CloneEntry.fromJson(o));
            }
        } catch (Exception ignored) {}
    }

    /**
     * The write goes through apply(), so it is asynchronous, and any exception is dropped. The
     * in-memory list keeps the change even if nothing was written.
     */
    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (CloneEntry c : cache) arr.put(c.toJson());
            prefs.edit().putString(KEY_JSON, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    public synchronized List<CloneEntry> all() {
        // Callers can iterate this shallow copy without holding the lock, but the entry objects
        // are the same ones held in the list.
        return new ArrayList<>(cache);
    }

    public synchronized CloneEntry findById(String id) {
        // Returns the first entry whose id matches, or null when none does.
        for (CloneEntry c : cache) if (c.id.equals(id)) return c;
        return null;
    }

    public synchronized List<CloneEntry> findByPackage(String pkg) {
        List<CloneEntry> out = new ArrayList<>();
        for (CloneEntry c : cache) if (c.targetPackage.equals(pkg)) out.add(c);
        return out;
    }

    /** 返回一个未被用过的唯一 userId（B 模式分配用） */
    public synchronized int nextVirtualUserId() {
        // Only virtual-mode entries count, and gaps are never reused. With virtual ids 0 and 3
        // this returns 4; with no virtual entries it returns 0.
        int max = -1;
        for (CloneEntry c : cache) {
            if (CloneEntry.MODE_VIRTUAL.equals(c.mode) && c.virtualUserId > max) max = c.virtualUserId;
        }
        return max + 1;
    }

    public synchronized void add(CloneEntry c) { cache.add(c); save(); }
    public synchronized void update(CloneEntry c) {
        // Replaces only the first entry with the same id. If no entry matches, the list is
        // unchanged but is still saved.
        for (int i = 0; i < cache.size(); i++) if (cache.get(i).id.equals(c.id)) { cache.set(i, c); break; }
        save();
    }
    public synchronized void remove(String id) {
        // Removes at most one entry, and saves even when the id is not found.
        for (int i = 0; i < cache.size(); i++) if (cache.get(i).id.equals(id)) { cache.remove(i); break; }
        save();
    }
}
