/*
 * Shows a modal alert with a message, an optional title and an optional checkbox, which can be
 * closed only through its OK button. Both constructors hand off to construct, which builds the
 * content. Pressing OK calls the listener's OnCloseDialog and then dismisses, so the listener
 * hears of the close before the dialog goes away.
 */
package com.dranobex.paclink.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dranobex.paclink.ui.R;

public class CustomDialog extends Dialog implements View.OnClickListener {
	
    public interface CustomDialogListener {
    	void OnCloseDialog();   
    }
	
    /**
     * Receives the close callback. It must be non-null because onClick calls it without a check.
     */
    CustomDialogListener Listener;
 	
    public CustomDialog(Context context, CustomDialogListener listener, String alertMessage, String alertTitle){ 
   	   super(context);
   	   construct(context, listener, alertMessage, alertTitle,null, null);
   	}
    public CustomDialog(Context context, CustomDialogListener listener, String alertMessage, String alertTitle,
    		String cbText, CompoundButton.OnCheckedChangeListener onCB){ 
      	   super(context);
      	 construct(context, listener, alertMessage, alertTitle, cbText,onCB);
      	}

    public void construct(Context context, CustomDialogListener listener, String alertMessage, String alertTitle,
    		String cbText, CompoundButton.OnCheckedChangeListener onCB){ 
    	
    	Listener = listener;
    	// The no-title feature has to be requested before setContentView, or the window rejects
    	// it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.customdialog);

    	if(alertTitle != null) {
    		TextView title = (TextView) findViewById(R.id.AlertTitle);
    		title.setText(alertTitle);
    	}

    	TextView msg = (TextView) findViewById(R.id.AlertText);
    	msg.setText(alertMessage);

    	Button button = (Button) findViewById(R.id.OkButton);
    	button.setOnClickListener(this);

    	// The checkbox is left as the layout defines it unless the text is non-empty. Only then
    	// does it get its text, the change listener and visibility.
    	if(cbText != null && cbText.length() > 0) {
    		((CheckBox)findViewById(R.id.dialog_checkbox)).setText(cbText);
    		((CheckBox)findViewById(R.id.dialog_checkbox)).setOnCheckedChangeListener(onCB);
    		findViewById(R.id.dialog_checkbox).setVisibility(View.VISIBLE);
    	}
    	
    	// Not cancelable, so back presses and outside touches do nothing and OK is the only way
    	// out.
    	setCancelable(false);
    	getWindow().getAttributes().alpha = 40.0f;
    	getWindow().setWindowAnimations(0);
    }
 
    @Override
    public void onClick(View v) {
	    switch (v.getId()) {
	    	case R.id.OkButton:
	    		Listener.OnCloseDialog();
	    		dismiss();
	      		break;
	     	default:
	     		break;
	    }
    }
}
