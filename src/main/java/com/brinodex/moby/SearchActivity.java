/*
 * Lets the user search for a class within the company passed in the launching intent, using name
 * and surname, a PAN or a card number, and returns the chosen class numbers to the caller. The
 * search button queries Database and finishes at once on a single match. The handler instead shows
 * a list dialog of Entry rows, where a long press picks one. Both paths meet in finish(), which
 * reads the shared classi list: null closes without a result, and a non-empty list is sent back as
 * an int array.
 */
package com.brinodex.moby;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.moby.service.Database;
import com.brinodex.moby.util.CalendarDialog;
import com.brinodex.moby.util.ErrorDialogMaker;

import java.util.Date;
import java.util.List;

public class SearchActivity extends MobyBaseActivity {

	/**
	 * Company id parsed from the launching intent and passed to the search query.
	 */
	int societa;
	/**
	 * Shared by the search button, the dialog and finish(): null means nothing is selected, and a
	 * non-empty list holds the class numbers to return.
	 */
	List<Integer> classi;
	/**
	 * Rows shown by the result dialog; its adapter reads this list for the count and for each row.
	 */
	private List<SearchActivity.Entry> ls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		
		setContentView(R.layout.search);

		// recupero il valore della societa'
		Intent intent = this.getIntent();
		// The extra must be a decimal string; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		societa = Integer.parseInt(intent.getExtras().getString("societa"));

		final EditText name = (EditText) findViewById(R.id.search_insertName);
		final EditText surname = (EditText) findViewById(R.id.search_insertSurname);
		final EditText pan = (EditText) findViewById(R.id.search_insertPan);
		final EditText card_nr = (EditText) findViewById(R.id.search_insertNrcarta);
		
		Button search = (Button) findViewById(R.id.search_search);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String nome = name.getText().toString().trim();
				String cognome = surname.getText().toString().trim();
				String nr_pan = pan.getText().toString().trim();
				String nr_card = card_nr.getText().toString().trim();
				
				// A search needs a PAN, a card number, or both name and surname. For example, name
				// "Anna" with an empty surname and no codes shows the error dialog instead of
				// querying.
				if(nr_pan.isEmpty() && nr_card.isEmpty() && (nome.isEmpty() || cognome.isEmpty()))
					ErrorDialogMaker.popup(v.getContext(), R.string.dialog_search_error);
				else {					
					classi = Database.getResultSearch(nome, cognome , nr_pan, nr_card, societa);
					
					// Exactly one match is returned at once through finish(). More than one match,
					// or none, resets classi to null, so a later finish() closes without a result.
					if(classi.size() == 1) {
						finish();
					} else if(classi.size() > 1){
						ErrorDialogMaker.popup(v.getContext(), R.string.dialog_search_error);
						classi = null;
					} else {
						ErrorDialogMaker.popup(v.getContext(), R.string.dialog_search_no_result);
						classi = null;
					}
				}
			}
		});
	}

	/*
	 * Mostra un AlertDialog con la lista dei risultati della ricerca.
	 * Una pressione lunga su una riga seleziona la classe corrispondente
	 * e chiude l'activity; annullando il dialog la selezione viene azzerata.
	 */
	private Handler handler = new Handler() {
		// Builds the dialog from ls each time a message arrives; the message content is not read.
		public void handleMessage(Message msg) {
			AlertDialog.Builder build = new AlertDialog.Builder(SearchActivity.this);
			final ListView lsView = new ListView(SearchActivity.this);
			lsView.setSelector(R.drawable.divider_gray);
			lsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			lsView.setAdapter(new ListAdapter() {

				@Override
				public int getCount() {
					return ls.size();
				}

				@Override
				public Object getItem(int i) {
					return null;
				}

				@Override
				public long getItemId(int i) {
					return i;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Each row is inflated fresh without reusing convertView, and binds the Entry
					// at that position.
					final Entry e = ls.get(position);
					
					LayoutInflater inflater = (LayoutInflater) SearchActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View rowView = inflater.inflate(R.layout.search_n_row_layout, parent, false);
					
					TextView name = (TextView) rowView.findViewById(R.id.search_row_name);
					name.setText(e.name);
					
					TextView surname = (TextView) rowView.findViewById(R.id.search_row_surname);
					surname.setText(e.surname);
					
					TextView classInfo = (TextView) rowView.findViewById(R.id.search_row_class_info);
					classInfo.setText(e.class_name);
					
					TextView date = (TextView) rowView.findViewById(R.id.search_row_date);
					date.setText(CalendarDialog.formatDate(e.date));
					
					rowView.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							
							// Replaces any earlier matches with the single chosen class before
							// finish() packs the list into the result.
							classi.clear();
							classi.add(e.class_nr);
							
							finish();
							
							return true;
						}
					});
					
					return rowView;
				}

				@Override
				public int getViewTypeCount() {
					return 1;
				}

				@Override
				public int getItemViewType(int position) {
					return position;
				}

				@Override
				public boolean hasStableIds() {
					return true;
				}

				@Override
				public boolean isEmpty() {
					return ls.isEmpty();
				}

				@Override
				public boolean areAllItemsEnabled() {
					return false;
				}

				@Override
				public boolean isEnabled(int position) {
					return true;
				}

				@Override
				public void registerDataSetObserver(DataSetObserver observer) {					
				}

				@Override
				public void unregisterDataSetObserver(DataSetObserver observer) {					
				}
			}
					);
			build.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling clears the selection, so a later finish() returns no result.
					classi = null;					
				}
			});
			build.setView(lsView);
			build.setCancelable(true);
			build.show();
		}
	};
	
	@Override
	public void finish() {
		// A non-null but empty list matches neither branch, so the activity stays open.
		if(classi == null) {
			super.finish();
			
			// Both exits play the same slide animation.
			overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
			return;
		} else if(classi.size() > 0) {
			
			Intent data = new Intent();
			// The one-slot array is filled in place when there is a single class and replaced by a
			// new array when there are more.
			Integer[] Ints = classi.toArray(new Integer[1]);  
			int[] ints = new int[Ints.length];  
			for (int i = 0; i < Ints.length; i++) {  
				ints[i] = Ints[i];  
			}  
			
			data.putExtra("classi", ints);
			setResult(RESULT_OK, data);
			super.finish();
			
			overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		}
	}

	/**
	 * One result row: the person, the class label and number, and a date shown through
	 * CalendarDialog.formatDate.
	 */
	public static class Entry {
		public String name;
		public String surname;
		public String class_name;
		public int class_nr;
		public Date date;
		
		public Entry(String name, String surname, String class_name, int class_nr, Date date) {
			this.name = name;
			this.surname = surname;
			this.class_name = class_name;
			this.class_nr = class_nr;
			this.date = date;
		}
		
		public Entry() {};
	}
}
