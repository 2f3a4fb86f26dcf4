/*
 * Builds list rows for inactive faults the same way the active-fault adapter does, inflating a new
 * row for every position. Placeholder items show a fixed English "No Inactive Fault in" message
 * with the source name appended. Real faults use the inactive layout, choose between the code text
 * and the SPN/FMI pair by the code's first letter, and display the source, detail and count.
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

public class ArrayAdapterForInactiveFault extends ArrayAdapter<FaultItem>  {
	public Context mContext;
	/**
	 * Read once, when the adapter is created, so a later locale change is not seen by an adapter
	 * that already exists.
	 */
	String language = Locale.getDefault().getLanguage();
	/**
	 * Scratch holder that is overwritten on each getView call; it is only read within the Spanish
	 * branch.
	 */
	private String spanishEncodedString;
	
	public ArrayAdapterForInactiveFault(Context context, ArrayList<FaultItem> Items) {
        super(context, 0, Items);
        mContext = context;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        FaultItem Item = getItem(position);    
        
        View rowView;
        
        // This check must precede any use of mCode, because placeholder items built with the
        // two-argument constructor have a null mCode.
        if(Item.mZeroFaultItem)
	    {
	    	rowView = LayoutInflater.from(mContext)
		    	      .inflate(R.layout.no_fault_listview_item, parent, false);
	    	
	    	TextView moduleName = (TextView) rowView
	    	        .findViewById(R.id.firstLine);
	    	TextView moduleNoFaultText = (TextView) rowView
	    	        .findViewById(R.id.secondLine);
	    	
	    	moduleName.setText(Item.mSource);
	    	moduleNoFaultText.setText("No Inactive Fault in " + Item.mSource);
	    }
        else
        {
		    rowView = LayoutInflater.from(mContext)
		      .inflate(R.layout.inactive_fault_listview_item, parent, false);
		    
	        // Lookup view for data population
	        TextView moduleName = (TextView) rowView
	            .findViewById(R.id.firstLine);
	        TextView fmi = (TextView) rowView
	            .findViewById(R.id.secondLine);
	        TextView occurences = (TextView) rowView
	            .findViewById(R.id.numofOccu);
	        
	        // Codes beginning with "P" or "U" reveal the pcode text. Every other code, including
	        // an empty one, reveals the spnfmi container with the integer SPN and FMI values.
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
	        
	        // Populate the data into the template view using the data object
	        
	        if (language.equals("es")) {
	        	// This branch runs only when the default locale's language code was "es" at
	        	// construction time. The source name then passes through five successive
	        	// replaceAll calls before it is shown; other languages show mSource unchanged.
	        	spanishEncodedString = Item.mSource;
	        	spanishEncodedString = spanishEncodedString.replaceAll("á", "\u00E1");
	        	spanishEncodedString = spanishEncodedString.replaceAll("é", "\u00E9");
	        	spanishEncodedString = spanishEncodedString.replaceAll("í", "\u00ED");
	        	spanishEncodedString = spanishEncodedString.replaceAll("ó", "\u00F3");
	        	spanishEncodedString = spanishEncodedString.replaceAll("ú", "\u00FA");
	        	moduleName.setText(spanishEncodedString);
	        	}else {
	        	moduleName.setText(Item.mSource);
	        	}
	        
	        fmi.setText(Item.mDetail);
	        occurences.setText(Integer.toString(Item.mCount));
        }
        // Return the completed view to render on screen
        return rowView;    	
	}
}
