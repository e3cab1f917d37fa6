package com.brinodex.moby.service;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintManager;
import android.util.Log;
import android.widget.Toast;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.brinodex.moby.MainActivity;
import com.brinodex.moby.R;
import com.brinodex.moby.util.Tree;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds a one-off attendance sheet PDF for an institute, school or class subtree, then hands it
 * to the system print service. All state is static, so only one PDF can be built at a time.
 */
public class PDFwriter {

    private static String data; //variabile contentente la data da stampare sui fogli
    static final String TAG = PDFwriter.class.getSimpleName();       // for logging and debugging purposes
    private static Font catFont = new Font(Font.TIMES_ROMAN, 16,
            Font.BOLD);
    private static Font subFont = new Font(Font.TIMES_ROMAN, 14,
            Font.BOLD);
    private static Font smallBold = new Font(Font.TIMES_ROMAN, 10,
            Font.NORMAL);
    //booleano che identifica se si è entrati nella funzione print una sola
    //deve essere true durante la stampa
    private static boolean printing = false;
    /**
     * Values for Message.arg1 that the handler turns into a toast and a log line.
     */
    private static final int DB_ERROR =0;
    private static final int OS_ERROR = 1;
    private static final int OK = 2;

    //handler che permette di lanciare dei toast all'interno
    //della funzione principale createPdf.
    private static Handler handler = new Handler(){
        @Override
        public void handleMessage (Message msg){
            // msg.obj must be a Context. An arg1 outside the three codes shows nothing.
            Context c = (Context) msg.obj;
            switch(msg.arg1){
                case DB_ERROR:
                    Toast.makeText(c, c.getString(R.string.pdfDBerror),Toast.LENGTH_LONG).show();
                    Log.e(TAG,c.getString(R.string.pdfDBerror));
                    break;
                case OS_ERROR:
                    Toast.makeText(c,c.getString(R.string.pdfOSerror),Toast.LENGTH_LONG).show();
                    Log.e(TAG,"Error while creating file");
                    break;
                case OK:
                    Toast.makeText(c,c.getString(R.string.pdfcreated),Toast.LENGTH_LONG).show();
                    Log.e(TAG,"Printed PDF");
                    break;
            }
        }
    };

    /**
     * Crea il PDF in un thread separato e lo manda in stampa.
     *
     * @param aMain activity usata per avviare la stampa
     * @param c contesto per i toast e il formato della data
     * @param t albero completo istituti/scuole/classi
     * @param id identificativo del nodo da stampare
     * @param type livello del nodo: ISTITUTO, SCUOLA o CLASSE
     */
    public static void print(MainActivity aMain, final Context c,final Tree t,final int id,final int type){
        //entra nella stampa solo se non sta già stampando
        if(!printing) {
            Log.i(TAG,"Start printing to pdf");
            // Set here as well as in createPdf, so a second call before the worker thread starts
            // is ignored.
            printing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createPdf(aMain, c, t,id,type);
                }
            }).start();

        }
    }

    public static final int ISTITUTO = 0;
    public static final int SCUOLA = 1;
    public static final int CLASSE = 2;

    private static void createPdf(MainActivity aMain, Context c, Tree t, int id, int type) {
        // Every exit path below must reset this to false, or print() will ignore all later calls.
        printing = true;
        Tree tree = null;
        // type must be ISTITUTO, SCUOLA or CLASSE. Any other value leaves tree null.
        switch( type){
            case ISTITUTO:
                tree = t.getSubTreeFromInstitut(id);
                break;
            case SCUOLA:
                tree = t.getSubTreeFromScuola(id);
                break;
            case CLASSE:
                tree = t.getSubTreeFromClasse(id);
                break;
        }
        // The subtree is read as root, then schools, then classes, whatever the type. Only
        // grandchildren of the root are treated as classes.
        final List<Tree> classi = new LinkedList<>();
        Iterator<Tree> iter = tree.getChilds().iterator();
        while(iter.hasNext()){
            Tree t1 = iter.next();
            Iterator<Tree> iter2 = t1.getChilds().iterator();
            while(iter2.hasNext()){
                Tree t2 = iter2.next();
                classi.add(t2);
            }
        }

        HashMap<Integer,List<PDFEntry>> pdfEntries = Database.getPresenzeForPdf(classi);

        // An empty map means no class had data. Report it and stop before any file is created.
        if(pdfEntries.size() == 0) {
            Message msg = new Message();
            msg.arg1 = DB_ERROR;
            msg.obj = c;
            handler.sendMessage(msg);
            printing = false;
            return;
        }
        //Create the PDF file that will then be opened and printed
        Date d = MainActivity.getCalendar().getTime();
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(c);
        // The footer reads this static field at every page end, so it must be set before
        // document.open().
        data =  MainActivity.getFormattedITDate();

        // The locale date format may contain '/', which would be taken as a directory separator.
        // Swapping it for '-' keeps a single file name. A second report on the same date
        // overwrites the file.
        final File file = new File(Environment.getExternalStorageDirectory(), "Report "+
                df.format(d).replace('/','-') + ".pdf");
        Document document = null;
        try {
            document = new Document();

            PdfWriter pw;
            pw = PdfWriter.getInstance(document, new FileOutputStream(file));
            //set footer
            HeaderFooter event = new HeaderFooter();
            // The footer is drawn 18pt below this box, so at y = 54 - 18 = 36. Its centre is x =
            // (36 + 559) / 2 = 297.5.
            pw.setBoxSize("art", new Rectangle(36, 54, 559, 788));
            // The event must be registered before open() so the first page also gets a footer.
            pw.setPageEvent(event);
            document.open();
            document.addTitle("Report Mensa");
            // The first header goes on page 1. Later pages get one only through the newPage() call
            // below.
            addHeader(pw, document);
            for (Tree scuola : tree.getChilds()) {
                Iterator<Tree> classiter = scuola.getChilds().iterator();
                while (classiter.hasNext()) {
                    Tree classe = classiter.next();
                    PdfPTable scuola_classe = new PdfPTable(2);
                    scuola_classe.setWidthPercentage(100);
                    int[] widths_2col = {70, 30};
                    //larghezze delle colonne
                    scuola_classe.setWidths(widths_2col);
                    //inserimento nome scuola
                    PdfPCell c1 = new PdfPCell(new Phrase(scuola.getName(), catFont));
                    c1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    c1.setBorder(Rectangle.NO_BORDER);
                    scuola_classe.addCell(c1);

                    c1 = new PdfPCell(new Phrase(classe.getName(), catFont));
                    c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    c1.setBorder(Rectangle.NO_BORDER);
                    scuola_classe.addCell(c1);
                    document.add(scuola_classe);
                    //empty line
                    Paragraph p = new Paragraph();
                    addEmptyLine(p, 1);
                    document.add(p);
                    createClassTable(pdfEntries, df, document, classe);
                    //create a new page for the next class
                    if (classe != classi.get(classi.size() - 1))
                    {
                        // Every class but the last is followed by a new page with its own
                        // header, also where the next class is of another school.
                        document.newPage();
                        addHeader(pw, document);
                    }

                }
            }
        } catch (Exception e) {
            //Show a failure alert because we couldn't write the file
            Message msg = new Message();
            msg.arg1 = OS_ERROR;
            msg.obj = c;
            Log.e(TAG, e.getMessage()+"");
            handler.sendMessage(msg);
            printing = false;
            return;
        }finally {
            // This runs on the error path too, before its return. The file is closed whether or
            // not writing failed.
            document.close();
        }
        // Printing starts only after close(), so the adapter reads a complete file.
        doPrint(aMain, file);
        Message msg = new Message();
        msg.arg1 = OK;
        msg.obj = c;
        handler.sendMessage(msg);
        printing = false;
    }


    // Called to begin Kitkat print job
    private static void doPrint(MainActivity aMain, File fPdf) {

        // Below KitKat no print job is started, but createPdf still reports OK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //open the PrintManager
            PrintManager printManager = (PrintManager) aMain.getSystemService(Context.PRINT_SERVICE);
            //create the name of the file to be displayed
            String jobName = aMain.getString(R.string.app_name) + " " + fPdf.getName();
            //Send the document to the app. This will call MobyPrintDocumentAdapter.onLayout()
            printManager.print(jobName, new MobyPrintDocumentAdapter(fPdf), null);
        }
    }

    /**
     * The table is created with three columns, one for the presence mark, one for the students names
     * and a third one for the notes.
     * The headers are generated outside of the loop, then the student data is added to the table
     * one row at a time.
     */
    private static void createClassTable(HashMap<Integer, List<PDFEntry>> pdfEntries, DateFormat df, Document d, Tree classe) throws DocumentException {
        // Every class passed here needs a list under its id in the map, or the iteration below
        // fails.
        List<PDFEntry> pdfentries = pdfEntries.get(classe.getId());
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        // Relative widths: presence 10%, name 50%, notes 40% of the full page width.
        int[] widths = {10, 50,40};
        table.setWidths(widths);
        PdfPCell c1 = new PdfPCell(new Phrase("Pre.",
                subFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        c1.setBackgroundColor(java.awt.Color.GRAY);

        table.addCell(c1);
        c1 = new PdfPCell(new Phrase("Denominazione",
                subFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        c1.setBackgroundColor(java.awt.Color.GRAY);
        table.addCell(c1);

        c1 = new PdfPCell(new Phrase("Note",
                subFont));
        c1.setHorizontalAlignment(Element.ALIGN_CENTER);
        c1.setBackgroundColor(java.awt.Color.GRAY);
        table.addCell(c1);

        // The grey first row is repeated at the top of each page the table spills onto.
        table.setHeaderRows(1);
        Iterator<PDFEntry> presenze = pdfentries.iterator();
        while(presenze.hasNext()){
            PDFEntry entry = presenze.next();
            fillRow(df, table, entry);
        }
        d.add(table);

    }

    /**
     * 1. add an empty cell for the presence mark
     * 2. add the student name
     * 3. add an empty cell for the notes
     */
    private static void fillRow(DateFormat df, PdfPTable table, PDFEntry entry) {
        // A row is always three cells, in header order. A missing cell would shift every following
        // name into the wrong column.
        PdfPCell c1 = new PdfPCell();

        table.addCell(c1);
        c1 = new PdfPCell(new Phrase(
                entry.cognome+"  "+entry.nome));
        c1.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.addCell(c1);

        c1 = new PdfPCell();
        table.addCell(c1);

    }

    private static void addEmptyLine(Paragraph paragraph, int number) {
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * This adds the header for the page we're on; even and odd pages currently get the same header.
     */
    private static void addHeader(PdfWriter writer, Document document) throws DocumentException {
        int pageNumber = writer.getPageNumber();
        // Both parities produce the same header. The switch only leaves room to make them differ.
        switch (pageNumber % 2) {
            case 0:
                try {
                    addHeaderTable(document, "FOGLIO PRENOTAZIONE PASTI",
                            "DATA:_____________________");
                } catch (DocumentException e) {
                    e.printStackTrace();
                }

                //empty line
                Paragraph p = new Paragraph();
                addEmptyLine(p, 1);
                document.add(p);
                break;
            case 1:
                try {
                    addHeaderTable(document, "FOGLIO PRENOTAZIONE PASTI",
                            "DATA:_____________________");
                } catch (DocumentException e) {
                    e.printStackTrace();
                }

                //empty line
                p = new Paragraph();
                addEmptyLine(p, 1);
                document.add(p);
                break;
        }
    }
    private static void addHeaderTable(Document d, String header_txt, String data_header) throws DocumentException {
        PdfPTable table_header = new PdfPTable(2);
        table_header.setWidthPercentage(100);

        PdfPCell c1 = new PdfPCell(new Phrase(header_txt, catFont));
        c1.setHorizontalAlignment(Element.ALIGN_LEFT);
        c1.setBorder(Rectangle.NO_BORDER);
        table_header.addCell(c1);

        PdfPCell c2 = new PdfPCell(new Phrase(data_header, catFont));
        c2.setHorizontalAlignment(Element.ALIGN_RIGHT);
        c2.setBorder(Rectangle.NO_BORDER);
        table_header.addCell(c2);

        // A second row of two empty cells with only a bottom border draws a rule under the header
        // text.
        PdfPCell c3 = new PdfPCell();
        c3.setBorder(Rectangle.BOTTOM);
        table_header.addCell(c3);

        PdfPCell c4 = new PdfPCell();
        c4.setBorder(Rectangle.BOTTOM);
        table_header.addCell(c4);

        d.add(table_header);
    }


    /**
     * This footer event handler gives each page a footer that contains the current
     * page number, the date and a line for the teacher's signature.
     */
    static class HeaderFooter extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // Page number (right), date (left) and signature label (centre) all share one
            // baseline, 18pt below the art box.
            Rectangle rect = writer.getBoxSize("art");
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
                    new Phrase(String.format("PAG. %d", writer.getPageNumber()), subFont), rect.getRight(),
                    rect.getBottom() - 18, 0);
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                    new Phrase(data, smallBold), rect.getLeft(),
                    rect.getBottom() - 18, 0);
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                    new Phrase("Firma del insegnante ", subFont),(rect.getLeft()+rect.getRight())/2, rect.getBottom() - 18, 0);
        }
    }

    /**
     * Surname and name of one pupil. fillRow prints them as "cognome  nome" with two spaces.
     */
    public static final class PDFEntry{
        String cognome;
        String nome;
        public PDFEntry (String cognome, String nome){
            this.cognome=cognome;
            this.nome=nome;
        }
    }
}
