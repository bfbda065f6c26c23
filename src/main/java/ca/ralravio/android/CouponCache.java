/*
 * Pricing per city kept as one ObjectStore entry; getInstance reads it and persist writes it under
 * the same key.
 */
package ca.ralravio.android;

import java.util.HashMap;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

/**
 * Ride pricing per city code, as last fetched; persist() keeps it.
 */
public class CouponCache {
    private static final transient String STORE_KEY = "CouponCache";

    @SerializedName("pricings")
    public Map<String, Pricing> pricings = new HashMap<>();

    public static CouponCache getInstance() {
        return ObjectStore.INSTANCE.get(STORE_KEY, CouponCache.class);
    }

    public void persist() {
        ObjectStore.INSTANCE.put(STORE_KEY, this);
    }

    @Override
    public String toString() {
        // Lists only the city codes and leaves the Pricing values out.
        return "CouponCache{pricings=" + pricings.keySet() + '}';
    }
}
