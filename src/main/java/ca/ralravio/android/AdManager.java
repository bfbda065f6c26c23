/*
 * Keeps the ad list as one ObjectStore entry; getInstance reads it and saveToCache puts it back
 * under the same key.
 */
package ca.ralravio.android;

import java.util.ArrayList;
import java.util.List;
import com.google.gson.annotations.SerializedName;

/**
 * The ads of the user's city as the server last sent them, cached in the store.
 */
public class AdManager {
    /**
     * The one key that both getInstance and saveToCache use, so they reach the same entry.
     */
    private static final transient String STORE_KEY = "AdManager";

    /**
     * Set when the user closes the home banner; it holds until the process ends.
     */
    public static boolean dismissed = false;

    @SerializedName("ads")
    public List<AdItem> adItems = new ArrayList<AdItem>();

    public static AdManager getInstance() {
        return ObjectStore.INSTANCE.get(STORE_KEY, AdManager.class);
    }

    public void saveToCache() {
        ObjectStore.INSTANCE.put(STORE_KEY, this);
    }

    /**
     * Ads running now whose image is on the device.
     */
    public int getValidAdsCount() {
        int count = 0;
        for (AdItem ad : adItems) {
            // An ad counts only when it is running and has a local file name.
            if (ad.isValid() && !ad.fileName.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first ad running now, or an empty ad, which is never valid.
     */
    public AdItem pickAd() {
        // Goes by list position, not by the order field. The fileName is not checked here, so the
        // ad picked may have no local image.
        for (AdItem ad : adItems) {
            if (ad.isValid()) {
                return ad;
            }
        }
        // Callers always get a non-null ad; its end of 0 makes isValid false, which signals that
        // there is no ad.
        return new AdItem();
    }
}
