/*
 * A task of type 7 for a city item. On start it signals a state change; on completion it restores
 * the paused state, sets completion code 0, and runs the item's ETA runnable.
 */
package ca.ralravio.android;

public final class RideCompletionTask extends OfflineMapTask {

    public RideCompletionTask(OfflineMapCityItem item) {
        super(7, item);
    }

    @Override
    public final void onStart() {
        this.item.notifyStateChanged();
    }

    @Override
    public final void onComplete() {
        this.resumeWith(this.item.pausedState);
        this.item.setCompleteCode(0);
        OfflineMapCityItem cityItem = this.item;
        cityItem.applyState(cityItem.pausedState);
        this.item.getEtaTotal().run();
    }
}
