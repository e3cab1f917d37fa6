package com.brinodex.moby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brinodex.moby.data.User;
import com.brinodex.moby.service.Database;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.SyncServer;

/** Drives the app as a user does, from its launcher activity, with the stand-ins running. */
final class App {
    static final String USER = "mario";
    static final String PASSWORD = "mensa1";

    /** Fresh stand-ins: the central database as its data file has it. */
    static void startStandIns() throws Exception {
        SyncServer.stop();
        StandIns.start();
        MainActivity.classPresenzaMap.clear();
        MainActivity.classTurnoMap.clear();
    }

    static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** The central data in the local database, as the first sync brings it. */
    static void loadCentralData() throws Exception {
        User terminal = new User();
        terminal.MLUser = "ML_TERM5";
        Database.syncronize(null, terminal);
    }

    static Intent login(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username_input)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_loginButton).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    /** Launch, load the central data, log in and wait for the tree. */
    static MainActivity mainScreen() throws Exception {
        startStandIns();
        LoginActivity login = launch();
        loadCentralData();
        return open(login(login, USER, PASSWORD));
    }

    static MainActivity open(Intent main) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> activity.elv != null);
        return activity;
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
