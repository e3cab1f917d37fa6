/*
 * Checks the search screen's refusals, and checks that a single match finishes the screen with the
 * matched class codes in the "classi" extra. MainActivity turns that result into expanded groups
 * of the tree. search fills all four fields and clicks the search button. found opens a new search
 * screen from the main screen and returns its result codes, failing unless the result is
 * RESULT_OK.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.widget.EditText;

import com.brinodex.moby.util.TreeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Every field is set on each call, with empty strings for unused ones, so values from an
     * earlier search on the same activity never carry over.
     */
    static void search(SearchActivity search, String name, String surname, String pan, String card) {
        ((EditText) search.findViewById(R.id.search_insertName)).setText(name);
        ((EditText) search.findViewById(R.id.search_insertSurname)).setText(surname);
        ((EditText) search.findViewById(R.id.search_insertPan)).setText(pan);
        ((EditText) search.findViewById(R.id.search_insertNrcarta)).setText(card);
        search.findViewById(R.id.search_search).performClick();
    }

    @Test
    public void aSingleMatchOpensItsClassSchoolOthersShowTheirMessage() throws Exception {
        MainActivity main = App.mainScreen();
        main.findViewById(R.id.search).performClick();
        // The same intent is used to build SearchActivity, so the screen gets the "societa" extra
        // checked here.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("1", request.getStringExtra("societa"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();

        String error = "Inserire PAN, numero carta oppure nome e cognome di un solo alunno";
        // Each row holds a name, a surname and the expected message. A name or a surname alone, or
        // neither, is refused, and so is the complete pair ALICE RICCI. A surname with no match
        // gives the not-found message.
        String[][] refused = {{"LUCA", "", error}, {"", "BIANCHI", error}, {"", "", error},
                {"ALICE", "RICCI", error}, {"ANNA", "NESSUNO", "Nessun alunno trovato"}};
        for (String[] r : refused) {
            search(search, r[0], r[1], "", "");
            assertEquals(r[2], App.latestMessage());
            // A refused search must leave the screen open, ready for the next attempt.
            assertFalse(search.isFinishing());
        }
        // A PAN with no matching pupil gives the same not-found message as a name.
        search(search, "", "", "12345678901", "");
        assertEquals("Nessun alunno trovato", App.latestMessage());

        search(search, "GIULIA", "ROSSI", "", "");
        assertTrue(search.isFinishing());
        assertArrayEquals(new int[]{111}, shadowOf(search).getResultIntent().getIntArrayExtra("classi"));
        // Searching by PAN reaches the same class code 111 as searching by the name pair.
        assertArrayEquals(new int[]{111}, found(main, "", "", "500002", ""));

        int[] byCard = found(main, "", "", "", "1008");
        assertArrayEquals(new int[]{121}, byCard);
        // Feeding the card search's result back to the main screen expands group 0 of the top list
        // and group 0 of school (0, 0), and leaves school (0, 1) collapsed.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("classi", byCard));
        assertTrue(main.elv.isGroupExpanded(0));
        assertTrue(TreeAdapter.schoolViews.get(new Point(0, 0)).isGroupExpanded(0));
        assertFalse(TreeAdapter.schoolViews.get(new Point(0, 1)).isGroupExpanded(0));
    }

    static int[] found(MainActivity main, String name, String surname, String pan, String card) {
        main.findViewById(R.id.search).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        search(search, name, surname, pan, card);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        return shadowOf(search).getResultIntent().getIntArrayExtra("classi");
    }
}
