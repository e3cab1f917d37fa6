/*
 * Exercises the main screen after login: the action bar, the tree of institutes, schools and
 * classes, a tapped class's pupil list, the booking controls, the tariff dialog, saving to
 * TCRP_PRESENZE and TCRP_REFETTORI_TURNI, the camera hand-off and date picking. Tests start from
 * App.mainScreen, or set rows up with TestDb between loading the data and logging in. Helpers find
 * rows by child position in the nested school views kept in TreeAdapter.schoolViews and in
 * main.scholars, so they only see rows currently laid out. Rows are inserted with CURRENT_DATE so
 * they match the working date, which starts as today.
 */
package com.brinodex.moby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinodex.moby.service.TestDb;
import com.brinodex.moby.util.TreeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Collects the text of every laid-out row of one school: its header at child 0, then its class
     * rows if the school is expanded.
     */
    static List<String> classRows(int institute, int school) {
        TreeAdapter.CustExpListview classes = TreeAdapter.schoolViews.get(new Point(institute, school));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < classes.getChildCount(); i++) {
            rows.add(((TextView) classes.getChildAt(i).findViewById(R.id.tree_row_txt)).getText().toString());
        }
        return rows;
    }

    static TextView classRow(String name) {
        // Looks only under institute 0, school 1, skipping the header at child 0; an unknown name
        // fails the test.
        TreeAdapter.CustExpListview classes = TreeAdapter.schoolViews.get(new Point(0, 1));
        for (int i = 1; i < classes.getChildCount(); i++) {
            TextView text = classes.getChildAt(i).findViewById(R.id.tree_row_txt);
            if (text.getText().toString().equals(name)) return text;
        }
        throw new AssertionError(name);
    }

    /**
     * Position is a child index of the pupil list view, not an index into the data list.
     */
    static View row(MainActivity main, int position) {
        return main.scholars.getChildAt(position);
    }

    /**
     * setChecked fires the same listener as a tap, so the present count and the row's controls
     * update.
     */
    static void tick(MainActivity main, int position) {
        ((CheckBox) row(main, position).findViewById(R.id.row_checkBox)).setChecked(true);
    }

    @Test
    public void theMainScreenShowsDateCommessaUserAndTheTreeWithSavedClassesInBlue() throws Exception {
        App.startStandIns();
        LoginActivity login = App.launch();
        App.loadCentralData();
        // A saved booking for pupil 1005 in class code 112 is inserted before login, so that class
        // must show in blue while class 1A, which has none, must not.
        TestDb.execute("INSERT INTO TCRP_PRESENZE (SOCIETA, DATA, UTENZA, TARIFFA, COMMESSA, STRUTTURA, LIVELLO, CODICE) "
                + "VALUES (1, CURRENT_DATE, 1005, 81, 7, 3, 3, 112)");
        MainActivity main = App.open(App.login(login, App.USER, App.PASSWORD));

        View bar = main.getActionBar().getCustomView();
        assertEquals(main.getFormattedDate(), ((TextView) bar.findViewById(R.id.action_bar_date)).getText().toString());
        assertEquals("Refezione Comune di Valverde", ((TextView) bar.findViewById(R.id.action_bar_commessa)).getText().toString());
        // The user field joins the user name and the app release.
        assertEquals("mario v2.5.5", ((TextView) bar.findViewById(R.id.action_bar_utente)).getText().toString());

        assertEquals("Istituto Comprensivo Valverde",
                ((TextView) main.elv.getChildAt(0).findViewById(R.id.tree_row_txt)).getText().toString());
        // Opening 1A expands school 1; school 2 is expanded directly so its rows can be read too.
        App.openClass(main, 0, 1, "2A");
        TreeAdapter.schoolViews.get(new Point(0, 2)).expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // School 0 was never expanded and school 2 has no classes, so each shows only its header
        // row.
        assertEquals(List.of("Infanzia Rodari"), classRows(0, 0));
        assertEquals(List.of("Primaria Garibaldi", "1A", "2A"), classRows(0, 1));
        assertEquals(List.of("Secondaria Fermi"), classRows(0, 2));
        // Blue marks a class that has a saved booking for the working date.
        assertEquals(Color.BLUE, classRow("2A").getCurrentTextColor());
        assertFalse(Color.BLUE == classRow("1A").getCurrentTextColor());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedClassListsItsPupilsWithTheSavedTurno() throws Exception {
        MainActivity main = App.mainScreen();
        // Turno 3 is saved for class 111 after login but before the class is opened, so opening it
        // must read this value.
        TestDb.execute("INSERT INTO TCRP_REFETTORI_TURNI (SOCIETA, COMMESSA, STRUTTURA, LIVELLO, CODICE, MENSA, TURNO, DATA) "
                + "VALUES (1, 7, 3, 3, 111, 0, 3, CURRENT_DATE)");
        App.openClass(main, 0, 1, "1A");

        assertEquals(View.VISIBLE, main.class_show_layout.getVisibility());
        assertEquals(4, main.scholars.getChildCount());
        // Each entry is sequence number, surname, name and birth date as dd-MM-yy, in the order
        // the rows must appear.
        String[][] pupils = {{"1", "BIANCHI", "LUCA", "05-03-18"}, {"3", "ROSSI", "GIULIA", "21-07-18"},
                {"4", "VERDI", "MARCO", "02-11-18"}, {"2", "FERRARI", "ANNA", "12-04-80"}};
        for (int i = 0; i < pupils.length; i++) {
            View row = row(main, i);
            assertEquals(pupils[i][0] + " " + pupils[i][1] + " " + pupils[i][2] + " " + pupils[i][3],
                    text(row, R.id.row_seq) + " " + text(row, R.id.row_surname) + " " + text(row, R.id.row_name)
                            + " " + text(row, R.id.row_birthdate));
            // Only the second pupil hides img_saldo, and only the third row shows its type
            // separator.
            assertEquals(i == 1 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.img_saldo).getVisibility());
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.row_type_separator).getVisibility());
        }
        // Nothing is ticked yet, so the count is 0 of 4.
        assertEquals("0/4", main.num_presenti.getText().toString());
        assertEquals(R.id.turno3, main.rb.getCheckedRadioButtonId());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickingAllNoneAndTurnoBookTheClass() throws Exception {
        MainActivity main = App.mainScreen();
        App.openClass(main, 0, 1, "1A");
        // Ticking one pupil shows its meal-type spinner and raises the count to 1/4.
        tick(main, 1);
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.row_tipo_pasto).getVisibility());
        assertEquals("1/4", main.num_presenti.getText().toString());

        // Book all leaves the third pupil unticked, so the count reaches 3/4 rather than 4/4.
        main.findViewById(R.id.book_canteen_all).performClick();
        idle();
        assertEquals("3/4", main.num_presenti.getText().toString());
        assertFalse(((CheckBox) row(main, 2).findViewById(R.id.row_checkBox)).isChecked());

        ((RadioButton) main.findViewById(R.id.turno2)).performClick();
        assertEquals(2, (int) MainActivity.classTurnoMap.get(111));
        // Book none unticks everyone and puts the turno back to 1, both in the map and in the
        // radio group.
        main.findViewById(R.id.book_canteen_none).performClick();
        idle();
        assertEquals("0/4", main.num_presenti.getText().toString());
        assertEquals(1, (int) MainActivity.classTurnoMap.get(111));
        assertEquals(R.id.turno1, main.rb.getCheckedRadioButtonId());
    }

    @Test
    public void withMultipleTariffsTheTariffDialogBooksTheSpecialMealVariant() throws Exception {
        MainActivity main = App.mainScreen();
        // Setting TARIFFE_MULTIPLE after login but before opening the class replaces the meal-type
        // spinner with a button that opens the tariff dialog.
        TestDb.execute("UPDATE TCRP_APPLICAZIONI_PARAMETRI SET VALORE = '1' WHERE CODICE = 'TARIFFE_MULTIPLE'");
        App.openClass(main, 0, 1, "1A");
        tick(main, 0);
        View choose = row(main, 0).findViewById(R.id.row_btipo_pasto);
        assertEquals(View.VISIBLE, choose.getVisibility());
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.row_tipo_pasto).getVisibility());
        choose.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title ends with the pupil's surname and name.
        assertEquals("Seleziona Tariffa: BIANCHI LUCA", shadowOf(dialog).getTitle().toString());
        ViewGroup tariffs = (ViewGroup) shadowOf(dialog).getView();
        List<String> labels = new ArrayList<>();
        // Only CheckBox children are tariffs; child 2 is the RadioGroup of variants belonging to
        // the tariff at child 1.
        for (int i = 0; i < tariffs.getChildCount(); i++) {
            if (tariffs.getChildAt(i) instanceof CheckBox) labels.add(((CheckBox) tariffs.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Merenda", "Pranzo speciale", "Pranzo alunni"), labels);
        RadioGroup variants = (RadioGroup) tariffs.getChildAt(2);
        // The variants stay hidden until their tariff is checked.
        assertEquals(View.GONE, variants.getVisibility());
        ((CheckBox) tariffs.getChildAt(1)).setChecked(true);
        assertEquals(View.VISIBLE, variants.getVisibility());
        assertEquals(3, variants.getChildCount());
        ((RadioButton) variants.getChildAt(2)).performClick();
        ((CheckBox) tariffs.getChildAt(1)).setChecked(false);
        ((CheckBox) tariffs.getChildAt(1)).setChecked(true);
        // After the tariff is unchecked and checked again, the checked id must be 0, and the third
        // variant is then chosen again before confirming.
        assertEquals(0, variants.getCheckedRadioButtonId());
        ((RadioButton) variants.getChildAt(2)).performClick();
        // Confirming stores the choice on the Utenza of the first list entry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        com.brinodex.moby.data.Utenza bianchi = MainActivity.list.get(0).getUtenza();
        assertTrue(bianchi.lsTariffa.get(1).selected);
        // The third variant counts as the alternative meal.
        assertTrue(bianchi.lsTariffa.get(1).isPastoAlternativo());
        // selectedFromAlert records that the tariffs came from the dialog.
        assertTrue(bianchi.selectedFromAlert);
    }

    static Intent saveWithPhoto(MainActivity main) throws Exception {
        // With FP_ABILITA_FOTO set, saving starts the Camera activity, whose intent this helper
        // returns.
        TestDb.execute("UPDATE TCRP_APPLICAZIONI_PARAMETRI SET VALORE = '1' WHERE CODICE = 'FP_ABILITA_FOTO'");
        App.openClass(main, 0, 1, "1A");
        tick(main, 1);
        ((Spinner) row(main, 1).findViewById(R.id.row_tipo_pasto)).setSelection(1);
        idle();
        ((RadioButton) main.findViewById(R.id.turno2)).performClick();
        main.findViewById(R.id.book_canteen_save).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void saveWritesTheDaysBookingsAndOpensTheCamera() throws Exception {
        MainActivity main = App.mainScreen();
        Intent camera = saveWithPhoto(main);

        // Only the second pupil was ticked, so exactly one row is written for today: utenza 1002,
        // tariff 81, amount 4.50, IN_BIANCO 1, ALTERNATIVO 0, class 111.
        assertEquals("Prenotazioni salvate", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, classRow("1A").getCurrentTextColor());
        ResultSet booked = TestDb.query("SELECT UTENZA, TARIFFA, IMPORTO, IN_BIANCO, ALTERNATIVO, CODICE FROM TCRP_PRESENZE "
                + "WHERE DATA = CURRENT_DATE");
        assertTrue(booked.next());
        assertEquals("1002 81 4.50 1 0 111", booked.getInt(1) + " " + booked.getInt(2) + " " + booked.getBigDecimal(3)
                + " " + booked.getInt(4) + " " + booked.getInt(5) + " " + booked.getInt(6));
        assertFalse(booked.next());
        // The turno chosen before saving is stored for the class and day as well.
        ResultSet turno = TestDb.query("SELECT TURNO FROM TCRP_REFETTORI_TURNI WHERE CODICE = 111 AND DATA = CURRENT_DATE");
        assertTrue(turno.next());
        assertEquals(2, turno.getInt(1));
        // Picking a date empties the in-memory maps, so reopening the class must read the saved
        // meal type back from the database.
        pickDate(main, Calendar.getInstance());
        App.openClass(main, 0, 1, "1A");
        assertEquals(1, ((Spinner) row(main, 1).findViewById(R.id.row_tipo_pasto)).getSelectedItemPosition());

        assertEquals(Camera.class.getName(), camera.getComponent().getClassName());
        // The intent carries the photo folder name, company, commessa and class code, with
        // FP_SDCARD false.
        assertEquals("FotoPasti", camera.getStringExtra("FP_CARTELLA"));
        assertEquals("1", camera.getStringExtra("SOCIETA"));
        assertEquals(7, camera.getIntExtra("COMMESSA", 0));
        assertEquals(111, camera.getExtras().getInt("CLASSE"));
        assertFalse(camera.getBooleanExtra("FP_SDCARD", true));
    }

    @Test
    public void theCameraSavesTheScaledPictureAndDropsTheTemporaryFile() throws Exception {
        Intent camera = saveWithPhoto(App.mainScreen());
        // Registers a camera app for ACTION_IMAGE_CAPTURE so that the capture request can resolve
        // to an activity.
        android.content.pm.ResolveInfo cameraApp = new android.content.pm.ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(main().getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // Photos are saved under FotoPasti and the day as yyyy-MM-dd, named FP_
        // company_commessa_class, for example FP_1_7_111.jpg for company 1, commessa 7 and class
        // 111.
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "FotoPasti/" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));

        Camera cancelled = org.robolectric.Robolectric.buildActivity(Camera.class, camera).setup().get();
        // A cancelled capture must delete the temporary file, save nothing and finish.
        java.io.File temp = takePicture(cancelled, Activity.RESULT_CANCELED);
        assertFalse(temp.exists());
        assertFalse(new java.io.File(folder, "FP_1_7_111.jpg").exists());
        assertTrue(cancelled.isFinishing());

        Camera shot = org.robolectric.Robolectric.buildActivity(Camera.class, camera).setup().get();
        // An accepted capture must write the 1600x1200 picture to the folder, delete the temporary
        // file and finish.
        temp = takePicture(shot, Activity.RESULT_OK);
        assertFalse(temp.exists());
        java.io.File saved = new java.io.File(folder, "FP_1_7_111.jpg");
        assertTrue(saved.length() > 0);
        assertTrue(shot.isFinishing());

        assertTrue(saved.delete());
        // recreate destroys and rebuilds the activity before the result arrives, so the photo path
        // must survive recreation for the save below to succeed.
        org.robolectric.android.controller.ActivityController<Camera> recreated =
                org.robolectric.Robolectric.buildActivity(Camera.class, camera).setup().recreate();
        temp = takePicture(recreated.get(), Activity.RESULT_OK);
        assertFalse(temp.exists());
        assertTrue(saved.length() > 0);
        assertTrue(recreated.get().isFinishing());
    }

    static android.content.Context main() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Plays the camera app: writes a photo where it was asked to and returns the result. */
    static java.io.File takePicture(Camera camera, int result) throws Exception {
        // Writes a JPEG with java.awt to the Uri Camera put in its capture request, then delivers
        // the result code with no data intent.
        Intent request = shadowOf(camera).getNextStartedActivityForResult().intent;
        android.net.Uri out = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File photo = new java.io.File(out.getPath());
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(1600, 1200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", photo);
        shadowOf(camera).receiveResult(request, result, null);
        return photo;
    }

    @Test
    public void aChosenDateBecomesTheWorkingDateAndDaysBeforeTheLastSyncAreReadOnly() throws Exception {
        MainActivity main = App.mainScreen();
        App.openClass(main, 0, 1, "1A");
        Calendar yesterday = Calendar.getInstance();
        // Yesterday comes before the last sync, which loadCentralData ran today, so that day must
        // be read-only.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(main, yesterday);

        assertEquals(yesterday.get(Calendar.DAY_OF_MONTH), MainActivity.getCalendar().get(Calendar.DAY_OF_MONTH));
        assertEquals(main.getFormattedDate(), main.date.getText().toString());
        // Changing the date empties both static maps and hides the class panel.
        assertTrue(MainActivity.classPresenzaMap.isEmpty());
        assertTrue(MainActivity.classTurnoMap.isEmpty());
        assertEquals(View.INVISIBLE, main.class_show_layout.getVisibility());
        App.openClass(main, 0, 1, "1A");
        // For a read-only day every booking control stays hidden.
        for (int id : new int[]{R.id.book_canteen_all, R.id.book_canteen_none, R.id.book_canteen_save, R.id.book_canteen_radioGroup}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }

        pickDate(main, Calendar.getInstance());
        App.openClass(main, 0, 1, "1A");
        assertEquals(View.VISIBLE, main.findViewById(R.id.book_canteen_save).getVisibility());

        // After logout and a new login, picking yesterday must still update the date label in the
        // new MainActivity.
        shadowOf(main).clickMenuItem(R.id.logoutItem);
        MainActivity again = App.open(App.login(App.next(main, LoginActivity.class), App.USER, App.PASSWORD));
        pickDate(again, yesterday);
        assertEquals(again.getFormattedDate(), again.date.getText().toString());
    }

    static void pickDate(MainActivity main, Calendar day) {
        // A long click on the date opens the picker; the month is Calendar's zero-based value,
        // which DatePickerDialog also uses.
        main.date.performLongClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
