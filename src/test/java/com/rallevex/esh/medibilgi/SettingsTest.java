/*
 * Robolectric tests that drive the settings, items, authentication and help screens through their
 * real views. The default shared preferences are the state these tests set up and then check.
 * Before each test, setUp gives the application context to the static helpers. The tests then tap
 * preferences through the screen's root adapter, fill in dialog fields and press the positive
 * button. After each step they idle the main looper so that posted work has finished before
 * anything is asserted. The lock state is driven by AuthManager's pause mark together with
 * Robolectric's system clock.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    // The static helpers get the application before any activity is built. ContentQueryHelper gets
    // it through the one-argument getInstance, and later calls in this file, such as the one in
    // openSection, use the no-argument form.
    AppResources.setContext(app);
    ToastUtils.context = app;
    ContentQueryHelper.getInstance(app);
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
  }

  /**
   * Runs every task queued on the paused main looper, so work posted by clicks, such as showing a
   * dialog or running a listener, has happened before a test asserts.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private SettingsActivity openSettings() {
    // setup() takes the activity through create, start and resume, so its preference screen exists
    // and is listed.
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  /** Taps the preference as the settings list does. */
  private static void click(SettingsActivity settings, Preference preference) {
    PreferenceScreen screen = settings.getPreferenceScreen();
    // Finds the list position of this exact instance, because onItemClick needs the position the
    // settings list would report.
    for(int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if(screen.getRootAdapter().getItem(i) == preference) {
        // Passes the position as both position and id. With no view or parent, this runs the
        // preference's own click handling, which for a DialogPreference shows its dialog.
        screen.onItemClick(null, null, i, i);
        idle();
        return;
      }
    }
    // Fails loudly when the preference is not listed on the root screen, instead of silently doing
    // nothing.
    throw new AssertionError("not listed: " + preference);
  }

  private static AlertDialog openDialog(SettingsActivity settings, String key) {
    DialogPreference preference = (DialogPreference)settings.findPreference(key);
    click(settings, preference);
    // Valid only after the click above. Before that, getDialog has nothing shown to return.
    return (AlertDialog)preference.getDialog();
  }

  private static void type(AlertDialog dialog, int id, String text) {
    ((EditText)dialog.findViewById(id)).setText(text);
  }

  private static void ok(AlertDialog dialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  private void assertToast(int id) {
    assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
  }

  /** The app left longer ago than an immediate lock delay. */
  private void lock() {
    // A delay of "0" means any gap after a pause needs a password. Moving the clock 2 seconds past
    // the pause mark makes the gap larger than zero, and the assert confirms the lock took hold.
    prefs.edit().putString("pref_lock_delay_seconds", "0").commit();
    AuthManager.markPaused();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    assertTrue(AuthManager.isAuthRequired(app));
  }

  @Test
  public void passwordIsSetOnlyWhenConfirmedAndClearedOnlyWithIt() {
    SettingsActivity settings = openSettings();
    Preference password = settings.findPreference("pref_key_password");
    // With no password stored, the summary reads as turned off and the lock delay preference is
    // disabled.
    assertEquals(app.getString(R.string.turned_off), password.getSummary());
    assertFalse(settings.findPreference("pref_lock_delay_seconds").isEnabled());

    AlertDialog dialog = openDialog(settings, "pref_key_password");
    type(dialog, R.id.enter_password_field, "secret");
    // The confirmation differs from the first entry. The toast appears, the dialog stays open for
    // another try and nothing is stored.
    type(dialog, R.id.confirm_password_field, "secrat");
    ok(dialog);
    assertToast(R.string.passwords_do_not_match);
    assertTrue(dialog.isShowing());
    assertEquals("", prefs.getString("pref_key_password", ""));

    type(dialog, R.id.confirm_password_field, "secret");
    ok(dialog);
    assertFalse(dialog.isShowing());
    assertEquals("secret", prefs.getString("pref_key_password", ""));
    assertEquals(app.getString(R.string.turned_on), password.getSummary());
    assertTrue(settings.findPreference("pref_lock_delay_seconds").isEnabled());

    // Once a password exists, the same dialog asks for the current one. A wrong entry keeps it,
    // and the right entry clears it and disables the lock delay again.
    dialog = openDialog(settings, "pref_key_password");
    type(dialog, R.id.enter_password_field, "guess");
    ok(dialog);
    assertToast(R.string.password_incorrect_message);
    assertEquals("secret", prefs.getString("pref_key_password", ""));
    type(dialog, R.id.enter_password_field, "secret");
    ok(dialog);
    assertFalse(dialog.isShowing());
    assertEquals("", prefs.getString("pref_key_password", ""));
    assertFalse(settings.findPreference("pref_lock_delay_seconds").isEnabled());
  }

  private ItemsActivity openSection(RecordSection section) {
    // The section is passed by its enum name, together with the id of a record inserted just for
    // this call.
    Intent intent = new Intent(app, ItemsActivity.class)
        .putExtra("com.rallevex.esh.medibilgi.intent_item_id", section.name())
        .putExtra("com.rallevex.esh.medibilgi.intent_record_id",
            ContentQueryHelper.getInstance().insertRecord("Ann"));
    return Robolectric.buildActivity(ItemsActivity.class, intent).setup().get();
  }

  @Test
  public void privateSectionIsLockedUntilTheRightPassword() {
    // Marks the physicians section as private and gives it a password, so that after lock()
    // opening it must ask for authentication.
    prefs.edit().putString("pref_key_password", "secret")
        .putBoolean("pref_key_privacy_physicians", true).commit();
    lock();
    ItemsActivity items = openSection(RecordSection.PHYSICIANS);
    // The items screen asks for the password by starting AuthenticationActivity for a result.
    ShadowActivity.IntentForResult asked = shadowOf(items).getNextStartedActivityForResult();
    assertEquals(AuthenticationActivity.class.getName(), asked.intent.getComponent().getClassName());

    AuthenticationActivity auth =
        Robolectric.buildActivity(AuthenticationActivity.class, asked.intent).setup().get();
    EditText field = (EditText)auth.findViewById(R.id.auth_password_field);
    field.setText("guess");
    auth.findViewById(R.id.auth_ok_button).performClick();
    assertToast(R.string.password_incorrect_message);
    assertFalse(auth.isFinishing());
    field.setText("secret");
    auth.findViewById(R.id.auth_ok_button).performClick();
    assertTrue(auth.isFinishing());
    // The code the authentication screen finishes with is the same one fed back to the items
    // screen below. Delivering it keeps the section open.
    assertEquals(0x229, shadowOf(auth).getResultCode());
    assertFalse(AuthManager.isAuthRequired(app));
    shadowOf(items).receiveResult(asked.intent, 0x229, null);
    assertFalse(items.isFinishing());

    /* Refused: the section closes; a section that isn't private doesn't ask. */
    lock();
    items = openSection(RecordSection.PHYSICIANS);
    asked = shadowOf(items).getNextStartedActivityForResult();
    shadowOf(items).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    assertTrue(items.isFinishing());
    lock();
    // Eyesight was never marked private, so even while locked no authentication request is
    // started.
    items = openSection(RecordSection.EYESIGHT);
    assertNull(shadowOf(items).getNextStartedActivityForResult());
  }

  @Test
  public void lockDelayIsHonoured() {
    // Sets a delay of 900 seconds. After 120 seconds paused, the app still does not need the
    // password.
    prefs.edit().putString("pref_key_password", "secret")
        .putString("pref_lock_delay_seconds", "900").commit();
    AuthManager.unlock();
    AuthManager.markPaused();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(120));
    assertFalse(AuthManager.isAuthRequired(app));

    // The delay is read from the preferences on each check. Lowering it to 60 while 120 seconds
    // have passed makes authentication required, and resuming alone does not clear that.
    prefs.edit().putString("pref_lock_delay_seconds", "60").commit();
    assertTrue(AuthManager.isAuthRequired(app));
    AuthManager.markResumed();
    assertTrue(AuthManager.isAuthRequired(app));

    // Without a stored password, authentication is not required whatever the elapsed time.
    prefs.edit().remove("pref_key_password").commit();
    assertFalse(AuthManager.isAuthRequired(app));
  }

  @Test
  public void allPrivateTicksEverySectionAndLockDelayShowsInSummary() {
    // A password plus unlock makes the lock delay and privacy entries usable without a lock in the
    // way.
    prefs.edit().putString("pref_key_password", "secret").commit();
    AuthManager.unlock();
    SettingsActivity settings = openSettings();
    // The first tap marks every section private, and the second tap clears every one of them.
    click(settings, settings.findPreference("pref_key_all_private"));
    for(RecordSection section : RecordSection.values()) {
      assertTrue(section.getKey(), ItemsActivity.isSectionPrivate(app, section));
    }
    click(settings, settings.findPreference("pref_key_all_private"));
    for(RecordSection section : RecordSection.values()) {
      assertFalse(section.getKey(), ItemsActivity.isSectionPrivate(app, section));
    }

    Preference lockDelay = settings.findPreference("pref_lock_delay_seconds");
    // Before anything is picked, the summary shows the one-minute wording.
    assertEquals(app.getString(R.string.require_password_after_time, "1 minute"), lockDelay.getSummary());
    AlertDialog dialog = openDialog(settings, "pref_lock_delay_seconds");
    // Picking list item 2 stores "300", and the summary switches to the five-minute wording.
    dialog.getListView().performItemClick(null, 2, 2);
    idle();
    assertEquals("300", prefs.getString("pref_lock_delay_seconds", null));
    assertEquals(app.getString(R.string.require_password_after_time, "5 minutes"), lockDelay.getSummary());
  }

  @Test
  public void registrationChecksTheEmailAndReachesTheServer() throws Exception {
    // Port 0 lets the local server take a free port, and the task's static URL is pointed at it.
    RegistrationServer server = new RegistrationServer(0);
    RegistrationTask.serverUrl = "http://127.0.0.1:" + server.getPort() + "/register";
    // Runs AsyncTask work directly on the calling thread, so the HTTP request and its result
    // handling finish inside ok().
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override public void execute(Runnable runnable) { runnable.run(); }
    });
    try {
      SettingsActivity settings = openSettings();
      AlertDialog dialog = openDialog(settings, "pref_key_register_email");
      type(dialog, R.id.register_name_field, "Ayse Yilmaz");
      type(dialog, R.id.register_email_field, "ayse@example");
      type(dialog, R.id.register_phone_field, "555 0100");
      // The email has no dot after the @ and is refused. The toast appears, the dialog stays open
      // and nothing is stored.
      ok(dialog);
      assertToast(R.string.enter_valid_email);
      assertTrue(dialog.isShowing());
      assertEquals("", prefs.getString("pref_key_register_email", ""));

      type(dialog, R.id.register_email_field, "ayse@example.com");
      ok(dialog);
      assertFalse(dialog.isShowing());
      // The server recorded exactly one request, holding the typed name, email and phone and an
      // empty password.
      List<Map<String, String>> received = server.getRegistrations();
      assertEquals(1, received.size());
      assertEquals("Ayse Yilmaz", received.get(0).get("full_name"));
      assertEquals("ayse@example.com", received.get(0).get("email"));
      assertEquals("555 0100", received.get(0).get("phone"));
      assertEquals("", received.get(0).get("password"));
      // A successful send clears the pending-update flag, and the summary then names the
      // registered email.
      assertFalse(prefs.getBoolean("pref_key_registration_needs_update", true));
      assertEquals(app.getString(R.string.registered_to_name, "ayse@example.com"),
          settings.findPreference("pref_key_register_email").getSummary());

      /* The server refuses it: the update stays pending. */
      RegistrationTask.serverUrl = "http://127.0.0.1:" + server.getPort() + "/missing";
      // Pressing OK on the reopened dialog resends the stored fields, this time to a path the
      // server refuses.
      ok(openDialog(settings, "pref_key_register_email"));
      assertTrue(prefs.getBoolean("pref_key_registration_needs_update", false));
    }
    finally {
      // Stops the server and resets the static URL, so no later test reaches a stopped port.
      server.stop();
      RegistrationTask.serverUrl = null;
    }
  }

  @Test
  public void settingsEntriesStartTheFourActions() {
    SettingsActivity settings = openSettings();
    PreferenceScreen screen = settings.getPreferenceScreen();
    List<String> actions = new ArrayList<String>();
    // Taps every WrapperPreference in list order. Each one must start MainActivity, and its
    // action, with the package prefix removed, is collected.
    for(int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if(screen.getRootAdapter().getItem(i) instanceof WrapperPreference) {
        click(settings, (Preference)screen.getRootAdapter().getItem(i));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        actions.add(started.getAction().replace("com.rallevex.esh.medibilgi.intent.action.", ""));
      }
    }
    // The order matters: it is the order the entries appear on the settings screen.
    assertEquals(Arrays.asList("ARCHIVE", "UNARCHIVE", "DNSSEND", "DNSRECEIVE"), actions);
  }

  @Test
  public void helpSendsMailAndShowsTheDialogWithoutMailApp() {
    // A tap on the support button starts a send intent typed for mail and addressed to the support
    // mailbox.
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    help.findViewById(R.id.contact_support_button).performClick();
    Intent mail = shadowOf(help).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("message/rfc822", mail.getType());
    assertEquals("support@customer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    // The options menu is built into a RoboMenu wrapped for the activity's menu type. Clicking
    // item 0 sends the recommendation mail.
    RoboMenu menu = new RoboMenu(help);
    help.onCreateOptionsMenu(new MenuWrapper(menu));
    ((RoboMenuItem)menu.getItem(0)).click();
    mail = shadowOf(help).getNextStartedActivity();
    assertEquals("message/rfc822", mail.getType());
    assertEquals(app.getString(R.string.recommendation_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

    /* Links: the help site stays in the view, mail goes to an app. */
    HelpWebViewClient client = new HelpWebViewClient(help);
    WebView view = (WebView)help.findViewById(R.id.help_web_view);
    // False means the WebView loads the help page itself. True means the client handled the link
    // by starting an ACTION_VIEW intent.
    assertFalse(client.shouldOverrideUrlLoading(view, "https://www.vendor.example/help/guide/faq.php"));
    assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@customer.example"));
    Intent link = shadowOf(help).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("mailto:support@customer.example", link.getDataString());

    // From here on, startActivity fails when no activity resolves the intent, so the support
    // button has to fall back to the dialog fragment.
    shadowOf(app).checkActivities(true);
    help.findViewById(R.id.contact_support_button).performClick();
    // Commits the fragment transaction now so the tag lookup can find the dialog.
    help.getSupportFragmentManager().executePendingTransactions();
    assertNotNull(help.getSupportFragmentManager().findFragmentByTag("CannotSendEmailFragment"));
  }
}
