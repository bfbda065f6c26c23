package ca.ralravio.android;

@ClassMetadata(bv = {1, 0, 3}, d1 = "\0\n\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\bg\u0018\u00002\u00020\u0001\u00a8\u0006\u0002", d2 = {"Lca/ralravio/android/O0O0O000OO0O0000OO00O00OO00OOOO0O0000;", "Lca/ralravio/android/OOO0O00O0000O0O0OO00OO0O00O00O00OOO00;", "kotlin-stdlib"}, k = 1, mv = {1, 4, 0})
@MetaMarker
@TypeMarker
@SinceVersion(version = "1.3")
public interface ICalendarMarker extends MarkerBase {
}
