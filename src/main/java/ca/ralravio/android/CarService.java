package ca.ralravio.android;

/**
 * A car service reached through a binder.
 */
interface CarService {
}
