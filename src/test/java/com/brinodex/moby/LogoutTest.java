/*
 * Checks that the logout menu item on the main screen, reached by a full App.mainScreen login,
 * finishes MainActivity and starts LoginActivity.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = App.mainScreen();
        shadowOf(main).clickMenuItem(R.id.logoutItem);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
