/*
 * Shows a summary list for one company and commessa, split by school. The intent extras give the
 * summary kind ("from"), the user, the commessa label and id, the company and a formatted date;
 * the label values fill a custom action bar. The schools are loaded once into a final list that
 * backs an inline SpinnerAdapter. Choosing a school rebuilds the ListView adapter, from
 * getRiepilogoPasti when the kind is "pasti" and from getRiepilogoPrenotazioniBySchool otherwise.
 * Before any choice the list is filled for the first school or, when there are no schools, from
 * getRiepilogoPrenotazioni for the whole commessa.
 */
package com.brinodex.moby;

import android.app.ActionBar;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brinodex.moby.data.Scuola;
import com.brinodex.moby.service.Database;
import com.brinodex.moby.util.AdapterRiepilogo;

import java.util.List;

public class RiepilogoPrenotazioni extends MobyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String riepilogoType = getIntent().getStringExtra("from");
        final String i_user = getIntent().getStringExtra("user");
        final String i_commessa = getIntent().getStringExtra("commessa");
        // Falls back to 0 when the extra is missing.
        final int id_commessa = getIntent().getIntExtra("id_commessa",0);
        final String i_societa = getIntent().getStringExtra("societa");
        final String i_data = getIntent().getStringExtra("data_formated");

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        TextView date = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_date);
        date.setTextColor(Color.WHITE);
        date.setPadding(10, 10, 5, 5);
        date.setText(i_data);

        TextView commessa = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_commessa);
        commessa.setPadding(10, 10, 5, 5);
        commessa.setText(i_commessa);
        commessa.setTextColor(Color.GREEN);

        TextView utente = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_utente);
        utente.setPadding(10, 10, 5, 5);
        // Shows the user name followed by the app version, as "<user> v<version>".
        utente.setText(i_user+" v"+ Database.appVersionName);

        setContentView(R.layout.riepilogo_prenotazioni);

        Spinner chooseSchool = (Spinner) findViewById(R.id.choose_school);
        chooseSchool.setBackgroundColor(getResources().getColor(R.color.white));
        chooseSchool.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        // Loaded once; the adapter and the listener below read this same list, so it is not
        // refreshed while the screen is open.
        final List<Scuola> schools = Database.getSchoolsInRiepilogoPrenotazioni(i_societa, id_commessa);
        chooseSchool.setAdapter(new SpinnerAdapter() {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Scuola item = schools.get(position);
                View scuolaView;
                // A recycled row is reused as it is; its text is always reset below from the
                // school's description.
                if (convertView != null) scuolaView = convertView;
                else scuolaView = getLayoutInflater().inflate(R.layout.scuola_chooser_view, null);
                scuolaView.setBackgroundColor(getResources().getColor(R.color.white));

                TextView textView = (TextView) scuolaView.findViewById(R.id.schoolView);
                textView.setText(item.getDesc());
                return scuolaView;
            }

            // The school list never changes after loading, so there is nothing to notify and
            // observers are not kept.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {

            }

            @Override
            public int getCount() {
                return schools.size();
            }

            @Override
            public Object getItem(int position) {
                return schools.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Item ids are the school ids, which is what hasStableIds promises.
                return schools.get(position).getId();
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the dropdown row and prefixes its text. Because getDropDownView first
                // resets the text to the description, a recycled view showing "Scuola: A" becomes
                // "Scuola: B", not a doubled prefix.
                View scuolaView = getDropDownView(position, convertView, parent);
                TextView textView = (TextView) scuolaView.findViewById(R.id.schoolView);
                textView.setText("Scuola: "+textView.getText());
                return scuolaView;
            }

            @Override
            public int getItemViewType(int position) {
                // IGNORE_ITEM_VIEW_TYPE tells the adapter view not to recycle these rows.
                return IGNORE_ITEM_VIEW_TYPE;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return schools.isEmpty();
            }
        });
        final ListView ls_riepilogo = (ListView) findViewById(R.id.ls_riepilogo);

        chooseSchool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same schools list the adapter serves, so it maps straight
                // to the chosen school.
                Scuola scuola = schools.get(position);

                // Only the exact string "pasti" selects the meal summary; any other "from" value
                // gets the booking summary.
                if (riepilogoType.equals("pasti")) {
                    ls_riepilogo.setAdapter(new AdapterRiepilogo(RiepilogoPrenotazioni.this, Database.getRiepilogoPasti(i_societa, id_commessa, scuola.getId()), riepilogoType));
                } else {
                    ls_riepilogo.setAdapter(new AdapterRiepilogo(RiepilogoPrenotazioni.this, Database.getRiepilogoPrenotazioniBySchool(i_societa, id_commessa, scuola.getId()), riepilogoType));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fills the list at once for the first school, matching the spinner's initial position.
        if (schools.size() > 0 && riepilogoType.equals("pasti")) {
            ls_riepilogo.setAdapter(new AdapterRiepilogo(RiepilogoPrenotazioni.this, Database.getRiepilogoPasti(i_societa, id_commessa, schools.get(0).getId()), riepilogoType));
        } else if (schools.size() > 0) {
            ls_riepilogo.setAdapter(new AdapterRiepilogo(RiepilogoPrenotazioni.this, Database.getRiepilogoPrenotazioniBySchool(i_societa, id_commessa, schools.get(0).getId()), riepilogoType));
        } else {
            // With no schools the spinner stays empty and fires no selection, so this is the only
            // fill: bookings for the whole commessa.
            ls_riepilogo.setAdapter(new AdapterRiepilogo(RiepilogoPrenotazioni.this, Database.getRiepilogoPrenotazioni(i_societa, id_commessa), riepilogoType));
        }
    }
}
