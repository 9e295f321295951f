/*
 * Shows items exactly as ItemListFragment does, because the class body is empty and every
 * behaviour is inherited.
 */
package com.rallevex.esh.medibilgi;

public class UpcomingTestsFragment extends ItemListFragment {
}
