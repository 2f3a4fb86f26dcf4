/*
 * Gives an activity one place to show toast messages and modal alerts, and reports each alert's
 * close to the activity's Handler. Toasts use a custom layout and replace whatever toast this
 * object showed before. Alerts are CustomDialog instances. When no listener is given, this object
 * listens, and OnCloseDialog turns the system-error or no-connection flags into one of three
 * negative message codes. Dispose cancels the last toast if it is still showing.
 */
package com.dranobex.paclink.view.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.ui.R;

public class PaclinkDialog implements CustomDialog.CustomDialogListener {
	
    public static final int HANDLE_ALERTED_NO_CONNECTION = -1;
    public static final int HANDLE_ALERTED_SYSTEM_ERROR = - 2;
    public static final int HANDLE_ALERT_CLOSED = - 3;
    private boolean SystemAlert = false;
    private boolean NoConnectionAlert = false;
    private Activity AppActivity; 
    private Handler AppHandler;
    /**
     * The last toast shown, kept so that the next message or Dispose can cancel it.
     */
    Toast toast;
    
    public PaclinkDialog(Activity activity, Handler handler){
       AppActivity = activity;
       AppHandler = handler;
    }

    public void ShowQuickMessage(String Message) {
    	ShowToastMessage(Message, Toast.LENGTH_SHORT, false);
    }
    
    public void ShowQuickMessage(String Message, boolean Force) {
    	ShowToastMessage(Message, Toast.LENGTH_SHORT, Force);
    }
    
    public void ShowMessage(String Message) {
    	ShowToastMessage(Message, Toast.LENGTH_LONG, false);
    }
    
    public void ShowMessage(String Message, boolean Force) {
    	ShowToastMessage(Message, Toast.LENGTH_LONG, Force);
    }
    
    private void ShowToastMessage(String Message, int Duration, boolean Force) {
    	LayoutInflater inflater = AppActivity.getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) AppActivity.findViewById(R.id.toast_layout_root));
	    TextView text = (TextView) layout.findViewById(R.id.toast_text);
	    text.setText(Message);
	    text.setGravity(Gravity.CENTER);
	    // Cancelling first stops rapid messages from queuing up, so only the newest is shown.
	    if(this.toast != null) this.toast.cancel();
		this.toast = new Toast(AppActivity.getApplicationContext());
		// Centred, then shifted 100 pixels up from the centre.
		this.toast.setGravity(Gravity.CENTER, 0, - 100);
		this.toast.setDuration(Duration);
		this.toast.setView(layout);
		this.toast.show();
    }
    
	public void ShowAlert(String Message) {
		ShowAlert(null, Message, null);
	}
	
	public void ShowAlert(String Title, String Message) {
        ShowAlert(Title, Message, null);
	}
	
	public void ShowAlert(String Message, CustomDialog.CustomDialogListener Listener) {
		ShowAlert(null, Message, Listener);
	}
	
	public void ShowAlert(String Title, String Message, CustomDialog.CustomDialogListener Listener,
			String cbText, CompoundButton.OnCheckedChangeListener onCC) {
		
		// Falling back to this object means OnCloseDialog below posts the close to AppHandler. A
		// caller-supplied listener bypasses that, and the flags stay as they were.
		if(Listener == null) Listener = this;
		CustomDialog alertDialog = new CustomDialog(AppActivity, Listener, Message, Title, cbText,onCC);
	    alertDialog.show();
	}
	
    public void ShowAlert(String Title, String Message, CustomDialog.CustomDialogListener Listener) {
    	
    	ShowAlert(Title, Message, Listener,null, null);
   }
    
    public void ShowSystemError(Object obj, Exception e) {
        ShowSystemError(Helper.GetErrorMessage(obj, e));
    }
    
    public void ShowSystemError(String Message) {
        // SystemAlert is set before the alert opens, and the alert uses this object as its
        // listener. Closing it therefore posts HANDLE_ALERTED_SYSTEM_ERROR instead of
        // HANDLE_ALERT_CLOSED.
        if(Message == null) Message = "Internal Error";
        SystemAlert = true;
        ShowAlert(Message);
    }

    @Override
    public void OnCloseDialog() {
    	// No-connection takes priority over system error. Only the matching flag is cleared, each
    	// message carries -1 in both args, and nothing is posted when AppHandler is null.
    	if(NoConnectionAlert) {
    		NoConnectionAlert = false;
    		if(AppHandler != null) AppHandler.obtainMessage(HANDLE_ALERTED_NO_CONNECTION,-1,-1).sendToTarget();
    	} else {
  		    if(SystemAlert) {
		        SystemAlert = false;
		        if(AppHandler != null) AppHandler.obtainMessage(HANDLE_ALERTED_SYSTEM_ERROR,-1,-1).sendToTarget();
  		    } else {
	    	    if(AppHandler != null) AppHandler.obtainMessage(HANDLE_ALERT_CLOSED,-1,-1).sendToTarget();
  		    }
    	}
    }    

    public void Dispose() {
        if(this.toast != null){
        	this.toast.cancel();
        }
    } 
    
}
