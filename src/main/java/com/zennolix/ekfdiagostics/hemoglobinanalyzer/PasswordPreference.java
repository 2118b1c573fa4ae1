/*
 * Adds a settings entry that opens a dialog asking for a new password twice. It stores the
 * password in the default shared preferences only when both trimmed entries are non-empty and
 * equal. onClick builds the dialog and, after showing it, replaces the positive button's handler.
 * That handler calls checkPassword, which marks errors on the fields and decides whether to save.
 * password1 and password2 are reassigned on each click before checkPassword reads them.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class PasswordPreference extends Preference
{
    EditText password1;
    EditText password2;
    Context context;

    public PasswordPreference(Context ctx, AttributeSet attrs)
    {
        super(ctx,attrs);
        // The preference keeps no value of its own; onClick writes the password and its flag under
        // explicit keys instead.
        setPersistent(false);
        context = ctx;
    }

    /*
     * Show a dialog to enter the new password twice; it is saved only when both entries match
     */
    @Override
    protected void onClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This dialog is used only to get a layout inflater; the dialog actually shown is built
        // later from the same builder.
        AlertDialog dialog = builder.create();
        builder.setTitle(R.string.settings_password);
        LayoutInflater inflater = dialog.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.password_pref, null);

        builder.setView(dialogView);

        password1 = (EditText) dialogView.findViewById(R.id.etPassword1);
        password2 = (EditText) dialogView.findViewById(R.id.etPassword2);

        // The empty listeners make both buttons appear; the negative one still closes the dialog
        // as usual.
        builder.setPositiveButton(R.string.ok, (dlg, w) -> {})
                .setNegativeButton(R.string.cancel, (dlg, w) -> {});

                final AlertDialog alert = builder.create();
                // The button can be fetched only after show, so the replacement handler below must
                // be set after this call.
                alert.show();
        // Replace the default positive button handler so the dialog stays open on invalid input
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getKey();
                boolean isChecked = checkPassword();
                // The stored password is the trimmed first entry, so leading and trailing spaces
                // are dropped.
                String input_password = password1.getText().toString().trim();

                if (isChecked)
                {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Save password
                    editor.putString(context.getString(R.string.pref_config_password), input_password);
                    // Alongside the password, a flag is stored that records a password now exists.
                    editor.putBoolean(context.getString(R.string.isPasswordExist), true);
                    editor.apply();
                    alert.dismiss();
                }
            }
        });

    }






    /**
     * Checks in order for an empty first entry, an empty second entry, then a mismatch, and marks
     * only the first problem found per press. Entries are compared after trimming, so "abc " and
     * "abc" match.
     */
    private  boolean checkPassword()
    {

        String firstPassword = password1.getText().toString().trim();
        String secondPassword = password2.getText().toString().trim();

        if(firstPassword.length() == 0)
        {
            password1.setError(getContext().getString(R.string.enter_new_password));
            return false;
        }

        if(secondPassword.length() == 0)
        {

            password2.setError(getContext().getString(R.string.enter_new_password));
            return false;
        }

        if(firstPassword.equals(secondPassword))
        {
            return true;
        }

        else
        {
            password2.setError(getContext().getString(R.string.password_not_matching));
            return false;
        }
    }




}
