package ca.ralravio.android;

import kotlin.Metadata;

/**
 * Empty marker interface.
 */
@Metadata(bv = {1, 0, 3}, d1 = "\0\n\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\bf\u0018\u00002\u00020\u0001\u00a8\u0006\u0002", d2 = {"Lca/ralravio/android/OO0000O00OO00OOOO000O00OO0OO00OO0OOOO;",
        "", "kotlin-stdlib"}, k = 1, mv = {1, 4, 0})
public interface Marker {
}
