/*
 * Sets or clears the application password, kept as a persisted string where an empty value means
 * none is set. Whether a password exists decides the dialog title, whether the confirm field is
 * shown, and what closing the dialog does. With a password set, the entered text must pass
 * AuthenticationActivity.verifyPassword and the password is then cleared. Without one, the two
 * entries must match before the text is stored. The summary and dependent preferences follow the
 * same state.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Preference to set or clear the application password.
 *
 */
public class PasswordPreference extends BaseDialogPreference {
  
  public PasswordPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.password_preference);
  }
  
  private boolean hasPassword() {
    // The default of "" means an unset preference counts as having no password.
    String password = getPersistedString("");
    return password.length() > 0;
  }
  
  @Override protected void showDialog(Bundle state) {
    setDialogTitle(hasPassword() ? R.string.disable_password : R.string.enable_password);
    setDialogIcon(R.drawable.ic_lock);
    super.showDialog(state);
  }
  
  @Override protected View onCreateDialogView() {
    View superview = super.onCreateDialogView();
    
    View confirmText = superview.findViewById(R.id.confirm_password_text);
    View confirmField = superview.findViewById(R.id.confirm_password_field);
    
    // The confirm field is needed only when setting a new password, not when checking the existing
    // one.
    if (hasPassword()) {
      confirmText.setVisibility(View.GONE);
      confirmField.setVisibility(View.GONE);
    }
    else {
      confirmText.setVisibility(View.VISIBLE);
      confirmField.setVisibility(View.VISIBLE);
    }

    return superview;
  }
  
  @Override public final void onDialogClosed() {
    String enteredText = ((EditText) getDialog().findViewById(R.id.enter_password_field)).getText().toString();
    if (hasPassword()) {
      // The dialog is dismissed only after a correct password or matching entries; a wrong or
      // mismatched entry gets just a toast.
      if (AuthenticationActivity.verifyPassword(getContext(), enteredText)) {
        persistString(null);
        getDialog().dismiss();
      }
      else {
        ToastUtils.show(R.string.password_incorrect_message);
      }
    }
    else { // confirmation entry
      String confirmedText = ((EditText) getDialog().findViewById(R.id.confirm_password_field)).getText().toString();
      if (!enteredText.equals(confirmedText)) {
        ToastUtils.show(R.string.passwords_do_not_match);
      }
      else {
        persistString(enteredText);
        getDialog().dismiss();
      }
    }
    // The summary is refreshed after every close, whether or not the password changed.
    updateSummary();
  }
  
  @Override public boolean shouldDisableDependents() {
    // Dependent preferences are disabled while no password is set.
    return !hasPassword();
  }
  
  @Override public final void updateSummary() {
    setSummary(hasPassword() ? R.string.turned_on : R.string.turned_off);
    super.updateSummary();
  }
}
