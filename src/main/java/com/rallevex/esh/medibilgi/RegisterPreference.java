/*
 * Dialog preference that collects a name, an email and a phone number for registration. It opens
 * filled in from shared preferences. When it closes it checks the email; an invalid one shows a
 * toast and saves nothing. A valid one stores all three fields, updates the summary, sets a
 * needs-update flag and starts a RegistrationTask with the fields and the stored password
 * preference.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class RegisterPreference extends BaseDialogPreference {
  public RegisterPreference(Context context, AttributeSet attributes) {
    super(context, attributes);
    
    setDialogLayoutResource(R.layout.register_preference);
    setDialogTitle(R.string.register);
  }

  @Override
  protected View onCreateDialogView() {
    View view = super.onCreateDialogView();
    
    {
      EditText nameField = (EditText)view.findViewById(R.id.register_name_field);
      // Missing values show as empty fields.
      nameField.setText(getSharedPreferences().getString("pref_key_register_name", ""));
      EditText emailField = (EditText)view.findViewById(R.id.register_email_field);
      emailField.setText(getSharedPreferences().getString("pref_key_register_email", ""));
      EditText phoneField = (EditText)view.findViewById(R.id.register_phone_field);
      phoneField.setText(getSharedPreferences().getString("pref_key_register_phone", ""));

      /* Hide the registration message once an email is stored. */
      if(emailField.getText().length() > 0) {
        view.findViewById(R.id.registration_message).setVisibility(View.GONE);
      }
    }
    
    return view;
  }
  
  @Override
  public final void onDialogClosed() {
    // don't check the prefs, check the edit texts
    EditText nameField = (EditText)getDialog().findViewById(R.id.register_name_field);
    EditText emailField = (EditText)getDialog().findViewById(R.id.register_email_field);
    EditText phoneField = (EditText)getDialog().findViewById(R.id.register_phone_field);
    
    // A valid email is required.
    boolean emailMeetsRequirements = true;
    
    String nameString = nameField.getText().toString();
    String emailString = emailField.getText().toString();
    String phoneString = phoneField.getText().toString();
    
    String patternString = "(?i)^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$";
    if(!emailString.matches(patternString)) {
      ToastUtils.show(R.string.enter_valid_email);
      emailMeetsRequirements = false;
      // The field is selected for retyping; only the valid branch below dismisses the dialog.
      emailField.selectAll();
    }

    /* Ready to go? */
    if(emailMeetsRequirements) {
      getEditor().putString("pref_key_register_name", nameString).
      putString("pref_key_register_email", emailString).
      putString("pref_key_register_phone", phoneString).commit();
      getDialog().dismiss();
      
      updateSummary();
      
      // The flag is committed before the task starts.
      getEditor().putBoolean("pref_key_registration_needs_update", true).commit();
      RegistrationTask registrationTask = new RegistrationTask(new RegistrationCallback(this));

      ContentValues values = new ContentValues();
      SharedPreferences preferences = getSharedPreferences();
      // Read back from the values just committed, so these equal the entered fields.
      values.put("full_name", preferences.getString("pref_key_register_name", ""));
      values.put("email", preferences.getString("pref_key_register_email", ""));
      values.put("phone", preferences.getString("pref_key_register_phone", ""));
      values.put("password", preferences.getString("pref_key_password", ""));
      registrationTask.execute(new ContentValues[] { values });
    }
  }

  @Override
  public final void updateSummary() {
    String preferenceValue = getPersistedString("");
    // The summary shows the persisted string inside the registered_to_name text; an empty value
    // clears it to null.
    setSummary(preferenceValue.length() > 0 ? AppResources.getContext().getString(R.string.registered_to_name, preferenceValue) : null);
    super.updateSummary();
  }
}
