package com.brinodex.moby;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Base for screens that need an active session. The session expires after timeout_min minutes
 * without a resume or pause.
 */
public abstract class MobyBaseActivity extends Activity {
    private final long timeout_min = 480; // 8 ore

    @Override
    protected void onResume() {
        super.onResume();
        // 480 * 60 * 1000 = 28,800,000 ms, which is 8 hours. The long field keeps the product in
        // long arithmetic.
        long thresholdTime = timeout_min * 60 * 1000;
        SharedPreferences sp = getSharedPreferences("SessionPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long activeSince = sp.getLong("SESSION_ACTIVE", 0);
        // se la prova dell'ultima attività più il timeout è >= del tempo attuale allora siamo ancora in sessione
        if (activeSince != 0 && (activeSince + thresholdTime) >= System.currentTimeMillis()) {
            editor.putLong("SESSION_ACTIVE", System.currentTimeMillis());
            editor.commit();
        } else {
            // se non siamo ancora in sessione cancelliamo il tempo sessione, viene di nuovo creato se facciamo il login
            editor.clear();
            // clear() wipes every key in SessionPref, not just SESSION_ACTIVE.
            editor.commit();
            Intent login = new Intent(this, LoginActivity.class);
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(login);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        long thresholdTime = timeout_min * 60 * 1000;
        SharedPreferences sp = getSharedPreferences("SessionPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long activeSince = sp.getLong("SESSION_ACTIVE", 0);
        // se la prova dell'ultima attività più il timeout è >= del tempo attuale allora siamo ancora in sessione
        if (activeSince != 0 && (activeSince + thresholdTime) >= System.currentTimeMillis()) {
            editor.putLong("SESSION_ACTIVE", System.currentTimeMillis());
            editor.commit();
        } else {
            // se non siamo ancora in sessione cancelliamo il tempo sessione, viene di nuovo creato se facciamo il login
            editor.clear();
            // Pause never redirects. The next onResume finds no timestamp and opens login.
            editor.commit();
        }
    }


}
