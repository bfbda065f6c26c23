/*
 * One static CarStore shared by the whole process; the field is not final, so callers can fill it
 * or replace it.
 */
package ca.ralravio.android;

/**
 * Data the app keeps in memory for as long as its process lives: the car brands and models of the
 * driver registration form, as last fetched (empty until then).
 */
public class AppCache {
    public static CarStore carStore = new CarStore();
}
