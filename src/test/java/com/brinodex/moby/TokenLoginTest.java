/*
 * Walks a fresh install through its first login. The username field first asks for a token, and an
 * unknown token is refused. A known token opens the main screen, whose first sync completes and is
 * recorded by AuthServer. After logout the field asks for a user, and the downloaded credentials
 * lead on to MainActivity.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class TokenLoginTest {

    @Test
    public void aFreshInstallSetsUpWithItsTokenThenLogsInWithTheDownloadedCredentials() throws Exception {
        App.startStandIns();
        // CONFIRMED is static, so clearing it makes the later contains check reflect this run
        // alone.
        AuthServer.CONFIRMED.clear();
        LoginActivity login = App.launch();
        assertEquals("TOKEN", ((TextView) login.findViewById(R.id.login_username)).getText().toString());

        // A refused login returns no next intent, and the toast ends with the refusal text.
        assertNull(App.login(login, "TK-0000", "avvio2024"));
        assertTrue(App.latestMessage(), App.latestMessage().endsWith("Token non autorizzato ! Impossibile proseguire."));

        MainActivity main = App.open(App.login(login, "TK-4711", "avvio2024"));
        App.startSync();
        assertEquals("Sincronizzazione completata", App.latestMessage());
        assertTrue(AuthServer.CONFIRMED.contains("TK-4711"));

        shadowOf(main).clickMenuItem(R.id.logoutItem);
        LoginActivity again = App.next(main, LoginActivity.class);
        assertEquals("Utente", ((TextView) again.findViewById(R.id.login_username)).getText().toString());
        Intent next = App.login(again, App.USER, App.PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
