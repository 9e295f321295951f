/*
 * Adds nothing of its own and takes all its behaviour from ItemListFragment.
 */
package com.rallevex.esh.medibilgi;

public class MedicationsFragment extends ItemListFragment {
}
