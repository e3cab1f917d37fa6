/*
 * Checks the login screen: valid credentials start MainActivity, record a session timestamp and
 * write a release row, while missing or wrong input shows its message and animates the login
 * button. It also checks that exit clears the session and that a session older than eight hours
 * sends a resumed MainActivity back to login. setUp resets the data and loads the central data
 * before every test, so each one starts from the same database.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        App.startStandIns();
        login = App.launch();
        App.loadCentralData();
    }

    @Test
    public void localCredentialsOpenTheMainScreenAndRecordTheRelease() throws Exception {
        Intent main = App.login(login, App.USER, App.PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(App.USER, main.getStringExtra("user"));
        // SESSION_ACTIVE holds a millisecond timestamp; 0 means no session, so any positive value
        // shows the login was recorded.
        SharedPreferences session = login.getSharedPreferences("SessionPref", Context.MODE_PRIVATE);
        assertTrue(session.getLong("SESSION_ACTIVE", 0) > 0);
        // The successful login leaves a TCRM_RELEASE row with the app release, the type APP and
        // the user name.
        try (ResultSet rs = com.brinodex.moby.service.TestDb.query("select RELEASE, TIPO, UTENTE from TCRM_RELEASE")) {
            assertTrue(rs.next());
            assertEquals("2.5.5", rs.getString(1));
            assertEquals("APP", rs.getString(2));
            assertEquals(App.USER, rs.getString(3));
        }
        // The test connection must be the DBA user.
        try (ResultSet rs = com.brinodex.moby.service.TestDb.query("select CURRENT_USER")) {
            assertTrue(rs.next());
            assertEquals("DBA", rs.getString(1));
        }
    }

    @Test
    public void missingOrWrongCredentialsShowTheirMessage() {
        // Each case is user, password and expected alert text; the third shows that a password of
        // one space counts as missing.
        String[][] cases = {
                {"", "", "Inserire utente e password"},
                {"", "x", "Inserire l'utente"},
                {App.USER, " ", "Inserire la password"},
                {App.USER, "sbagliata", "Utente o password errati ! Errore=No Login!"}};
        for (String[] c : cases) {
            // Clearing the animation first lets the last check prove that each failed attempt
            // started a new one.
            login.findViewById(R.id.login_loginButton).clearAnimation();
            // A rejected login starts no activity, so App.login returns null.
            assertNull(App.login(login, c[0], c[1]));
            assertEquals(c[2], App.latestMessage());
            assertNotNull(login.findViewById(R.id.login_loginButton).getAnimation());
        }
    }

    @Test
    public void exitClearsTheSessionAndCloses() {
        SharedPreferences session = login.getSharedPreferences("SessionPref", Context.MODE_PRIVATE);
        session.edit().putLong("SESSION_ACTIVE", System.currentTimeMillis()).commit();
        login.findViewById(R.id.login_exitButton).performClick();
        assertTrue(login.isFinishing());
        assertEquals(0, session.getLong("SESSION_ACTIVE", 0));
    }

    @Test
    public void aScreenResumedAfterEightHoursGoesBackToLogin() throws Exception {
        ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class, App.login(login, App.USER, App.PASSWORD)).setup();
        MainActivity main = screen.get();
        SharedPreferences session = main.getSharedPreferences("SessionPref", Context.MODE_PRIVATE);
        // Nine hours back exceeds the eight-hour limit: 9 * 3600 * 1000 = 32,400,000 ms before
        // now.
        session.edit().putLong("SESSION_ACTIVE", System.currentTimeMillis() - 9 * 3600 * 1000L).commit();
        // Clears the queue so the next started activity read below is the one caused by the
        // resume.
        shadowOf(main).clearNextStartedActivities();
        screen.pause().resume();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The expired session is also reset to 0, as exit does.
        assertEquals(0, session.getLong("SESSION_ACTIVE", 0));
    }
}
