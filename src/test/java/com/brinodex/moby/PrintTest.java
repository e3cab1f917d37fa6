/*
 * Creates a PDF report by long pressing the school tree lists, checks its page count and page
 * text, and checks that the print adapter passes the file through unchanged. longPress calls a
 * list's long-click listener directly and returns the text of the toast that follows. report()
 * then finds the single "Report " file in external storage. print drives MobyPrintDocumentAdapter
 * through onLayout and then onWrite, as a print service would, and returns the bytes it wrote. The
 * test compares those bytes with the file on disk.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.widget.AdapterView;

import com.brinodex.moby.service.MobyPrintDocumentAdapter;
import com.brinodex.moby.util.TreeAdapter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    static String longPress(AdapterView<?> list, int position) {
        // Clearing the toast record first means the wait below ends only on a toast raised by this
        // press. Without it, a toast left by an earlier press would end the wait at once and
        // return its text.
        ShadowToast.reset();
        View row = list.getChildAt(position);
        // The row view comes from getChildAt, so position counts the list's current child views,
        // while the id comes from the adapter at the same position.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        App.waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    static File report() {
        // Asserting exactly one match after every press means each new report must leave only one
        // "Report " file behind, so earlier reports cannot pile up unnoticed.
        File[] reports = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("Report "));
        assertEquals(1, reports.length);
        return reports[0];
    }

    @Test
    public void aLongPressPrintsTheAttendanceSheetsOfAnInstituteSchoolOrClass() throws Exception {
        MainActivity main = App.mainScreen();
        App.openClass(main, 0, 1, "1A");
        // The key is the same pair of indices passed to openClass just above.
        TreeAdapter.CustExpListview primaria = TreeAdapter.schoolViews.get(new Point(0, 1));

        assertEquals("PDF creato", longPress(primaria, 0));
        File pdf = report();
        assertTrue(pdf.getName().endsWith(".pdf"));
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        // Whitespace is collapsed to single spaces so texts split over lines or padded into
        // columns still match with contains.
        String first = new PdfTextExtractor(reader).getTextFromPage(1).replaceAll("\\s+", " ");
        for (String text : new String[]{"FOGLIO PRENOTAZIONE PASTI", "Primaria Garibaldi", "1A", "Denominazione",
                "BIANCHI LUCA", "FERRARI ANNA", "ROSSI GIULIA", "VERDI MARCO", "PAG. 1", "Firma del insegnante",
                MainActivity.getFormattedITDate()}) {
            assertTrue(text + " in " + first, first.contains(text));
        }
        // A limit of -1 keeps trailing empty pieces, so the number of pieces minus one is the
        // number of occurrences even when the name ends the page: "x N y N" split on "N" gives
        // three pieces, so two occurrences.
        assertEquals("BIANCHI has three tariffs, one line", 1, first.split("BIANCHI LUCA", -1).length - 1);
        assertTrue(new PdfTextExtractor(reader).getTextFromPage(2).contains("COLOMBO"));

        byte[] printed = print(new MobyPrintDocumentAdapter(pdf));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), printed);

        // Row 2 of the same school list gives a single page, while the first row of the top list
        // covers the whole institute and gives four.
        assertEquals("PDF creato", longPress(primaria, 2));
        assertEquals(1, new PdfReader(report().getPath()).getNumberOfPages());
        assertEquals("PDF creato", longPress(main.elv, 0));
        assertEquals(4, new PdfReader(report().getPath()).getNumberOfPages());

        TreeAdapter.CustExpListview fermi = TreeAdapter.schoolViews.get(new Point(0, 2));
        // The school list keyed (0, 2) has nothing to print, so its long press yields the error
        // toast.
        assertEquals("Nessun dato da stampare: errore del database", longPress(fermi, 0));
    }

    /** Runs the adapter as the print service does: layout, then write to its file. */
    static byte[] print(MobyPrintDocumentAdapter adapter) throws Exception {
        // One-element arrays let the anonymous callbacks store results that this method reads
        // afterwards, since captured locals must be effectively final.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // info[0] is read straight after onLayout returns, so the adapter must call
        // onLayoutFinished before returning; otherwise the next line throws NullPointerException.
        adapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo result, boolean changed) {
                info[0] = result;
            }
        }, new Bundle());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info[0].getContentType());
        File out = File.createTempFile("printed", ".pdf");
        boolean[] written = new boolean[1];
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE);
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = true;
                    }
                });
        // This confirms that onWriteFinished ran before onWrite returned, so the file read below
        // is complete.
        assertTrue(written[0]);
        return Files.readAllBytes(out.toPath());
    }
}
