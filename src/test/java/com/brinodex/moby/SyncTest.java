/*
 * Checks synchronisation against the central database reached through SyncServer. The day's
 * booking is uploaded, a central change is downloaded, and a booking cleared locally is removed
 * centrally. When the server is down, the error message names the server. Each sync clicks the
 * sync menu item, which opens a confirm dialog, and then App.startSync. A separate test makes the
 * last download 25 hours old and expects the login to offer the sync prompt.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.CheckBox;

import com.brinodex.moby.service.TestDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.sql.Connection;
import java.sql.ResultSet;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void syncUploadsTheDaysBookingsAndDownloadsTheCentralData() throws Exception {
        MainActivity main = App.mainScreen();
        App.openClass(main, 0, 1, "1A");
        ((CheckBox) main.scholars.getAdapter().getView(1, null, main.scholars).findViewById(R.id.row_checkBox)).setChecked(true);
        main.findViewById(R.id.book_canteen_save).performClick();
        try (Connection central = SyncServer.connect()) {
            central.createStatement().execute("UPDATE TCRP_UTENZE_RUBRICA SET NOME = 'LUCA MARIA' WHERE ID = 1001");
            // The central change is committed so the download in the sync below can see it.
            central.commit();

            shadowOf(main).clickMenuItem(R.id.syncItem);
            String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
            // The title must end with the last sync time: a three-letter day, then dd-dd-dddd and
            // hh:mm:ss.
            assertTrue(title, title.matches("Sincronizzare\\? Ultima sincronizzazione: \\w{3} \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
            ProgressDialog progress = App.startSync();
            assertEquals(100, progress.getProgress());
            assertEquals("Sincronizzazione completata", App.latestMessage());

            // Only today's rows are read. The booking of row 1 arrives as user 1002 with code 111.
            ResultSet booked = central.createStatement().executeQuery(
                    "SELECT UTENZA, CODICE FROM TCRP_PRESENZE WHERE DATA = CURRENT_DATE");
            assertTrue(booked.next());
            assertEquals(1002, booked.getInt(1));
            assertEquals(111, booked.getInt(2));
        }
        // The name changed centrally before the sync must now be in the local database.
        ResultSet name = TestDb.query("SELECT NOME FROM TCRP_UTENZE_RUBRICA WHERE ID = 1001");
        assertTrue(name.next());
        assertEquals("LUCA MARIA", name.getString(1));

        // With the server stopped, the sync must fail and the message must name the host and port
        // it tried.
        SyncServer.stop();
        shadowOf(main).clickMenuItem(R.id.syncItem);
        App.startSync();
        assertTrue(App.latestMessage(), App.latestMessage().contains("relay-server.example:80"));
    }

    @Test
    public void aMainScreenWhoseLastSyncIsOverADayOldOffersTheSync() throws Exception {
        App.startStandIns();
        LoginActivity login = App.launch();
        App.loadCentralData();
        // Moving LAST_DOWNLOAD back 25 hours makes Connection.getLastDownloadTime report a
        // download over a day old when the main screen opens.
        TestDb.execute("UPDATE ULTRALITE.DOWNLOADS SET LAST_DOWNLOAD = DATEADD(HOUR, -25, LAST_DOWNLOAD)");
        App.open(App.login(login, App.USER, App.PASSWORD));
        String title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
        assertTrue(title, title.startsWith("Sincronizzare? Ultima sincronizzazione: "));
    }

    @Test
    public void aBookingClearedHereIsClearedCentrallyAtTheNextSync() throws Exception {
        MainActivity main = App.mainScreen();
        SummaryTest.book(main, "1A", 1, 1);
        shadowOf(main).clickMenuItem(R.id.syncItem);
        App.startSync();
        // The "none" button followed by save clears the class's booking. After the next sync, the
        // central table must hold no rows at all.
        main.findViewById(R.id.book_canteen_none).performClick();
        main.findViewById(R.id.book_canteen_save).performClick();
        shadowOf(main).clickMenuItem(R.id.syncItem);
        App.startSync();
        try (Connection central = SyncServer.connect()) {
            ResultSet booked = central.createStatement().executeQuery("SELECT COUNT(*) FROM TCRP_PRESENZE");
            assertTrue(booked.next());
            assertEquals(0, booked.getInt(1));
        }
    }
}
