/*
 * Runs the screen for marking attendance and meal choices for one working date. A tree of schools
 * and classes loads on a worker thread from Database. Picking a class builds a row list of its
 * Presenza records; each row can be marked present and given a meal type or a tariff. Edits stay
 * in the static per-class maps classPresenzaMap and classTurnoMap, and the save button sends both
 * maps with the shared date c to Database.updateMensa. Changing the date clears both maps and
 * recomputes readOnlyMode against the last sync day. Sync runs Database.syncronize on a worker
 * thread behind a progress dialog, started from the menu, from sync(), or on create when the last
 * sync is a day or more old.
 */
package com.brinodex.moby;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ianywhere.ultralitejni12.ULjException;
import com.brinodex.moby.data.Presenza;
import com.brinodex.moby.data.Tariffa;
import com.brinodex.moby.data.User;
import com.brinodex.moby.data.Utenza;
import com.brinodex.moby.service.Database;
import com.brinodex.moby.service.PDFwriter;
import com.brinodex.moby.service.SyncObserverMoby;
import com.brinodex.moby.util.AlertPrenotazioneTariffa;
import com.brinodex.moby.util.CalendarDialog;
import com.brinodex.moby.util.ErrorDialogMaker;
import com.brinodex.moby.util.Tree;
import com.brinodex.moby.util.TreeAdapter;
import com.brinodex.moby.util.TreeAdapter.CustExpListview;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as an ExpandableListView child-click listener whose handler forwards to buildClass;
 * buildClass is also the rebuild path used by reloadClassView.
 */
public class MainActivity extends MobyBaseActivity implements OnChildClickListener
{
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 4742;
    /**
     * Log tag used by every log call here, including those made on worker threads.
     */
    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The Presenza list of the class shown now; it is static and replaced on each buildClass call,
     * so adapter rows and the all/none buttons read the latest class's list.
     */
    public static List<Presenza> list;
    @SuppressLint("UseSparseArrays")
    public final static HashMap<Integer, List<Presenza>> classPresenzaMap = new HashMap<Integer, List<Presenza>>();
    @SuppressLint("UseSparseArrays")
    final static HashMap<Integer, Integer> classTurnoMap = new HashMap<Integer, Integer>();
    /**
     * Time of the last sync; it is epoch zero when none is recorded, which makes the one-day check
     * at the end of onCreate true.
     */
    Calendar lastSync = Calendar.getInstance();
    /**
     * Logged-in user loaded in onCreate; its societa and commessa feed every Database query here,
     * so onCreate must have run before the menu is built or a class is opened.
     */
    public static User user;

    View class_show_layout;
    TextView date;
    TextView num_presenti;
    RadioGroup rb;
    ExpandableListView elv;
    Tree tree;
    TreeAdapter treeAdapter;
    ListView scholars;
    /**
     * True when the working date falls before the last sync day, as computed by isReadOnly; it
     * hides the save, all and none buttons and the turno group, and disables checkboxes and drag.
     */
    boolean readOnlyMode;

    /**
     * Written by the sync worker thread and read by the progress dialog's dismiss listener to
     * choose the follow-up dialog.
     */
    Boolean successful_sync = false;
    /**
     * Message of the last sync exception; the dismiss listener empties it after showing it, so
     * empty after a failed dismissal means the cancel button closed the dialog.
     */
    String syncError = "";
    
    /**
     * Working date shared statically through getCalendar and getFormattedITDate; onCreate sets it
     * from Database.getDate and updateDate moves it to midnight of a chosen day.
     */
    final static Calendar c = Calendar.getInstance();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        // The meal-tariff summary entry appears only when this societa and commessa use multiple
        // tariffs; buildClass uses the same test to choose a button or a spinner on each row.
        if (!Database.isTariffeMultiple(user.societa, user.commessa.id))
        {
            menu.findItem(R.id.pasti).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.logoutItem)
        {
            // Logout finishes this activity before starting LoginActivity; CLEAR_TOP removes
            // activities above an existing login screen in the task.
            finish();
            Intent toLogin = new Intent(this, LoginActivity.class);
            toLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(toLogin);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        if (item.getItemId() == R.id.syncItem)
        {
            // Same flow as sync(): a confirm dialog shows the last sync time, and its start button
            // opens the progress dialog and runs the sync on a worker thread.
            final ProgressDialog myDialog = new ProgressDialog(this);
            final AlertDialog.Builder ad = new AlertDialog.Builder(this);

            Date lastSyncDate = Database.getLastSyncDate();

            if (lastSyncDate != null)
            {
                // Weekday, day-month-year and time to the second, always with Italian names
                // whatever the app language.
                SimpleDateFormat dateFormatSync = new SimpleDateFormat("EEE dd-MM-yyyy HH:mm:ss", Locale.ITALIAN);
                ad.setTitle(getString(R.string.msg_ad) + " " + dateFormatSync.format(lastSyncDate));
            }
            else
            {
                ad.setTitle(getString(R.string.msg_ad) + " ");
            }
            myDialog.setMessage(getString(R.string.msg_start));
            myDialog.setCancelable(false);
            myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Progress runs 0 to 100; each handler message carries the percentage in arg1 and a
            // string resource id for the message in arg2.
            myDialog.setMax(100);
            myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.canc), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Leaving successful_sync false while syncError is empty makes the dismiss
                    // listener reopen the confirm dialog.
                    successful_sync = false;
                    dialog.dismiss();
                }
            });

            ad.setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    myDialog.show();
                    // Created on the UI thread inside the click handler, so messages posted by
                    // SyncObserverMoby are handled where the dialog may be updated.
                    final Handler handler = new Handler()
                    {
                        public void handleMessage(Message msg)
                        {
                            myDialog.setProgress(msg.arg1);
                            myDialog.setMessage(getText(msg.arg2));
                        }
                    };

                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                // Blocks this worker until the sync ends; only ULjException is
                                // caught, and both branches dismiss the dialog, which fires the
                                // dismiss listener below.
                                Database.syncronize(new SyncObserverMoby(handler), MainActivity.user);

                                successful_sync = true;
                                myDialog.dismiss();
                            }
                            catch (ULjException e)
                            {
                                e.printStackTrace();
                                Log.e(TAG, "Error while setup syncronization params.");
                                Log.e(TAG, e.getMessage());
                                myDialog.dismiss();
                                syncError = e.getLocalizedMessage();
                                successful_sync = false;
                            }
                        }
                    }.start();
                }
            });
            ad.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });

            ad.show();
            // Pop UP informational dialog after sync
            myDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                {
                    // Three outcomes: success shows a confirmation popup; no success and no error
                    // (cancel pressed) reopens the start dialog; an error shows its message once,
                    // then clears it so the next dismissal is not read as a failure.
                    if (successful_sync)
                    {
                        ErrorDialogMaker.syncPopup(MainActivity.this, R.string.msg_sync_made);
                    }
                    else if (syncError.isEmpty())
                    {
                        ad.show();
                    }
                    else
                    {
                        ErrorDialogMaker.popup(MainActivity.this, syncError);
                        syncError = "";
                    }

                }
            });

        }
        
        if (item.getItemId() == R.id.tableItem)
        {
            // Both summaries receive the displayed date text from getFormattedDate, not the
            // Calendar itself.
            showRiepilogo(user, date.getText(), "prenotazioni");
        }

        if (item.getItemId() == R.id.pasti)
        {
            showRiepilogo(user, date.getText(), "pasti");
        }
        
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens RiepilogoPrenotazioni with the user's identity, commessa and date text as extras; from
     * is "prenotazioni" for the booking table or "pasti" for the meal-tariff summary.
     */
    private void showRiepilogo(User user, CharSequence data, String from)
    {
        Intent intent = new Intent(this, RiepilogoPrenotazioni.class);

        intent.putExtra("from", from);
        intent.putExtra("data_formated", data);        
        intent.putExtra("user", user.user);
        intent.putExtra("commessa", user.commessa.info);
        intent.putExtra("id_commessa", user.commessa.id);
        intent.putExtra("societa", user.societa);
        
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Create MainActivity");

        // The shared calendar must be set before isReadOnly and getFormattedDate read it below.
        Date d = Database.getDate();
        c.setTime(d);

        // No last sync date counts as never synchronized.
        d = Database.getLastSyncDate();
        lastSync.setTime(d != null ? d : new Date(0));

        // Set the readOnlyMode
        this.readOnlyMode = isReadOnly(c, lastSync);

        Intent intent = this.getIntent(); 
        // The user name is read from the launching intent's extras under the key given by
        // R.string.intent_user.
        String user_name = intent.getExtras().getString(this.getString(R.string.intent_user));
        // Set company, school and department used
        user = Database.getUser(user_name, "1");

        // The title is replaced by a custom view holding the date, the commessa info in green, and
        // the user name with the app version.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);

        date = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_date);
        date.setPadding(10, 10, 5, 5);
        date.setText(getFormattedDate());

        date.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press on the date opens the CalendarDialog date picker.
                CalendarDialog.popup(MainActivity.this);
                return true;
            }
        });

        final TextView commessa = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_commessa);
        commessa.setPadding(10, 10, 5, 5);
        commessa.setText(user.commessa.info);
        commessa.setTextColor(Color.GREEN);

        final TextView utente = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_utente);
        utente.setPadding(10, 10, 5, 5);
        utente.setText(user.user + " v" + Database.appVersionName);

        setContentView(R.layout.book_canteen);

        // -1 marks that no class is selected yet.
        TreeAdapter.selectedClass = -1;

        // Creating the dialog to show
        // while populate the tree on focus
        final ProgressDialog dial = new ProgressDialog(this);
        // The dialog blocks input until the tree thread finishes; its dismissal is the signal that
        // tree is assigned.
        dial.setCancelable(false);
        dial.setMessage(getText(R.string.loading_tree));
        dial.show();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        @SuppressWarnings("unused")
        int densityDpi = metrics.densityDpi;

        // Runs after the loader thread dismisses the dialog, so tree is already set when the
        // adapter is built from it.
        dial.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {   
                elv = (ExpandableListView) findViewById(R.id.ParentLevel);
                treeAdapter = new TreeAdapter(MainActivity.this, tree);
                elv.setAdapter(treeAdapter);
                elv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                elv.setOnGroupClickListener(new OnGroupClickListener()
                {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                    {
                      // Collapsing every group before expanding the clicked one keeps at most one
                      // school open; returning true stops the list's own expand/collapse toggle.
                      for (int i = 0; i < treeAdapter.getGroupCount(); i++)
                        elv.collapseGroup(i);

                      elv.expandGroup(groupPosition);
                      return true;
                    }
                });
                
                // Captures the tree loaded at this point for the print handler.
                final Tree t = tree;
                
                // Implemento il longClick su ogni child della v_struct_std
                // per stampare la lista di presenze della classe selezionata
                elv.setOnItemLongClickListener(new OnItemLongClickListener()
                {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3)
                    {   
                        // 1. Recupero l'id della classe selezionata
                        final TextView id_txt = (TextView) v.findViewById(R.id.tree_row_id);                        
                        // The row id text holds two numbers separated by a space; for example "12
                        // 34" gives school_dep 12 and classe 34, and text without two numeric
                        // parts makes parseInt throw.
                        String id_full[] = id_txt.getText().toString().split(" ", 2);
                        
                        int school_dep = Integer.parseInt( id_full[0] );
                        int classe = Integer.parseInt( id_full[1] );
                        
                        // 2. Creazione del file da stampare
                        PDFwriter.print(MainActivity.this, v.getContext(), t, school_dep, classe );
                        
                        return true;
                    }
                });

            }            
        });

        
        // Load the tree in background
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the UI thread; dismissing the dialog here fires the listener above.
                tree = Database.getRootTree(MainActivity.user);
                dial.dismiss();
            }
        }).start();
        
        
        // ListView for the scholars of a class
        scholars = (ListView) findViewById(R.id.list_class);
        // Container of the class controls; buildClass shows it only when the class has at least
        // one Presenza.
        class_show_layout = findViewById(R.id.classe_layout);

        // Search button
        Button search = (Button) this.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Request code 1; onActivityResult ignores the code and checks only RESULT_OK and
                // a "classi" extra.
                Intent mainIntent = new Intent(v.getContext(), SearchActivity.class);

                mainIntent.putExtra("societa", user.societa);
                startActivityForResult(mainIntent, 1);

                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        // RadioButton for the order's menu
        rb = (RadioGroup) findViewById(R.id.book_canteen_radioGroup);
        rb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Turns the checked button into its position: the group's first child is turno 1,
                // the second is turno 2, and so on. The value is stored for the selected class and
                // sent on save.
                int radioButtonID = rb.getCheckedRadioButtonId();
                View radioButton = rb.findViewById(radioButtonID);
                int nr_turno = rb.indexOfChild(radioButton) + 1;
                
                classTurnoMap.put(TreeAdapter.selectedClass, nr_turno);
            }
        });

        // Shows "present/total" for the selected class through updateNumPresenze.
        num_presenti = (TextView) findViewById(R.id.numpresenti);


        // Check if this app has a day without a syncronization, if it is the case
        // a sync is launched
        if (Calendar.getInstance().getTimeInMillis() - lastSync.getTimeInMillis() >= 1000 * 60 * 60 * 24)
        {
            // 1000*60*60*24 is 86,400,000 ms, so the sync prompt opens when the last sync is a
            // full day or more old; with no recorded sync, lastSync is epoch zero and the prompt
            // always opens.
            this.sync();
        }
    }

    /**
     * Utenza type last seen while building rows; the adapter compares it with the next row's type
     * to place separators, so it must be reset before each new list is drawn.
     */
    private String sTipologiaPrec = "";
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        Log.e(TAG, "Click su classe: " + groupPosition + " " + childPosition + " " + id);

        sTipologiaPrec = "";
        
        // The tree child id is the class id that keys both caches.
        boolean res = buildClass(id, childPosition);

        return res;
    }

    /**
     * Builds the row list and wires the action buttons for one class. childPosition locates the
     * class's row in the school's own list so it can be recolored after save; -1 skips that step.
     */
    @SuppressLint("UseSparseArrays")
    public boolean buildClass(long id, int childPosition)
    {
        final Integer classe = (int) id;
        final Integer iChildPosition = childPosition;
        
        // Ricerco se le tariffe del pasto sono multiple
        final boolean isTariffeMultiple = Database.isTariffeMultiple(user.societa, user.commessa.id);
        
        // Stored before loading so updateTurno and the radio listener key on this class.
        TreeAdapter.selectedClass = classe;

        final User u = user;
        
        // Ricerco la lista di presenze per una classe
        Log.e(TAG, "build classe: ");
        // Loads from Database only on a class's first visit; later visits reuse the cached list,
        // keeping unsaved checkbox and meal choices.
        list = classPresenzaMap.get(classe) == null ? Database.getPresenze(Database.populateClass(u.societa, u.commessa.struttura, classe.intValue(), u.commessa.id)) : classPresenzaMap.get(classe);

        Log.i(TAG, "Presenze: " + String.valueOf(list.size()));
        
        // Put the list to the global variable for local usage
        if (classPresenzaMap.get(classe) == null)
        {
            classPresenzaMap.put(classe, list);
        }
        
        // Check if the selected class has any scholar or not
        if (list.size() != 0)
        {
            // INVISIBLE keeps the layout space while hiding the controls for an empty class.
            class_show_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            class_show_layout.setVisibility(View.INVISIBLE);
        }
        
        final MainActivity activity = this;
        
        // Rows are built straight from the static list; each getView call inflates a new row and
        // binds it to one Presenza and its Utenza.
        ListAdapter adapter = new ListAdapter()
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rowView = inflater.inflate(R.layout.row_layout, parent, false);
                final Presenza presenza = list.get(position);

                final Utenza selectedUtenza = presenza.getUtenza();
                
                Utenza nextUtenza = null;
                // Controllo se esiste un altro elemento dopo di me, se ci sono non chiamo list.get(i+1)
                if (position != list.size() - 1)
                {
                	// Salvo l'utenza del prox elemento nella lista
                	nextUtenza = list.get(position + 1).getUtenza();
                }
                
                final TextView seq = (TextView) rowView.findViewById(R.id.row_seq);
                final TextView surname = (TextView) rowView.findViewById(R.id.row_surname);
                final TextView name = (TextView) rowView.findViewById(R.id.row_name);
                final TextView birthdate = (TextView) rowView.findViewById(R.id.row_birthdate);
                final TextView etiquette = (TextView) rowView.findViewById(R.id.row_txt_tipo_pasto);

                final ImageView img_saldo = (ImageView) rowView.findViewById(R.id.img_saldo);
                final Spinner sTipoPasto = (Spinner)rowView.findViewById(R.id.row_tipo_pasto);
                final Button buttonTipoPasto = (Button)rowView.findViewById(R.id.row_btipo_pasto);
                
                final View typeSeparator = rowView.findViewById(R.id.row_type_separator);
  
                // The first row after a reset takes its own type as the reference. With types A,
                // A, B: row 0 stores A and its next is A, so no separator; row 1's next is B, so
                // row 1 shows the separator and B becomes the reference. The result depends on the
                // order rows are requested, because the field carries over between calls.
                if (sTipologiaPrec.equals(""))
                {
                	sTipologiaPrec = selectedUtenza.tipo;
                }
                if (nextUtenza != null)
                {
                	if (!sTipologiaPrec.equals(nextUtenza.tipo))
                	{
                		typeSeparator.setVisibility(View.VISIBLE);
                		sTipologiaPrec = nextUtenza.tipo;	
                	}
                }
                
                // The meal-type label is cleared and hidden on every row.
                etiquette.setVisibility(View.INVISIBLE);
                etiquette.setText("");
                final CheckBox cb = (CheckBox) rowView.findViewById(R.id.row_checkBox);
  
				
                // Setto lo stato del semaforo SALDO
                if (presenza.getUtenza().saldo < 0)
                {
                    // A negative saldo hides the balance indicator; zero or positive leaves it as
                    // inflated.
                    img_saldo.setVisibility(View.INVISIBLE);
                }

                // Each Utenza needs at least one Tariffa, and only the first is read. Spinner
                // positions 1 and 2 match INBIANCO and ALTERNATIVO in the selection handler below,
                // and either one marks the tariff selected.
                if (selectedUtenza.lsTariffa.get(0).isPastoInbianco()) 
                {
                	sTipoPasto.setSelection(1);
                	selectedUtenza.lsTariffa.get(0).selected = true;
                }
                if (selectedUtenza.lsTariffa.get(0).isPastoAlternativo())
                {
                	sTipoPasto.setSelection(2);
            		selectedUtenza.lsTariffa.get(0).selected = true;
                }
                
                // A present row gets one meal control: the tariff button when multiple tariffs
                // apply, otherwise the spinner. An absent row gets neither.
                if (presenza.isPresente())
                {
                	if (isTariffeMultiple)
                	{
                		// Tariffe multiple, spinner assente, usare il bottone per la scelta della tariffa
                		buttonTipoPasto.setVisibility(View.VISIBLE);
                		sTipoPasto.setVisibility(View.GONE);
                	}
                	else 
                	{
                		// Sulla riga ci deve essere lo spinner per poter vedere la voce selezionata
                		sTipoPasto.setVisibility(View.VISIBLE);
                		buttonTipoPasto.setVisibility(View.GONE);
                	}
                }
                else
                {
            		sTipoPasto.setVisibility(View.GONE);
            		buttonTipoPasto.setVisibility(View.GONE);
                }
                
                if (isTariffeMultiple)
                {
                	buttonTipoPasto.setOnClickListener(new OnClickListener()
				    {
						@Override
						public void onClick(View v) 
						{
							// The dialog is given this Presenza and the button, and the tariff
							// choice is made there.
							AlertPrenotazioneTariffa alertPrenotazioneTariffa = new AlertPrenotazioneTariffa(activity, presenza, buttonTipoPasto);
							alertPrenotazioneTariffa.show();
						}
				    });
                }
                else
                {
                	sTipoPasto.setOnItemSelectedListener(new OnItemSelectedListener()
                	{

						@Override 
						public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3)
						{
		                    // Gestisco l'item selezionato
							if (pos==0)
							{
								selectedUtenza.lsTariffa.get(0).pastoSelected = Tariffa.SPECIAL_PASTO.NORMALE;
							}
							else if (pos==1)
							{
								selectedUtenza.lsTariffa.get(0).pastoSelected = Tariffa.SPECIAL_PASTO.INBIANCO;	
							}
							else if (pos==2)
							{
								selectedUtenza.lsTariffa.get(0).pastoSelected = Tariffa.SPECIAL_PASTO.ALTERNATIVO;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0)
						{
							
						}
                	});
                }

                seq.setText(String.valueOf(selectedUtenza.seq));
                name.setText(selectedUtenza.nome);
                surname.setText(selectedUtenza.cognome);
                String date = CalendarDialog.formatDate(selectedUtenza.dataNascita);
                birthdate.setText(date);
                
                // Set before the listener is attached, so the initial state does not run the
                // handler or change presence and counts.
                cb.setChecked(presenza.isPresente());
                
                cb.setVisibility(View.VISIBLE);

                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
                {
                	
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
                    {
                        Log.d(TAG, "== onCheckedChanged ==");
                        View v = (View) buttonView.getParent();                        
                        seq.setTextColor(Color.WHITE);
            
                        // Aggiorno lo stato attuale
                        presenza.setPresente(isChecked);

                        // Checking shows the control for the current tariff mode, paints the text
                        // white and selects the first tariff; a tariff already chosen in the
                        // dialog turns the button green. Unchecking hides both controls, paints
                        // red and deselects the first tariff without touching pastoSelected.
                        if (isChecked)
                        {
                        	if (isTariffeMultiple)
                        	{
                        		buttonTipoPasto.setVisibility(View.VISIBLE);
                        	}
                        	else 
                        	{
                        		sTipoPasto.setVisibility(View.VISIBLE);
                        	}

                        	name.setTextColor(Color.WHITE);
                            surname.setTextColor(Color.WHITE);
                            birthdate.setTextColor(Color.WHITE);

                            selectedUtenza.lsTariffa.get(0).selected = true;
                            
                            if (selectedUtenza.hasSelectedTariffaFromAlert())
                            {
                                buttonTipoPasto.setBackgroundColor(Color.GREEN);
                                buttonTipoPasto.setTextColor(Color.BLACK);                            	
                            }
                        }
                        else
                        {
                        	sTipoPasto.setVisibility(View.GONE);
                        	buttonTipoPasto.setVisibility(View.GONE);

                        	name.setTextColor(Color.RED);
                            surname.setTextColor(Color.RED);
                            birthdate.setTextColor(Color.RED);

                            selectedUtenza.lsTariffa.get(0).selected = false;
                        }

                        v.invalidate();

                        // Recounts from the cached list, which holds the same Presenza objects the
                        // rows edit, so the counter shows the new state.
                        updateNumPresenze(classPresenzaMap.get(classe));
                        
                    }
                });
                
                

                // Implemento il dragDrop su ogni utente della classe selezionata
                // passando l'id dell'utente "draggato"
                if (!readOnlyMode) {
                // In edit mode a long press starts a drag. Its clip data carries the Utenza id as
                // text in a second item after the empty plain-text item from newPlainText, and the
                // row view itself is the local state.
                rowView.setOnLongClickListener(new OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view) 
                    {
                        ClipData plain = ClipData.newPlainText("", "");
                        plain.addItem(new Item(presenza.getUtenza().id + ""));

                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                        view.startDrag(plain,                   // data to be dragged
                                shadowBuilder,  // drag shadow
                                view,           // local data about the drag and drop operation
                                0               // no needed flags
                                );
                        return true;
                    }
                });
                }

                if (readOnlyMode)
                {
                    // Read-only rows cannot be toggled, and no drag listener is set on them.
                    cb.setClickable(false);

                    sTipoPasto.setClickable(false);
                }

                seq.setTextColor(Color.WHITE);
                
                //Setto i colori sulla base dell'utente prenotato
                if (!presenza.isPresente())
                {
                    // Absent rows use red text and present rows white, the same colors the
                    // checkbox handler applies.
                    name.setTextColor(Color.RED);
                    surname.setTextColor(Color.RED);
                    birthdate.setTextColor(Color.RED);
                }
                else
                {
                    name.setTextColor(Color.WHITE);
                    surname.setTextColor(Color.WHITE);
                    birthdate.setTextColor(Color.WHITE);
                }

                return rowView;
            }

            @Override
            public boolean isEmpty()
            {
                if (list.isEmpty())
                    return true;
                else
                    return false;
            }

            @Override
            public int getViewTypeCount()
            {
                return 1;
            }

            @Override
            public int getItemViewType(int position)
            {
                return position;
            }

            @Override
            public Object getItem(int location)
            {
                return location;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public int getCount()
            {
                return list.size();
            }

            @Override
            public boolean hasStableIds()
            {
                return true;
            }

            @Override
            public boolean isEnabled(int position)
            {
                return true;
            }

            // Observers are not stored, so changes to list appear only when views are invalidated,
            // as the all and none buttons do.
            @Override
            public void registerDataSetObserver(DataSetObserver observer)
            {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer)
            {
            }

            @Override
            public boolean areAllItemsEnabled()
            {
                return false;
            }

        };

        // Replaces the adapter of any class shown before.
        scholars.setAdapter(adapter);

        Button all = (Button) findViewById(R.id.book_canteen_all);
        // Each buildClass call replaces this listener, and the new one captures the current class
        // id for the counter.
        all.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                for(Presenza p : list)
                {
                	// Only Utenze with statoPlan 0 or 1 are marked present with the first tariff
                	// selected; any other statoPlan is set absent and deselected, so this button
                	// can also clear bookings.
                	if (p.getUtenza().statoPlan == 0 || p.getUtenza().statoPlan == 1)
                	{
	                	p.setPresente(true);
	                	p.getUtenza().lsTariffa.get(0).selected = true;
                	}
                	else
                	{
	                	p.setPresente(false);
	                	p.getUtenza().lsTariffa.get(0).selected = false;
                	}
                }
                // Redraws rows so the checkboxes pick up the new Presenza states.
                scholars.invalidateViews();
                updateNumPresenze(classPresenzaMap.get(classe));
            }
        });

        Button none = (Button) findViewById(R.id.book_canteen_none);
        none.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                for(Presenza p : list)
                {
                	// Resetto presenza
                	p.setPresente(false);

                	// Resettare Tariffe, selected e pastoSelected
                	for (Tariffa tf : p.getUtenza().lsTariffa)
                	{
                		// Every tariff is deselected and set back to NORMALE, not only the first.
                		tf.selected = false;
                		tf.pastoSelected = Tariffa.SPECIAL_PASTO.NORMALE;
                	}
                }
                scholars.invalidateViews();
                // Resets the turno choice; if turno 1 was not already checked, the radio listener
                // stores 1 for the selected class.
                rb.check(R.id.turno1);
                updateNumPresenze(classPresenzaMap.get(classe));
            }
        });

        Button save = (Button) findViewById(R.id.book_canteen_save);
        save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StringBuilder toast_msg = new StringBuilder();

                // Now i write the statements for updating the database
                if (Database.updateMensa(classPresenzaMap, classTurnoMap, c.getTime(), u))
                {
                    toast_msg.append(getString(R.string.toast_save_msg));
                    Toast.makeText(v.getContext(), toast_msg, Toast.LENGTH_SHORT).show();
                    
                    // Now i colourful the num present of class item
                    // Get the last child class item
                    if( (TreeAdapter.listMap.containsKey(classe) && iChildPosition != -1))
                    {
		                // Reached only when childPosition is not -1; the child is read at
		                // childPosition + 1 in the school's own list.
		                View last_child = TreeAdapter.listMap.get(TreeAdapter.selectedClass).getChildAt(iChildPosition+1);		                
		                TextView classMenu = (TextView) last_child.findViewById(R.id.tree_row_txt);

                       int num_presenze = getNumPresenze(classPresenzaMap.get(classe)); 
		               Log.e("moby", classMenu.getText()+":"+num_presenze);
		            
		               // Blue marks a class with at least one present Utenza and records it as
		               // saved in the tree; zero present reverts the row to white and unsaved.
		               if( num_presenze> 0)
		               {
		                   classMenu.setTextColor(Color.BLUE);
		                   tree.setClasseSaved(classe, true);
		               }
		               else
		               {
		                   classMenu.setTextColor(Color.WHITE);
		                   tree.setClasseSaved(classe, false);
		               }
                    }
                    
                    // Read the parameter for taking/not a photo, the path and the directory
                	HashMap<String,String> hParametri = Database.getParametriApp(MainActivity.user.societa,MainActivity.user.commessa.id);
                	// A missing FP_ABILITA_FOTO parameter counts as "0", so the camera opens only
                	// when the value is exactly "1".
                	String sAbilitaCamera = hParametri.get("FP_ABILITA_FOTO");
                	if (sAbilitaCamera == null)
                		sAbilitaCamera = "0";
                	if (sAbilitaCamera.equals("1"))
                	{
                		Intent iCamera = new Intent(MainActivity.this, Camera.class);
                		
                		String sSDCard = hParametri.get("FP_SDCARD");
                		// The FP_SDCARD extra is true only for the value "1".
                		boolean bSDCard = sSDCard.equals("1");
                		
                		String sDirectory = hParametri.get("FP_CARTELLA");
                		iCamera.putExtra("FP_SDCARD", bSDCard);
                		iCamera.putExtra("FP_CARTELLA", sDirectory);
                		iCamera.putExtra("SOCIETA", MainActivity.user.societa);
                		iCamera.putExtra("COMMESSA", MainActivity.user.commessa.id);
                		iCamera.putExtra("CLASSE", classe);
                		
                		startActivity(iCamera);            		
                	}
                }
                else
                {
                    Toast.makeText(v.getContext(), MainActivity.this.getString(R.string.errorToSave), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Read-only mode hides the all, none and save buttons and the turno group while keeping
        // their space in the layout.
        if (readOnlyMode)
        {
                all.setVisibility(View.INVISIBLE);
                none.setVisibility(View.INVISIBLE);
                save.setVisibility(View.INVISIBLE);

                rb.setVisibility(View.INVISIBLE);
        }
        else
        {
                all.setVisibility(View.VISIBLE);
                none.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);

                rb.setVisibility(View.VISIBLE);
        }

        // Must come after selectedClass is set, since it reads and fills classTurnoMap for that
        // class.
        updateTurno();
        
        // Redraws the school's own list so it reflects the current state of this class.
        if (TreeAdapter.listMap.containsKey(classe))
        {
	        ListView lv = TreeAdapter.listMap.get(classe);
	        lv.invalidateViews();        
        }
        
        updateNumPresenze(classPresenzaMap.get(classe));
        
        return true;
    }

    /**
     * Uses the cached turno for the selected class, otherwise reads it from Database and caches
     * it. Values 1 to 4 check the matching radio button, which makes the radio listener store the
     * same value again; any other value leaves the group unchanged.
     */
    private void updateTurno()
    {
        int turno;
        if (classTurnoMap.containsKey(TreeAdapter.selectedClass)) 
        {
            turno = classTurnoMap.get(TreeAdapter.selectedClass);
        }
        else
        {
            turno = Database.getTurno(Integer.parseInt(user.societa), user.commessa.id, user.commessa.struttura, TreeAdapter.selectedClass);
            classTurnoMap.put(TreeAdapter.selectedClass, turno);
        }

        switch (turno)
        {
        case 1:
            rb.check(R.id.turno1);
            break;
        case 2:
            rb.check(R.id.turno2);
            break;
        case 3:
            rb.check(R.id.turno3);
            break;
        case 4:
            rb.check(R.id.turno4);
            break;
        default:
            break;
        }
    }

    /**
     * Exposes the shared working date; changing it through this reference skips the refresh that
     * updateDate performs.
     */
    public static Calendar getCalendar()
    {
        return c;
    }

    /**
     * Gives "DAYNAME, D MONTHNAME YYYY" in upper case, with names in the language set by
     * R.string.language (IT, EN or DE).
     */
    public String getFormattedDate()
    {
        String lang = this.getString(R.string.language);
        Locale loc = null;
        if (lang.compareTo("IT") == 0)
            loc = Locale.ITALIAN;
        else if (lang.compareTo("EN") == 0)
            loc = Locale.ENGLISH;
        else if (lang.compareTo("DE") == 0)
            loc = Locale.GERMAN;
        
        String date = "";
        date += c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, loc);
        date += ", " + c.get(Calendar.DATE);
        date += " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, loc);
        date += " " + c.get(Calendar.YEAR);

        return date.toUpperCase();
    }

    /**
     * Same format as getFormattedDate, but always Italian and static, so it needs no instance.
     */
    public static String getFormattedITDate()
    {
        Locale loc = Locale.ITALIAN;

        String date = "";
        date += c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, loc);
        date += ", " + c.get(Calendar.DATE);
        date += " " + c.getDisplayName(Calendar.MONTH, Calendar.LONG, loc);
        date += " " + c.get(Calendar.YEAR);

        return date.toUpperCase();
    }

    /**
     * Moves the working date to the given day; month is zero-based as Calendar expects, so month 2
     * is March.
     */
    @SuppressLint("NewApi")
    public void updateDate(int year, int month, int day)
    {
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        // Zeroing the time fields leaves only the day in c.getTime(), which save passes to
        // updateMensa.
        c.set (Calendar.HOUR_OF_DAY, 0);
        c.set (Calendar.MINUTE, 0);
        c.set (Calendar.SECOND, 0);
        c.set (Calendar.MILLISECOND, 0);

        date.setText(getFormattedDate());
        date.invalidate();

        // Cached presences and turni belong to the old date, so they are all dropped and reloaded
        // on the next class pick; unsaved edits are lost.
        TreeAdapter.selectedClass = -1;
        classPresenzaMap.clear();
        classTurnoMap.clear();

        // Relies on the tree having loaded, because treeAdapter is created only in the loading
        // dialog's dismiss listener.
        treeAdapter.invalidateLists();

            for(int i=0; i < treeAdapter.getGroupCount(); i++)
                elv.collapseGroup(i);
            class_show_layout.setVisibility(View.INVISIBLE);

        // Recomputed here, but controls already built keep their state until the next buildClass.
        readOnlyMode = isReadOnly(c, lastSync);

        // The toast shows the zero-based month, so March appears as 2.
        Toast.makeText(this, c.get(Calendar.YEAR) + " " + c.get(Calendar.MONTH) + " " + c.get(Calendar.DAY_OF_MONTH) + " ReadOnly " + readOnlyMode, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation, then runs Database.syncronize on a worker thread with progress
     * updates. The dismiss listener afterwards shows success, the error text, or the confirm
     * dialog again after a cancel.
     */
    public void sync()
    {
        final ProgressDialog myDialog = new ProgressDialog(this);
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);

        Date lastSyncDate = Database.getLastSyncDate();
        if (lastSyncDate != null)
        {
            SimpleDateFormat dateFormatSync = new SimpleDateFormat("EEE dd-MM-yyyy HH:mm:ss", Locale.ITALIAN);
            ad.setTitle(getString(R.string.msg_ad) + " " + dateFormatSync.format(lastSyncDate));
        }
        else
        {
            ad.setTitle(getString(R.string.msg_ad) + " ");
        }
        myDialog.setMessage(getString(R.string.msg_start));
        myDialog.setCancelable(false);
        myDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        myDialog.setMax(100);
        myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.canc), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                successful_sync = false;
                dialog.dismiss();
            }
        });

        ad.setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                myDialog.show();
                final Handler handler = new Handler()
                {
                    public void handleMessage(Message msg)
                    {
                        myDialog.setProgress(msg.arg1);
                        myDialog.setMessage(getText(msg.arg2));
                    }
                };

                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // Only ULjException is caught, and both branches set the flags before
                            // dismissing the dialog.
                            Database.syncronize(new SyncObserverMoby(handler), MainActivity.user);

                            successful_sync = true;
                            myDialog.dismiss();
                        }
                        catch (ULjException e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, "Error while setup syncronization params.");
                            Log.e(TAG, e.getMessage());
                            myDialog.dismiss();
                            syncError = e.getLocalizedMessage();
                            successful_sync = false;
                        }
                    }
                }.start();
            }
        });
        ad.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        ad.show();
        // Pop UP informational dialog after sync
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                // Success takes priority; after a failure, an empty syncError reopens the start
                // dialog.
                if (successful_sync)
                {
                    ErrorDialogMaker.syncPopup(MainActivity.this, R.string.msg_sync_made);
                }
                else if (syncError.isEmpty())
                {
                    ad.show();
                }
                else
                {
                    ErrorDialogMaker.popup(MainActivity.this, syncError);
                    syncError = "";
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e(TAG, "ActivityResult: " + requestCode + resultCode + data);

        // Only the first class in "classi" is used, so the array must not be empty. p.x is used
        // as the group index in elv, and the school's own list has its first group opened.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("classi"))
        {
            int[] classi = data.getExtras().getIntArray("classi");

            // Maps the class id to a point whose x is the group index in elv; the point also keys
            // the school's nested list in schoolViews.
            Point p = TreeAdapter.classToSchoolInstitute.get(classi[0]);
            CustExpListview ls = TreeAdapter.schoolViews.get(p);

            if(!elv.isGroupExpanded(p.x))
                elv.expandGroup(p.x);

            if(!ls.isGroupExpanded(0))
                ls.expandGroup(0);
        }
    }

    public void reloadClassView(int classe)
    {
        // -1 stands for the currently selected class.
        if(classe == -1)
            classe = TreeAdapter.selectedClass;

        // Remove the list and its turno from maps
        // Those will be reloaded on clicking on class in the tree.
        classPresenzaMap.remove(classe);
        classTurnoMap.remove(classe);

        // When another class is named, the selected class is cleared too, so the rebuild below
        // reloads it from Database.
        if (classe != TreeAdapter.selectedClass)
        {
            classPresenzaMap.remove(TreeAdapter.selectedClass);
            classTurnoMap.remove(TreeAdapter.selectedClass);
        }


        // Rebuilds with childPosition -1, which skips the tree row recoloring on save.
        buildClass(TreeAdapter.selectedClass, -1);
    }

    /**
     * Compares calendar days only and ignores time: true when today is before the sync day, false
     * on the same day or later. For example, with the same year and month, day 10 against sync day
     * 12 gives true, day 12 against 12 gives false, and an earlier month or year gives true.
     */
    public boolean isReadOnly(Calendar today, Calendar syncDate)
    {
        int y1 = today.get(Calendar.YEAR);
        int y2 = syncDate.get(Calendar.YEAR);

        int m1 = today.get(Calendar.MONTH);
        int m2 = syncDate.get(Calendar.MONTH);

        int d1 = today.get(Calendar.DAY_OF_MONTH);
        int d2 = syncDate.get(Calendar.DAY_OF_MONTH);

        if (y1 > y2)
        {
            return false;
        }
        else if (y1 == y2)
        {
            if (m1 > m2)
            {
                return false;
            }
            else if (m1 == m2)
            {
                if (d1 < d2)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sends the whole task to the background instead of finishing, so this activity and its
        // static caches stay in place.
        moveTaskToBack(true);
    }

    /**
     * Writes "present/total" to num_presenti; for example, 3 present out of 5 gives "3/5" and an
     * empty list gives "0/0". A null list leaves the text unchanged.
     */
    private void updateNumPresenze(List<Presenza> l)
    {
	    int n=0;
	    int m=0;
	    if (l!=null){

		    Iterator<Presenza> it = l.iterator();

		    while(it.hasNext())
		    {
		    	Presenza presenza = it.next();
		    	m++;
		    	if(presenza.isPresente())
		    		n++;
		    }
		    num_presenti.setText(n+ "/" + m);
		    num_presenti.invalidate();
	    }

    }
    
    /**
     * Counts only present entries, and gives 0 for null; save uses the count to choose the tree
     * row color.
     */
    private int getNumPresenze(List<Presenza> l)
    {
	    int n=0;
	    if (l!=null){
		    Iterator<Presenza> it = l.iterator();

		    while(it.hasNext())
		    {
		    	Presenza presenza = it.next();
		    	if(presenza.isPresente())
		    		n++;
		    }
	    }
	    
        return n;

    }
}
