package com.rallevex.esh.medibilgi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity class for creating a {@link TestIdentity}.
 */
public class TestEditorActivity extends AuthManager {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_editor_activity);

		// Fragment loading handled by layout

		getSupportActionBar().setTitle(R.string.new_test);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the done action to the action bar.
		menu.add(0, R.id.menu_item_done, 0, R.string.done).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_item_done:

			TestEditorFragment frag = ((TestEditorFragment) getSupportFragmentManager()
					.findFragmentById(R.id.test_editor_fragment));

			// buildIdentity returns a normalized copy, so the fragment's working identity with its
			// trailing blank row is never what gets stored.
			TestIdentity testDescription = frag.buildIdentity();

			try {

				// Export the schema for storage.
				JSONArray jsonSchema = testDescription.toJson();

				// Save identity to database with the provided name and group.
				ContentQueryHelper dbHelper = ContentQueryHelper.getInstance();
				// The ID is only known once the row exists, so it is set on the identity after the
				// insert and before it is sent back.
				long testID = dbHelper.insertTest(testDescription.getName(),
						testDescription.getGroup(), jsonSchema.toString());
				
				// Assign ID to identity.
				testDescription.setId(testID);

				// Pass the identity back to caller.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("testIdentity", testDescription);
				setResult(Activity.RESULT_OK, returnIntent);

			} catch (JSONException e) {
				// If the schema can't be exported, nothing is inserted and the caller gets a
				// cancel; finish runs either way.
				setResult(Activity.RESULT_CANCELED);
			} finally {
				finish();
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public final boolean requiresPrivacy() {
		// The password is asked when the base check asks for it and the tests section is private;
		// the section is only looked up when the base check passes.
		boolean baseRequiresPrivacy = super.requiresPrivacy();
		if (baseRequiresPrivacy) {
			return ItemsActivity
					.isSectionPrivate(this, RecordSection.TESTS);
		}
		return baseRequiresPrivacy;
	}

	@Override
	public final void closeActivity() {
		// Denied access closes the editor instead of showing it.
		finish();
	}
}
