package ca.ralravio.android;

/**
 * Receives a label, a duration value, and start, pause and stop events.
 */
public interface StatsListener  {

    public void onLabel(String label);

    public void onDuration(long durationMilli);

	public void onStart();

	public void onPause();

	public void onStop();
}
