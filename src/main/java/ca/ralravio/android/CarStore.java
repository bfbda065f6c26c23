/*
 * Gson-mapped holder for the choices of the registration form.
 */
package ca.ralravio.android;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

/**
 * The choices of the driver registration form: each car brand with its models as one comma
 * separated string, and the set read as colours.
 */
public class CarStore {
    /**
     * A LinkedHashSet keeps the server's order and drops duplicates.
     */
    @SerializedName("brand")
    public LinkedHashSet<String> brand = new LinkedHashSet<String>();

    /**
     * A HashMap has no order. Split a value on commas to get the models, e.g. "A,B" gives A and B.
     */
    @SerializedName("cars")
    public Map<String, String> cars = new HashMap<String, String>();
}
