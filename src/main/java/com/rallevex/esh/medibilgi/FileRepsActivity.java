/*
 * Hosts a DocumentsFragment for the documents and photos section, fed with the intent's extras
 * plus that section's name.
 */
package com.rallevex.esh.medibilgi;

import android.os.Bundle;

/**
 * The documents and photos of the record in the intent, with their attached files.
 */
public class FileRepsActivity extends AuthManager {

    @Override
    public final boolean requiresPrivacy() {
        // Privacy applies only when the base class asks for it and the documents section is marked
        // private.
        return super.requiresPrivacy() &&
                ItemsActivity.isSectionPrivate(this, RecordSection.DOCUMENTS_PHOTOS);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_activity);

        // After recreation the fragment manager restores the fragment already added, so it is
        // added only on a fresh start.
        if(savedInstanceState == null) {
            final Bundle args = new Bundle(getIntent().getExtras());
            args.putString("com.rallevex.esh.medibilgi.intent_item_id",
                    RecordSection.DOCUMENTS_PHOTOS.name());
            final ItemListFragment listFragment = new DocumentsFragment();
            listFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(
                    R.id.items_layout, listFragment, "ItemsFragment").commit();
        }
    }
}
