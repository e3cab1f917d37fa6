/*
 * Checks the bookings summary and the per-tariff meals summary. book opens a class, ticks rows,
 * picks a turno and saves. open clicks a menu item and takes the RiepilogoPrenotazioni screen it
 * starts. rows renders every adapter row into one string, with cells joined by "|" and total rows
 * prefixed "red:". Expected tables are compared string for string, so a change to the column
 * order, the cell texts or the colour of total rows fails here.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinodex.moby.data.Scuola;
import com.brinodex.moby.service.TestDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    /**
     * turno is 1-based, so turno 2 clicks radio button index 1. Rows are ticked before the turno
     * is chosen and the save is clicked.
     */
    static void book(MainActivity main, String className, int turno, int... rows) {
        App.openClass(main, 0, 1, className);
        for (int row : rows) MainScreenTest.tick(main, row);
        ((RadioButton) main.rb.getChildAt(turno - 1)).performClick();
        main.findViewById(R.id.book_canteen_save).performClick();
        MainScreenTest.idle();
    }

    static RiepilogoPrenotazioni open(MainActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        return App.next(main, RiepilogoPrenotazioni.class);
    }

    /** Each row of the summary list as its texts, the TOTALE ones marked by their red colour. */
    static List<String> rows(RiepilogoPrenotazioni summary) {
        ListView list = summary.findViewById(R.id.ls_riepilogo);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView builds a new row view each time, so the texts come from
            // the adapter's data, not from a reused view.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
            // Only the first cell's colour decides the "red:" marker.
            StringBuilder text = new StringBuilder(((TextView) row.getChildAt(0)).getCurrentTextColor() == Color.RED ? "red:" : "");
            for (int c = 0; c < row.getChildCount(); c++) text.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void theBookingsSummaryTotalsEachClassAndTurnoOfTheSchool() throws Exception {
        MainActivity main = App.mainScreen();
        RiepilogoPrenotazioni empty = open(main, R.id.tableItem);
        // With no bookings the school spinner is empty, yet the list still shows the header and a
        // TOTALE row of zeros under turno 0.
        assertEquals(0, ((Spinner) empty.findViewById(R.id.choose_school)).getAdapter().getCount());
        assertEquals(List.of("Turno|Scuola|Classe|Totale|Alunni|Altri|Normali|Personalizzati|In bianco|Alternativo",
                "red:0|TOTALE||0|0|0|0|0|0|0"), rows(empty));

        // 1A is booked for turno 2 with rows 1 and 3, and 2A for turno 1 with row 0. The expected
        // table therefore lists turno 1 first, each turno followed by its red TOTALE row. The 1A
        // line shows Totale 2, split into 1 Alunni and 1 Altri.
        book(main, "1A", 2, 1, 3);
        book(main, "2A", 1, 0);
        RiepilogoPrenotazioni summary = open(main, R.id.tableItem);
        Spinner schools = summary.findViewById(R.id.choose_school);
        assertEquals(1, schools.getAdapter().getCount());
        assertEquals("Primaria Garibaldi", ((Scuola) schools.getAdapter().getItem(0)).getDesc());
        assertEquals(List.of("Turno|Scuola|Classe|Totale|Alunni|Altri|Normali|Personalizzati|In bianco|Alternativo",
                "1|Primaria Garibaldi|2A|1|1|0|1|0|0|0",
                "red:1|TOTALE||1|1|0|1|0|0|0",
                "2|Primaria Garibaldi|1A|2|1|1|1|0|1|0",
                "red:2|TOTALE||2|1|1|1|0|1|0"), rows(summary));
        ListView list = summary.findViewById(R.id.ls_riepilogo);
        // Position 0 is the header, so position 1 is the 2A line and position 4 is the turno 2
        // total.
        assertEquals("2A", ((com.brinodex.moby.data.RiepilogoPrenotazioni) list.getItemAtPosition(1)).classe);
        assertEquals(2, ((com.brinodex.moby.data.RiepilogoPrenotazioni) list.getItemAtPosition(4)).turno);

        // On a short screen scrolling hands rows' views on to the rows that come into sight.
        org.robolectric.RuntimeEnvironment.setQualifiers("+h120dp");
        RiepilogoPrenotazioni scrolled = open(main, R.id.tableItem);
        ListView shortList = scrolled.findViewById(R.id.ls_riepilogo);
        // Comparing with the rows of the tall screen checks that scrolling on the short screen
        // left the adapter's rows unchanged.
        for (int i = 0; i < 20; i++) shortList.scrollListBy(10);
        MainScreenTest.idle();
        assertEquals(rows(summary), rows(scrolled));
    }

    @Test
    public void withMultipleTariffsTheMealsSummaryTotalsEachTariff() throws Exception {
        MainActivity main = App.mainScreen();
        // menu() runs onCreateOptionsMenu on a blank menu at each call, so it shows the meals
        // item's visibility for the parameter value at that moment.
        assertFalse(menu(main).findItem(R.id.pasti).isVisible());
        TestDb.execute("UPDATE TCRP_APPLICAZIONI_PARAMETRI SET VALORE = '1' WHERE CODICE = 'TARIFFE_MULTIPLE'");
        assertTrue(menu(main).findItem(R.id.pasti).isVisible());

        App.openClass(main, 0, 1, "1A");
        MainScreenTest.tick(main, 0);
        MainScreenTest.row(main, 0).findViewById(R.id.row_btipo_pasto).performClick();
        // The tariff dialog's view holds checkboxes, and checking child 1 adds a tariff before the
        // positive button confirms.
        ViewGroup tariffs = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((CheckBox) tariffs.getChildAt(1)).setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        book(main, "1A", 1, 1);

        // Each tariff gets its own block, followed by a red total row whose Pasto and Classe cells
        // are empty.
        assertEquals(List.of("Turno|Pasto|Classe|Totale|Alunni|Altri|Normali|Personalizzati|In bianco|Alternativo",
                "1|Pranzo alunni|1A|1|1|0|0|0|1|0",
                "red:1|||1|1|0|0|0|1|0",
                "1|Pranzo speciale|1A|1|1|0|1|0|0|0",
                "red:1|||1|1|0|1|0|0|0",
                "1|Merenda|1A|1|1|0|1|0|0|0",
                "red:1|||1|1|0|1|0|0|0"), rows(open(main, R.id.pasti)));
    }

    static Menu menu(MainActivity main) {
        // A PopupMenu supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(main, new View(main)).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }
}
