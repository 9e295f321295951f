/*
 * Opens ItemsActivity for one record section, as the summary screens do, and works its rows like a
 * user. It adds, types, picks choices, deletes, sorts, shares and graphs. Each test starts from a
 * fresh record made in setUp and checks the result in the database through raw SQL. Pausing the
 * controller is the step that makes typed text reach the database before the queries run.
 */
package com.rallevex.esh.medibilgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tall screen lets every added row lay out, so getChildAt reaches them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class ItemsTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private long recordId;
  private ActivityController<ItemsActivity> controller;
  private ItemListFragment list;

  @Before
  public void setUp() {
    AppResources.setContext(app);
    ToastUtils.context = app;
    recordId = ContentQueryHelper.getInstance(app).insertRecord("Ann");
  }

  /** Starts the section's screen as RecordSummaryFragment.openSection (or TestsSummaryFragment) does. */
  private void open(RecordSection section, TestIdentity identity) {
    // The section travels as its enum name and the record as its id.
    Intent intent = new Intent(app, ItemsActivity.class)
        .putExtra("com.rallevex.esh.medibilgi.intent_item_id", section.name())
        .putExtra("com.rallevex.esh.medibilgi.intent_record_id", recordId);
    // Only the tests section needs a test identity; other sections open without it.
    if(identity != null) intent.putExtra("testIdentity", identity);
    controller = Robolectric.buildActivity(ItemsActivity.class, intent).setup();
    list = (ItemListFragment)controller.get().getSupportFragmentManager().findFragmentByTag("ItemsFragment");
    idle();
  }

  private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  private void menu(int id) {
    shadowOf(controller.get()).clickMenuItem(id);
    idle();
  }

  /**
   * Row views by on-screen position, read from the laid-out list.
   */
  private ItemView item(int position) { return (ItemView)list.getListView().getChildAt(position); }

  private void type(ItemView item, int row, String text) {
    // Focus moves to the editor before the text is set, matching the order a user's typing would
    // follow.
    item.getEditor(row).requestFocus();
    item.getEditor(row).setText(text);
  }

  private AlertDialog dialog(String tag) {
    // Idling first lets a just-requested dialog fragment attach, so the lookup by tag finds it.
    idle();
    return (AlertDialog)((DialogFragment)controller.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  private String value(String sql) {
    Cursor c = ContentQueryHelper.getInstance().getReadableDatabase().rawQuery(sql, null);
    // Yields "none" when the query returns no rows; a SQL NULL in the first row comes back as null
    // instead.
    String s = c.moveToFirst() ? c.getString(0) : "none";
    c.close();
    return s;
  }

  private void addContact(String name) {
    ContentValues v = new ContentValues();
    v.put("record_id", recordId);
    v.put("name", name);
    ContentQueryHelper.getInstance().getWritableDatabase().insert("emergency_contacts", null, v);
  }

  @Test
  public void addTypeChooseClearAndDeleteFromMenu() {
    open(RecordSection.EMERGENCY_CONTACTS, null);
    assertEquals(View.VISIBLE, list.getListView().getEmptyView().getVisibility());
    menu(R.id.menu_item_edit);
    menu(R.id.menu_item_add);
    menu(R.id.menu_item_add);
    assertEquals(2, list.getListView().getChildCount());
    // The second row on screen is the newest insert, which the ORDER BY _id DESC queries read; its
    // third editor is the phone.
    type(item(1), 2, "555 0101");
    // Pausing saves the typed phone, which the query then finds.
    controller.pause();
    assertEquals("555 0101", value("SELECT phone FROM emergency_contacts ORDER BY _id DESC"));
    controller.resume();

    item(1).getEditor(1).performClick();
    shadowOf(dialog("ItemChoiceDialogFragment")).clickOnItem(0);
    assertEquals("Spouse", value("SELECT relationship FROM emergency_contacts ORDER BY _id DESC"));
    item(1).getEditor(1).performClick();
    // The choice dialog's neutral button clears the relationship to NULL rather than choosing an
    // entry.
    dialog("ItemChoiceDialogFragment").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertNull(value("SELECT relationship FROM emergency_contacts ORDER BY _id DESC"));

    item(0).getMenuButton().performClick();
    // The first entry of row 0's menu deletes that row, leaving only the contact holding the
    // phone.
    shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
    idle();
    assertEquals("1", value("SELECT count(*) FROM emergency_contacts"));
    assertEquals("555 0101", value("SELECT phone FROM emergency_contacts"));
  }

  @Test
  public void dateTakesTheStylePickedFromItsRowMenu() {
    open(RecordSection.EYESIGHT, null);
    menu(R.id.menu_item_edit);
    menu(R.id.menu_item_add);
    // The row's first menu button opens the choice of date styles; entry 3 is the one under which
    // only the year is shown.
    item(0).menuButtons[0].performClick();
    shadowOf(dialog("ItemChoiceDialogFragment")).clickOnItem(3);
    DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
    // DatePicker months are zero-based, so 4 means May.
    picker.updateDate(2020, 4, 17);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("2020", item(0).getEditor(0).getText().toString());
    assertEquals("8", value("SELECT dateElements FROM eyesight"));
    // The chosen style is stored with the row and also remembered as the most recent style.
    assertEquals(8, FormattedDate.readRecentDateElements(app));
  }

  @Test
  public void sortsAndSharesTheItems() {
    addContact("Zed");
    addContact("amy");
    open(RecordSection.EMERGENCY_CONTACTS, null);
    // Before sorting, rows follow insertion order, so "Zed" leads.
    assertEquals("Zed", item(0).getTitleView().getText().toString());
    menu(R.id.menu_item_sort);
    shadowOf(dialog("SortingDialogFragment")).clickOnItem(0);
    idle();
    assertEquals("amy", item(0).getTitleView().getText().toString());

    menu(R.id.menu_item_export);
    // Export starts a chooser; the intent it wraps carries a subject of record title and section
    // title, and HTML text naming every contact.
    Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Ann - Emergency Contacts", share.getStringExtra(Intent.EXTRA_SUBJECT));
    String html = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    assertTrue(html, html.contains("Name: Zed") && html.contains("Name: amy"));
  }

  @Test
  public void generalInformationKeepsDirectivesOnTheRecordAndShowsBmi() {
    open(RecordSection.GENERAL_INFORMATION, null);
    // General information shows two rows: row 0 holds the personal measures and row 1 the
    // directives.
    assertEquals(2, list.getListView().getChildCount());
    menu(R.id.menu_item_edit);
    type(item(0), 4, "5'6\"");
    type(item(0), 5, "150 lb");
    // The sixth field shows the body mass index; 5'6" is 66 inches, and 703 × 150 / 66² ≈ 24.21,
    // consistent with the "24.2" shown.
    assertEquals("24.2", item(0).getEditor(6).getText().toString());
    item(1).getEditor(0).performClick();
    shadowOf(dialog("ItemChoiceDialogFragment")).clickOnItem(0);
    // The directives row writes its choice into the records table, not general_information.
    assertEquals("Yes", value("SELECT lifeSupport FROM records"));
    type(item(0), 5, "");
    // With the weight cleared the index cannot be shown, so its editor is hidden.
    assertEquals(View.GONE, item(0).getEditor(6).getVisibility());
    controller.pause();
    assertEquals("5'6\"", value("SELECT height FROM general_information"));
  }

  @Test
  public void testResultsAreStoredAndGraphed() throws Exception {
    // A kind with two fields, the default "Fasting" plus "After meal", and mg/dL as its units,
    // saved so its id is known.
    TestIdentity identity = new TestIdentity("Glucose", "Blood", "Fasting");
    identity.addField("After meal");
    identity.setUnits(new String[] { "mg/dL" }, 0);
    identity.setId(ContentQueryHelper.getInstance().insertTest("Glucose", "Blood", identity.toJson().toString()));
    open(RecordSection.TESTS, identity);
    menu(R.id.menu_item_edit);
    // Dates are entered out of order, 20, 5 and 12 January, to check that reading back sorts them.
    int[] days = { 20, 5, 12 };
    for(int i = 0; i < days.length; i++) {
      menu(R.id.menu_item_add); // dated today, so it comes first
      item(0).getEditor(0).performClick();
      DatePickerDialog picker = (DatePickerDialog)ShadowDialog.getLatestDialog();
      picker.updateDate(2020, 0, days[i]);
      picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
      // Entry i stores fasting "9i" and after-meal "14i", so 20 Jan holds 90/140, 5 Jan 91/141 and
      // 12 Jan 92/142.
      type(item(0), 1, "9" + i);
      type(item(0), 2, "14" + i);
    }
    assertEquals("Fasting (mg/dL)", item(0).getLabel(1).getText().toString());
    controller.pause();
    Cursor c = ContentQueryHelper.getInstance().queryTestResults(recordId, identity.getId(), true);
    // The expected 91, 92, 90 is ascending by date: 5, 12, 20 January.
    for(String fasting : new String[] { "91", "92", "90" }) {
      assertTrue(c.moveToNext());
      assertEquals(fasting, c.getString(c.getColumnIndex("value0")));
    }
    // The cursor rests on the last row, 20 January, so the after-meal value is 140.
    assertEquals("140", c.getString(c.getColumnIndex("value1")));
    c.close();
    controller.resume();

    menu(R.id.items_menu_graph);
    Intent graph = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
    assertEquals(recordId, graph.getLongExtra("com.rallevex.esh.medibilgi.intent_record_id", 0));
    // The graph screen receives the same record id and test identity the list was opened with.
    assertEquals(identity, graph.getParcelableExtra("testIdentity"));
  }
}
