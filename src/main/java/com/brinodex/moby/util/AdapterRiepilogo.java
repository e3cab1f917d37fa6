/*
 * Feeds a ListView with one title row followed by one row per RiepilogoPrenotazioni, using a
 * different row layout when type is "pasti". getView builds each row once, binds the summary
 * counters into its TextViews and caches it in views by position, so later calls return the same
 * View. getCount, getItem and getView share an offset of one: data index i is shown at list
 * position i+1.
 */
package com.brinodex.moby.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brinodex.moby.R;
import com.brinodex.moby.data.RiepilogoPrenotazioni;

import java.util.List;

public class AdapterRiepilogo implements ListAdapter
{
    final static String TAG = AdapterRiepilogo.class.getSimpleName();
    List<RiepilogoPrenotazioni> data;
    /**
     * Holds one cached row View per list position, title included. It is sized once from data in
     * the constructor, so its slots match the list size at that time.
     */
    View[] views;
    Context context;
    String type;
    
    public AdapterRiepilogo(Context context, List<RiepilogoPrenotazioni> data, String type)
    {
        this.data = data;
        this.views = new View[data.size()+1];
        this.context = context;
        this.type = type;
    }
    
    @Override
    public int getCount ()
    {
        // una riga di titolo più i dati
        return data.size()+1;
    }

    @Override
    public Object getItem (int pos)
    {
        // Row 0 is the title and has no data item.
        return pos > 0 ? data.get(pos - 1) : null;
    }

    @Override
    public long getItemId (int position)
    {
        // Ids are the positions themselves, which hasStableIds reports as stable.
        return position;
    }

    @Override
    public int getItemViewType (int position)
    {
        return 1;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        Log.i("GET_VIEW", ""+position);
        // A cached view is returned as it is. convertView is never used: it is already cached for
        // another position.
        if (views[position] == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
            View v;
            // "pasti" picks the meal layout, whose pasti field is filled instead of scuola further
            // down; any other type uses the general layout.
            if (type.equals("pasti")) v = vi.inflate(R.layout.row_riepilogo_pasti, null);
            else v = vi.inflate(R.layout.row_riepilogo, null);
            
            // La prima row è titolo, le altre sono dati
            if (position > 0) {
                // Colour starts red and turns white for every row but the last; e.g. with 3 data
                // items getCount is 4, so positions 1 and 2 are white and position 3 is red.
                int c = Color.RED;
                // l'ultima riga è in rosso, le altre in bianco
                if (position < (this.getCount()-1)) c = Color.WHITE;
                RiepilogoPrenotazioni o = data.get(position-1);
                // A row whose scuola is "TOTALE" is red wherever it sits; scuola is read here for
                // both layouts, so it must be non-null also in "pasti" summaries.
                if (o.scuola.equals("TOTALE")) {
                    c = Color.RED;
                }
                TextView txt;
                txt = (TextView)v.findViewById(R.id.tot_alunni);
                txt.setText(""+o.tot_alunni);
                txt.setTextColor(c);
                txt = (TextView)v.findViewById(R.id.tot_in_bianco);
                txt.setText(""+o.tot_inBianco);
                txt.setTextColor(c);
                txt = (TextView)v.findViewById(R.id.tot_alternativo);
                txt.setText(""+o.tot_alternativo);
                txt.setTextColor(c);
                txt = (TextView)v.findViewById(R.id.tot_insegnanti);
                txt.setText(""+o.tot_insegnanti);
                txt.setTextColor(c);
                txt = (TextView)v.findViewById(R.id.tot_normali);
                txt.setText(""+o.tot_normali);
                txt.setTextColor(c);
                txt = (TextView)v.findViewById(R.id.tot_personalizzati);
                txt.setText(""+o.tot_personalizzati);
                txt.setTextColor(c);
                txt = (TextView)v.findViewById(R.id.tot_presenze);
                txt.setText(""+o.tot_presenze);
                txt.setTextColor(c);
                
                txt = (TextView)v.findViewById(R.id.turno);
                txt.setTextColor(c);
                txt.setText(""+o.turno);
                TextView txt1;
                if (type.equals("pasti")) {
                    txt1 = (TextView)v.findViewById(R.id.pasti);
                    txt1.setTextColor(c);
                    txt1.setTextSize(14);
                    txt1.setText(o.pasto);
                }
                else {
                    txt1 = (TextView)v.findViewById(R.id.scuola);
                    txt1.setTextColor(c);
                    txt1.setText(o.scuola);
                }
                txt1 = (TextView)v.findViewById(R.id.classe);
                txt1.setTextColor(c);
                txt1.setText(o.classe);
            }            
            // Row 0 is cached too, with no data bound, so it shows only what the inflated layout
            // itself contains.
            views[position] = v;        
        }
        return views[position];
    }

    @Override
    public int getViewTypeCount ()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds ()
    {
        return true;
    }

    @Override
    public boolean isEmpty ()
    {
        // Only data rows count here: an empty list reports empty even though getCount still
        // returns 1 for the title.
        return data.isEmpty();
    } 

    @Override
    public void registerDataSetObserver (DataSetObserver observer)
    {
    }

    @Override
    public void unregisterDataSetObserver (DataSetObserver observer)
    {
    }

    @Override
    public boolean areAllItemsEnabled ()
    {
        return true;
    }

    @Override
    public boolean isEnabled (int position)
    {
        return true;
    }
    
    /**
     * Removes '\n' characters from the end one at a time, e.g. "ab\n\n" becomes "ab".
     */
    private CharSequence noTrailingwhiteLines(CharSequence text) {

        while (text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }
}
