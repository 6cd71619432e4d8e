/*
 * Keeps a fixed catalogue of achievements and records which ones are unlocked in a private
 * SharedPreferences file. Each unlock is stored as a boolean under the achievement id, and its
 * time in milliseconds under the id plus "_time". Callers report events through checkAndUnlock or
 * checkPlayTime. An id is unlocked only if it is in the catalogue and not yet stored as unlocked,
 * and a new unlock notifies the registered listener. getAllAchievements rebuilds the catalogue on
 * every call and fills each entry's flag and time from storage, so getProgress and getTotalPoints
 * reflect what is saved at that moment.
 */
package com.limelight.cloudplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * AchievementManager - Система достижений CloudPlay
 */
public class AchievementManager {

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Holds at most one listener: setListener replaces any earlier one, and null turns
     * notifications off.
     */
    private OnAchievementUnlockedListener listener;

    // Интерфейс для уведомлений
    public interface OnAchievementUnlockedListener {
        /**
         * Called synchronously from unlock on the caller's thread, after the flag has been queued
         * for saving.
         */
        void onUnlocked(Achievement achievement);
    }

    // Класс достижения
    public static class Achievement {
        public String id;
        public String title;
        public String description;
        public int points;
        public boolean unlocked;
        /**
         * Milliseconds since the epoch. It stays 0 for locked entries and for unlocked ones with
         * no stored time.
         */
        public long unlockedTime;

        public Achievement(String id, String title, String description, int points) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.points = points;
            this.unlocked = false;
        }
    }

    public AchievementManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("CloudPlayAchievements", Context.MODE_PRIVATE);
    }

    public void setListener(OnAchievementUnlockedListener listener) {
        this.listener = listener;
    }

    /**
     * Проверка и разблокировка достижения
     */
    public void checkAndUnlock(String achievementId) {
        // Returning early means a second call for the same id neither overwrites the first unlock
        // time nor notifies again, even after an app restart, since the flag persists.
        if (isUnlocked(achievementId)) {
            return; // Уже получено
        }

        // Находим достижение
        Achievement achievement = getAchievementById(achievementId);
        // Ids outside the catalogue are ignored, so nothing is stored for them.
        if (achievement == null) {
            return;
        }

        // Разблокируем
        unlock(achievement);
    }

    /**
     * apply writes to disk asynchronously, but SharedPreferences updates its in-memory view at
     * once, so isUnlocked returns true right after this call.
     */
    private void unlock(Achievement achievement) {
        // Сохраняем
        prefs.edit()
            .putBoolean(achievement.id, true)
            .putLong(achievement.id + "_time", System.currentTimeMillis())
            .apply();

        Log.d("Achievements", "Achievement unlocked: " + achievement.id);

        // Уведомляем listener
        if (listener != null) {
            // Passes the instance found by getAchievementById. Its fields were read before this
            // save, so unlocked is still false and unlockedTime is 0.
            listener.onUnlocked(achievement);
        }
    }

    /**
     * Проверка: получено ли достижение
     */
    public boolean isUnlocked(String achievementId) {
        // Ids that were never unlocked, including ones outside the catalogue, read as false.
        return prefs.getBoolean(achievementId, false);
    }

    /**
     * Проверка достижений по времени игры
     */
    public void checkPlayTime(double totalHours) {
        // Each threshold is tested on its own, so one call with a large total unlocks every lower
        // tier too. With totalHours 6.0, hour_played and 5_hours unlock but 10_hours does not, and
        // the listener fires twice.
        if (totalHours >= 1.0 && !isUnlocked("hour_played")) {
            checkAndUnlock("hour_played");
        }
        if (totalHours >= 5.0 && !isUnlocked("5_hours")) {
            checkAndUnlock("5_hours");
        }
        if (totalHours >= 10.0 && !isUnlocked("10_hours")) {
            checkAndUnlock("10_hours");
        }
        if (totalHours >= 24.0 && !isUnlocked("24_hours")) {
            checkAndUnlock("24_hours");
        }
    }

    /**
     * Список всех достижений
     */
    public List<Achievement> getAllAchievements() {
        // A new list and new Achievement objects are built on each call, so changes a caller makes
        // to the returned entries do not carry into later calls.
        List<Achievement> achievements = new ArrayList<>();

        // Первая игра
        achievements.add(new Achievement(
            "first_game",
            "🎮 Первая игра",
            "Запустите свою первую игру",
            10
        ));

        // Время онлайн
        achievements.add(new Achievement(
            "hour_played",
            "⏱️ Час в облаке",
            "Наиграйте 1 час",
            20
        ));

        achievements.add(new Achievement(
            "5_hours",
            "🕹️ Геймер",
            "Наиграйте 5 часов",
            50
        ));

        achievements.add(new Achievement(
            "10_hours",
            "🏆 Хардкор",
            "Наиграйте 10 часов",
            100
        ));

        achievements.add(new Achievement(
            "24_hours",
            "👑 Легенда",
            "Наиграйте 24 часа",
            250
        ));

        // Специальные достижения
        achievements.add(new Achievement(
            "night_gamer",
            "🌙 Ночной геймер",
            "Играйте после полуночи",
            30
        ));

        achievements.add(new Achievement(
            "early_bird",
            "🌅 Ранняя пташка",
            "Играйте рано утром",
            30
        ));

        achievements.add(new Achievement(
            "weekend_warrior",
            "⚔️ Воин выходных",
            "Играйте в выходные",
            25
        ));

        // Достижения по играм
        achievements.add(new Achievement(
            "5_games",
            "🎯 Исследователь",
            "Попробуйте 5 разных игр",
            40
        ));

        achievements.add(new Achievement(
            "10_sessions",
            "🔥 Постоянный",
            "Проведите 10 сессий",
            60
        ));

        // Пополнение баланса
        achievements.add(new Achievement(
            "first_topup",
            "💳 Первый депозит",
            "Пополните баланс",
            15
        ));

        achievements.add(new Achievement(
            "vip_tariff",
            "⭐ VIP",
            "Активируйте премиум тариф",
            100
        ));

        // Проверяем статусы
        for (Achievement achievement : achievements) {
            // Statuses are applied only after all twelve entries are added, so every catalogue
            // item reflects stored state.
            achievement.unlocked = isUnlocked(achievement.id);
            if (achievement.unlocked) {
                // The time is looked up only for unlocked entries, and a missing timestamp gives
                // 0.
                achievement.unlockedTime = prefs.getLong(achievement.id + "_time", 0);
            }
        }

        return achievements;
    }

    /**
     * Получение достижения по ID
     */
    public Achievement getAchievementById(String id) {
        // Linear search over a freshly built list. A null id matches nothing, since
        // a.id.equals(null) is false, so it returns null.
        List<Achievement> all = getAllAchievements();
        for (Achievement a : all) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Получение прогресса (получено/всего)
     */
    public int[] getProgress() {
        List<Achievement> all = getAllAchievements();
        int unlocked = 0;
        for (Achievement a : all) {
            if (a.unlocked) {
                unlocked++;
            }
        }
        // Index 0 is the unlocked count and index 1 the catalogue size, for example {3, 12} after
        // three unlocks.
        return new int[]{unlocked, all.size()};
    }

    /**
     * Получение общего количества очков
     */
    public int getTotalPoints() {
        List<Achievement> all = getAllAchievements();
        int points = 0;
        for (Achievement a : all) {
            if (a.unlocked) {
                // With first_game (10) and hour_played (20) unlocked, the total is 30.
                points += a.points;
            }
        }
        return points;
    }
}
