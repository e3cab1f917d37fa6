/*
 * Drives the app through Robolectric from the login screen to the main screen. startStandIns
 * resets the backing data and the static MainActivity maps, which otherwise keep bookings and
 * turni from earlier tests in the same JVM. The order needed is the one mainScreen uses: reset,
 * launch LoginActivity, load the central data into the local database, log in, then open
 * MainActivity and wait for its tree. waitFor, openClass and startSync all idle the main looper so
 * that work posted by the app runs before the test checks views.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brinodex.moby.data.User;
import com.brinodex.moby.service.Database;
import com.brinodex.moby.util.TreeAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.SyncServer;

/** Drives the app as a user does, from its launcher activity, with the stand-ins running. */
final class App {
    /**
     * The credentials mainScreen logs in with, after loadCentralData has run.
     */
    static final String USER = "mario";
    static final String PASSWORD = "mensa1";

    /** Fresh stand-ins: the central database as its data file has it. */
    static void startStandIns() throws Exception {
        // The sync server is stopped before StandIns.start, and the two static maps are cleared
        // because MainActivity keeps them across activity instances.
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
        // The sync is called directly with a null first argument and a User whose only field set
        // is MLUser, so no sync dialog is involved.
        User terminal = new User();
        terminal.MLUser = "ML_TERM5";
        Database.syncronize(null, terminal);
    }

    /**
     * Returns null when no activity was started, which is how LoginTest detects a rejected login.
     */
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
        // setup runs create, start and resume, but the tree is not yet built when it returns, so
        // waitFor polls until elv is set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> activity.elv != null);
        return activity;
    }

    static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms for at most 20 seconds, idling the main looper each turn so work
        // posted from other threads runs; the final idle flushes whatever the last turn posted.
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

    /** Taps a class in the tree, as the user does: its institute, then its school, then the class. */
    static void openClass(MainActivity main, int institute, int school, String name) {
        // Each institute is a group of elv clicked by flat position; clicking it makes the nested
        // CustExpListview for each of its schools available in TreeAdapter.schoolViews under the
        // key (institute, school).
        main.elv.performItemClick(null, main.elv.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(institute)), institute);
        shadowOf(Looper.getMainLooper()).idle();
        TreeAdapter.CustExpListview classes = TreeAdapter.schoolViews.get(new Point(institute, school));
        if (!classes.isGroupExpanded(0)) classes.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the school's header row, so class rows start at 1 and the child id uses i -
        // 1; for example the class at child 2 is clicked with the id of child 1.
        for (int i = 1; i < classes.getChildCount(); i++) {
            View row = classes.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tree_row_txt)).getText().toString())) {
                classes.performItemClick(row, i, classes.getExpandableListAdapter().getChildId(0, i - 1));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no class " + name);
    }

    /** The sync prompt's Start; returns the progress dialog, after the sync ended. */
    static ProgressDialog startSync() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Takes the last shown dialog if it is a ProgressDialog, otherwise the one before it,
        // because another dialog may be shown after the progress dialog.
        ProgressDialog progress = (ProgressDialog) shown.get(shown.size() - 1 - (shown.get(shown.size() - 1) instanceof ProgressDialog ? 0 : 1));
        waitFor(() -> !progress.isShowing());
        return progress;
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Builds the activity that from last started, for example LoginActivity after a logout;
        // the intent must exist or building fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
