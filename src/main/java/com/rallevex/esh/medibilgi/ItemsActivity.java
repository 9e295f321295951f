/*
 * Hosts the item list for one record section and decides whether that section needs the password.
 * The section comes from the item id intent extra, which requiresPrivacy converts to a
 * RecordSection by constant name. isSectionPrivate is static so other screens, such as the graph
 * screen, can check a section too.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

public class ItemsActivity extends AuthManager {
    /**
     * Whether a section is private is stored under "pref_key_privacy_" plus the section key, and
     * defaults to false.
     */
    public static boolean isSectionPrivate(final Context context,
            final RecordSection recordSection) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_privacy_" +
                recordSection.getKey(), false);
    }

    @Override
    public final boolean requiresPrivacy() {
        // The extra must hold the exact name of a RecordSection constant, since Enum.valueOf
        // throws for anything else; it is evaluated only when the base class requires privacy.
        final String itemIdStr = getIntent().getStringExtra(
                "com.rallevex.esh.medibilgi.intent_item_id");
        return super.requiresPrivacy() &&
                isSectionPrivate(this,
                RecordSection.valueOf(RecordSection.class, itemIdStr));
    }

    @Override
    public final void closeActivity() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final int layout = R.layout.items_activity;

        // Call superclass
        super.onCreate(savedInstanceState);

        // Inflate layout
        setContentView(layout);

        // Put items list fragment
        if(savedInstanceState == null) {
            // Added only on first creation, because after a recreation the fragment manager
            // restores the existing fragment and a second add would duplicate it; all intent
            // extras are passed on to the fragment.
            final Fragment listFragment = ItemListFragment.createFragment(
                    getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(
                    R.id.items_layout, listFragment, "ItemsFragment").commit();
        }
    }
}
