/*
 * A list fragment that adds nothing to ItemListFragment.
 */
package com.rallevex.esh.medibilgi;

public class EyesightFragment extends ItemListFragment {
}
