/*
 * Shows the account's past sessions in a list. onCreate builds an API client from stored
 * credentials and calls loadSessions once. The callback parses the "result" array into SessionItem
 * objects in the shared sessions list, which SessionAdapter renders with a trimmed date and an
 * hours/minutes duration. loadSessions shows the spinner and hides the other two views. Each
 * outcome then hides the spinner and reveals either the list or the message text.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.limelight.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionHistoryActivity extends Activity {

    private ProgressBar loading;
    private TextView emptyState;
    private ListView sessionsList;
    
    private CloudPlayApi api;
    /**
     * Backing list read directly by SessionAdapter; after changing it, notifyDataSetChanged must
     * be called or the list view keeps stale rows.
     */
    private List<SessionItem> sessions = new ArrayList<>();
    private SessionAdapter adapter;

    /**
     * duration holds seconds, as the adapter divides it by 3600 and 60; date is kept as the raw
     * server string.
     */
    private static class SessionItem {
        String date;
        int duration;
        String game;
        String pcIp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_history);

        loading = findViewById(R.id.loading);
        emptyState = findViewById(R.id.empty_state);
        sessionsList = findViewById(R.id.sessions_list);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        adapter = new SessionAdapter();
        sessionsList.setAdapter(adapter);

        SharedPreferences prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        api = new CloudPlayApi();
        api.setCredentials(
            prefs.getString("username", ""),
            prefs.getString("password", "")
        );

        loadSessions();
    }

    private void loadSessions() {
        loading.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        sessionsList.setVisibility(View.GONE);

        api.getSessions(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loading.setVisibility(View.GONE);
                
                try {
                    // optJSONArray yields null when the key is missing or is not an array, so a
                    // malformed response falls into the same empty-state path as an empty list.
                    JSONArray result = response.optJSONArray("result");
                    
                    if (result == null || result.length() == 0) {
                        emptyState.setVisibility(View.VISIBLE);
                        return;
                    }
                    
                    // Clearing before refilling keeps rows from being duplicated if sessions are
                    // loaded again.
                    sessions.clear();
                    for (int i = 0; i < result.length(); i++) {
                        // getJSONObject throws if an element is not an object; the catch below
                        // then shows the error text and the list stays hidden, even though earlier
                        // items were already added.
                        JSONObject s = result.getJSONObject(i);
                        SessionItem item = new SessionItem();
                        item.date = s.optString("date", "");
                        item.duration = s.optInt("duration", 0);
                        // Each field has its own fallback: a missing game shows "CloudPlay
                        // Session", and a missing duration becomes 0 and renders as "0 мин".
                        item.game = s.optString("game", "CloudPlay Session");
                        item.pcIp = s.optString("pc_ip", "");
                        sessions.add(item);
                    }
                    
                    adapter.notifyDataSetChanged();
                    sessionsList.setVisibility(View.VISIBLE);
                    
                } catch (Exception e) {
                    emptyState.setText("Ошибка загрузки");
                    emptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                loading.setVisibility(View.GONE);
                emptyState.setText("Ошибка: " + error);
                emptyState.setVisibility(View.VISIBLE);
            }
        });
    }

    private class SessionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public SessionItem getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since items carry no identifier of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and every text view is overwritten below, so no
            // stale values remain.
            if (convertView == null) {
                convertView = LayoutInflater.from(SessionHistoryActivity.this)
                        .inflate(R.layout.item_session, parent, false);
            }

            SessionItem item = getItem(position);

            TextView date = convertView.findViewById(R.id.session_date);
            TextView game = convertView.findViewById(R.id.session_game);
            TextView duration = convertView.findViewById(R.id.session_duration);

            // Форматируем дату
            String dateStr = item.date;
            // Only the first 16 characters are kept; a 19-character timestamp loses its last 3,
            // and shorter strings are shown unchanged.
            if (dateStr.length() > 16) {
                dateStr = dateStr.substring(0, 16);
            }
            date.setText(dateStr);
            
            game.setText(item.game);
            
            // Форматируем длительность
            int hours = item.duration / 3600;
            // Minutes come from the remainder after whole hours, so 3725 s gives 1 hour and (3725
            // % 3600) / 60 = 2 minutes, shown as "1ч 2м".
            int mins = (item.duration % 3600) / 60;
            String durationStr;
            // Below one hour only minutes are shown, and leftover seconds are dropped: 125 s shows
            // "2 мин" and 59 s shows "0 мин".
            if (hours > 0) {
                durationStr = hours + "ч " + mins + "м";
            } else {
                durationStr = mins + " мин";
            }
            duration.setText(durationStr);

            return convertView;
        }
    }
}
