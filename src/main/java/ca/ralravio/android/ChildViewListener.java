/*
 * Callback contract for visibility changes and for a changed child within a parent ViewGroup.
 */
package ca.ralravio.android;

import android.view.View;
import android.view.ViewGroup;

interface ChildViewListener {
	void setVisibility(int visibility);
	void onChildChanged(ViewGroup parent, View child);
}
