/*
 * Shows a dialog listing each Tariffa of the Presenza's Utenza as a checkbox. Every checkbox
 * writes its state straight into tariffa.selected as it is toggled. A tariff whose pasto equals
 * Tariffa.SPECIAL_PASTO_ID also gets a radio group, shown only while it is checked, that writes
 * the chosen SPECIAL_PASTO into pastoSelected. Pressing OK reads hasSelectedTariffa() on the
 * Utenza, stores the result in selectedFromAlert and paints bScegli either green with black text
 * or black with white text.
 */
package com.brinodex.moby.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinodex.moby.data.Presenza;
import com.brinodex.moby.data.Tariffa;
import com.brinodex.moby.data.Utenza;

import java.util.List;

public class AlertPrenotazioneTariffa
{
    public static String TAG = AlertPrenotazioneTariffa.class.getSimpleName();
    Activity activity;
    Presenza presenza;
    Button bScegli;
    
    public AlertPrenotazioneTariffa(Activity activity, Presenza presenza, Button bScegli) {
        this.activity = activity;
        this.presenza = presenza;
        this.bScegli = bScegli;
    }
    
    public void show() {
        LinearLayout linearLayout = createLayout();
    
        // The dialog edits the Tariffa objects held by this Utenza, and createCheckbox reads their
        // selected flag back, so choices persist and are shown again when the dialog is reopened.
        final Utenza selectedUtenza = presenza.getUtenza();
        
        List<Tariffa> lsTariffe = selectedUtenza.lsTariffa;
        for (final Tariffa tariffa : lsTariffe) {
            if (tariffa.pasto == Tariffa.SPECIAL_PASTO_ID) {
                handleSpecialPasto(linearLayout, tariffa);
            }
            else {
                CheckBox cb = createCheckbox(tariffa);
                // The listener is attached after createCheckbox has set the initial state, so
                // building the dialog does not itself change tariffa.selected.
                cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            
                    @Override
                    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
                    {
                        tariffa.selected = isChecked;
                    }
                });
                linearLayout.addView(cb);
            }
        }
    
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Seleziona Tariffa: "+selectedUtenza.cognome + " " + selectedUtenza.nome);
        // Cancelling skips the OK handler: toggled tariffs stay changed, but selectedFromAlert and
        // the button colours are left as they were.
        builder.setCancelable(true);
        builder.setView(linearLayout).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (selectedUtenza.hasSelectedTariffa()) {
                    selectedUtenza.selectedFromAlert = true;
                    bScegli.setBackgroundColor(Color.GREEN);
                    bScegli.setTextColor(Color.BLACK);
                } else {
                    selectedUtenza.selectedFromAlert = false;
                    bScegli.setBackgroundColor(Color.BLACK);
                    bScegli.setTextColor(Color.WHITE);
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Adds the checkbox first and the radio group after it, so the meal options appear indented
     * beneath their tariff.
     */
    private void handleSpecialPasto(LinearLayout linearLayout, final Tariffa tariffa)
    {
        CheckBox cb = createCheckbox(tariffa);
        linearLayout.addView(cb);
        
        final RadioGroup rg = createSpecialPastoSelection(tariffa);
        
        cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
            {
                tariffa.selected = isChecked;
                if (isChecked) 
                    rg.setVisibility(View.VISIBLE);
                else {
                    tariffa.pastoSelected = Tariffa.SPECIAL_PASTO.NORMALE; // quello dell'input è stato cancellato, resetto
                    // Radio button ids equal the enum ordinals set in createSpecialPastoSelection,
                    // so checking the ordinal selects the NORMALE button before the group is
                    // hidden.
                    rg.check(tariffa.pastoSelected.ordinal());
                    rg.setVisibility(View.GONE);
                }
            }
        });
        
        linearLayout.addView(rg);
        
    }

    private RadioGroup createSpecialPastoSelection(final Tariffa tariffa)
    {
        // Holds one button per SPECIAL_PASTO value; the loop below indexes it by ordinal, so the
        // enum must have no more than three constants.
        final RadioButton[] rb = new RadioButton[3];
        final RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(RadioGroup.VERTICAL);
        // A left padding of 50 indents the options under the checkbox, and a bottom padding of 50
        // spaces them from the next tariff.
        rg.setPadding(50, 0, 0, 50);
        if (tariffa.selected) rg.setVisibility(View.VISIBLE);
        else rg.setVisibility(View.GONE);
        
        Tariffa.SPECIAL_PASTO[] pasti = Tariffa.SPECIAL_PASTO.values();
        for(int i=0; i<pasti.length; i++){
            Tariffa.SPECIAL_PASTO pasto = pasti[i];
            rb[i]  = new RadioButton(activity);
            rb[i].setText(pasto.toString());
            // The id is the index i, which is also the constant's ordinal; the listener compares
            // it with checkedId.
            rb[i].setId(i);
            rb[i].setChecked(tariffa.pastoSelected == pasto);
            rg.addView(rb[i]);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // checkedId is the chosen button's id, i.e. its ordinal. The matching label is
                // turned back into the constant with valueOf, which works because the label comes
                // from toString, and by default that is the constant's name.
                for(int i=0; i<rb.length; i++){
                    rb[i].setChecked(i == checkedId);
                    if (i == checkedId)
                        tariffa.pastoSelected = Tariffa.SPECIAL_PASTO.valueOf(rb[i].getText().toString());
                }
            }
        });
        return rg;
    }

    private CheckBox createCheckbox (Tariffa tariffa)
    {
        CheckBox cb = new CheckBox(activity);
        cb.setText(tariffa.info);
        cb.setId(tariffa.id);
        cb.setChecked(tariffa.selected);
        return cb;
    }

    private LinearLayout createLayout ()
    {
        LinearLayout linearLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(llParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(50, 50, 50, 50);
        return linearLayout;
    }
}
