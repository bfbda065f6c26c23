package ca.ralravio.android;

/**
 * The body of ApiService.getGasStations; nothing in the app sends it, so it has no fields yet.
 */
public class GasStationQuery {
}
