package ca.ralravio.android.rider.main;

/**
 * Mutable holder for one place's settings, defaulting to zeros, an empty name and unselected.
 */
public class PlaceSettings {

    public int kind = 0;
    public String name = "";
    public int stops = 0;
    public int rank = 0;
    public boolean selected = false;

    public PlaceSettings() {
    }

}
