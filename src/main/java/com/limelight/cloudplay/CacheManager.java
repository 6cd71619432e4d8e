package com.limelight.cloudplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;

/**
 * CacheManager - кеш в SharedPreferences со временем жизни для каждого ключа
 */
public class CacheManager {

    /**
     * Each key uses two entries: the data under the key itself, and the store time under key +
     * "_timestamp".
     */
    private final SharedPreferences prefs;
    
    public CacheManager(Context context) {
        this.prefs = context.getSharedPreferences("CloudPlayCache", Context.MODE_PRIVATE);
    }
    
    /**
     * Сохранение данных в кеш
     */
    public void put(String key, String jsonData) {
        // Сохраняем данные и timestamp
        long timestamp = System.currentTimeMillis();
        // Rewriting a key resets its age. apply() writes asynchronously, but reads see the new
        // values at once.
        prefs.edit()
            .putString(key, jsonData)
            .putLong(key + "_timestamp", timestamp)
            .apply();
        
        Log.d("CacheManager", "Cached: " + key);
    }
    
    /**
     * Сохранение JSONArray в кеш
     */
    public void put(String key, JSONArray jsonArray) {
        put(key, jsonArray.toString());
    }
    
    /**
     * Получение данных из кеша
     * @param ignoreExpiry если true - вернет даже просроченный кеш
     */
    public String get(String key, boolean ignoreExpiry) {
        String data = prefs.getString(key, null);
        if (data == null) {
            return null;
        }
        
        // Expired data is not deleted, so a later call with ignoreExpiry true can still return it.
        if (ignoreExpiry || !isExpired(key)) {
            Log.d("CacheManager", "Cache hit: " + key);
            return data;
        }
        
        Log.d("CacheManager", "Cache expired: " + key);
        return null;
    }
    
    /**
     * Получение JSONArray из кеша
     * @param ignoreExpiry если true - вернет даже просроченный кеш
     */
    public JSONArray getArray(String key, boolean ignoreExpiry) {
        String data = get(key, ignoreExpiry);
        if (data == null) {
            return null;
        }
        try {
            // Unparsable data returns null, the same as a missing or expired entry.
            return new JSONArray(data);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Проверка актуальности кеша
     */
    public boolean isExpired(String key) {
        long timestamp = prefs.getLong(key + "_timestamp", 0);
        // 0 means no timestamp was ever stored for this key.
        if (timestamp == 0) {
            return true; // Нет данных = просрочено
        }
        
        long expiryTime = getExpiryForKey(key);
        long age = System.currentTimeMillis() - timestamp;
        
        // The comparison is strict, so an entry exactly at its lifetime still counts as fresh. A
        // clock set backwards gives a negative age, which also counts as fresh.
        return age > expiryTime;
    }
    
    /**
     * Время истечения кеша для разных ключей
     */
    private long getExpiryForKey(String key) {
        // Lifetimes are in milliseconds and computed in int; the largest, 60 * 60 * 1000 =
        // 3,600,000, fits. Unknown keys get 10 minutes.
        switch (key) {
            case "cached_games":
                return 30 * 60 * 1000; // 30 минут
            case "cached_news":
                return 15 * 60 * 1000; // 15 минут
            case "cached_tariffs":
                return 60 * 60 * 1000; // 1 час
            case "cached_banners":
                return 60 * 60 * 1000; // 1 час
            case "cached_profile":
                return 5 * 60 * 1000; // 5 минут
            default:
                return 10 * 60 * 1000; // 10 минут по умолчанию
        }
    }
    
    /**
     * Удаление кеша по ключу
     */
    public void remove(String key) {
        // Removes both entries, so isExpired afterwards treats the key as never stored.
        prefs.edit()
            .remove(key)
            .remove(key + "_timestamp")
            .apply();
    }
}
