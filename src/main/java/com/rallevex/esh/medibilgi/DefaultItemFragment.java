/*
 * Adds nothing to ItemListFragment and keeps all of that list's behaviour as it is.
 */
package com.rallevex.esh.medibilgi;

public class DefaultItemFragment extends ItemListFragment {
}
