/*
 * Turns each FaultItem into a newly inflated row for the list of active faults. A placeholder item
 * gets the no-fault layout, with a localized message built around its source name. A real fault
 * gets the fault layout, which shows either the code text or the SPN and FMI numbers, chosen by
 * the code's first letter, along with the source, detail and occurrence count.
 */
package com.dranobex.paclink.view.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.paclink.ui.R;

import java.util.ArrayList;
import java.util.Locale;

public class ArrayAdapterForActiveFaults extends ArrayAdapter<FaultItem> {
	public Context context;
	String language = Locale.getDefault().getLanguage();

	public ArrayAdapterForActiveFaults(Context context, ArrayList<FaultItem> Items) {
        super(context, 0, Items);
        this.context = context;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaultItem Item = getItem(position);    
	    View rowView;
	    
	    // The placeholder check must come first. Items built with the two-argument FaultItem
	    // constructor leave mCode null, so calling startsWith on them would throw a
	    // NullPointerException.
	    if(Item.mZeroFaultItem)
	    {
	    	rowView = LayoutInflater.from(context)
		    	      .inflate(R.layout.no_fault_listview_item, parent, false);
	    	
	    	TextView moduleName = (TextView) rowView
	    	        .findViewById(R.id.firstLine);
	    	TextView moduleNoFaultText = (TextView) rowView
	    	        .findViewById(R.id.secondLine);
	    	
	    	moduleName.setText(Item.mSource);
	    	// The string resource serves as a format pattern with mSource as its only argument, so
	    	// the translated text decides where the source name appears.
	    	moduleNoFaultText.setText(String.format(context.getString(R.string.no_faults_list_item_text), Item.mSource));
	    }
	    else
	    {
		    rowView = LayoutInflater.from(context)
		      .inflate(R.layout.active_fault_listview_item, parent, false);
		    
		    TextView moduleName = (TextView) rowView
		        .findViewById(R.id.firstLine);
		    TextView fmi = (TextView) rowView
		        .findViewById(R.id.secondLine);
		    TextView occurences = (TextView) rowView
		        .findViewById(R.id.numofOccu);
		    
		    // For example, a code of "P0420" or "U0100" takes the else branch and shows the code
		    // text. An empty code starts with neither letter, so it shows the numeric SPN and FMI
		    // pair instead.
		    if((!Item.mCode.startsWith("P"))&&(!Item.mCode.startsWith("U"))){
		    	LinearLayout spnfmi = (LinearLayout) rowView
		    			.findViewById(R.id.spnfmi);
		    TextView spn = (TextView) spnfmi
		    		.findViewById(R.id.spntext);
		    TextView fmicode = (TextView) spnfmi
		    		.findViewById(R.id.fmitext);
		    spn.setText(Integer.toString(Item.mSpn));
		    fmicode.setText(Integer.toString(Item.mFmi));
		    spnfmi.setVisibility(View.VISIBLE);
		    } else {
		    	TextView pcode = (TextView) rowView
			    	    .findViewById(R.id.pcode);
		    	pcode.setVisibility(View.VISIBLE);
		    	pcode.setText(Item.mCode);
		    }
		    
		    moduleName.setText(Item.mSource);
		    fmi.setText(Item.mDetail);
		    occurences.setText(Integer.toString(Item.mCount));
	    }
	    
	    return rowView;
	}
}
