/*
 * A plain holder pairing a display title with an address string; both fields are public and can be
 * changed after construction.
 */
package ca.ralravio.android;

/**
 * A place's title and address. AddressResolver gives as title the building, or else the address
 * below the district, and as address the street address from the city down to the house number.
 */
public class AddressInfo {
    public String title;
    public String address;

    public AddressInfo(String title, String address) {
        this.title = title;
        this.address = address;
    }
}
