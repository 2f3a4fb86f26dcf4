/*
 * Edits the dealer ID, username and password kept in the "DECISIV_FILE_SENDER" shared preferences.
 * newInstance stores the title argument and onCreateView inflates the layout. onViewCreated fills
 * the three fields from the stored values, applies the title and wires the OK button, which writes
 * the fields back and dismisses. The same preferences file also holds the "Faults" entry written
 * by the fault views.
 */
package com.dranobex.paclink.view.dialogs;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dranobex.paclink.ui.R;
import com.thefinestartist.utils.content.ContextUtil;

public class DecisivAuthDialogPreference extends DialogFragment {
    private EditText txtDealerId;
    private EditText txtUsername;
    private EditText txtPassword;
    private Button okButton;
    private Button cancelButton;

    private String username;
    private String password;
    private String dealerId;

    /**
     * Opened when the fragment object is constructed, through ContextUtil rather than the
     * fragment's own context, with mode 0 (private).
     */
    SharedPreferences preferences = ContextUtil.getSharedPreferences("DECISIV_FILE_SENDER",0);
    SharedPreferences.Editor editor = preferences .edit();

    // newInstance constructor for creating fragment with arguments
    public static DecisivAuthDialogPreference newInstance(String title) {
        // Use this factory to create the dialog. onViewCreated reads getArguments, which is set
        // only here, so a fragment made with the bare constructor has no arguments to read.
        DecisivAuthDialogPreference frag = new DecisivAuthDialogPreference();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.decisiv_account_settings_preference, container, false);
        // Temporary title; onViewCreated replaces it with the "title" argument, or "Enter Name"
        // when that is missing.
        String title = "Getting Fault";
        getDialog().setTitle(title);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtDealerId = (EditText) view.findViewById(R.id.txt_account_dealer);
        txtUsername = (EditText) view.findViewById(R.id.txt_account_user);
        txtPassword = (EditText) view.findViewById(R.id.txt_account_password);

        // Missing keys give empty strings, so the fields start blank on first use.
        username = preferences .getString("Username", "");
        password = preferences.getString("Password","");
        dealerId = preferences.getString("DealerID","");

        txtDealerId.setText(dealerId);
        txtUsername.setText(username);
        txtPassword.setText(password);

        // And the button called "okButton"
        okButton = (Button) view.findViewById(R.id.ok_button);

        // Fetch arguments from bundle and set title
        String title = getArguments().getString("title", "Enter Name");
        getDialog().setTitle(title);

        // Show soft keyboard automatically
        txtUsername.requestFocus();
        // The second call wins, so focus and the soft keyboard land on the password field.
        txtPassword.requestFocus();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editor.putString("DealerID", txtDealerId.getText().toString());
                editor.putString("Username", txtUsername.getText().toString());
                editor.putString("Password", txtPassword.getText().toString());
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so readers in the same process see the new values right away.
                editor.apply();
                dismiss();
            }
        });

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }



}
