/*
 * Drives an OfflineMapCityItem from playback events: step back, seek and reset each change this
 * controller's state, apply that state to the item and notify its observer, while step forward
 * delegates to advance.
 */
package ca.ralravio.android;

public final class PlaybackController extends PlaybackBase {

    public PlaybackController(OfflineMapCityItem mapItem) {

        super(0, mapItem);
    }

    @Override
    public void onStepBack() {

        // Stepping back jumps to completedState, not to an earlier state.
        changeState(mapItem.completedState);
        mapItem.applyState(mapItem.completedState);
        mapItem.getStateObserver().onStateChanged();
    }

    @Override
    public void onStepForward() {

        mapItem.advance();
    }

    @Override
    public void onSeek(int progress) {

        changeState(mapItem.getStateForCode(progress));
        mapItem.applyState(mapItem.getStateForCode(progress));
        mapItem.getStateObserver().onStateChanged();
    }

    @Override
    public void onReset() {

        changeState(mapItem.errorState);
        mapItem.applyState(mapItem.errorState);
        mapItem.getStateObserver().onStateChanged();
    }
}
