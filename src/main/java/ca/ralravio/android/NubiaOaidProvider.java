/*
 * Reads an OAID string from a content provider URI, returning null when there is no context, no
 * cursor or no row.
 */
package ca.ralravio.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class NubiaOaidProvider implements IdSource {

    public static final String OAID_URI = "content://cn.nubia.provider.deviceid.dataid/oaid";

    @Override
    public String getOaid(Context context) {
        if (context == null) {
            return null;
        }

        Uri uoaidUri = Uri.parse(OAID_URI);
        Cursor cursor = context.getContentResolver().query(uoaidUri, null, null, null, null);
        String oaid = null;

        if (cursor != null) {
            // Only the first row's column is read, and the cursor is closed whenever the query
            // returned one.
            if (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("device_ids_grndid");
                oaid = cursor.getString(index);
            }
            cursor.close();
        }
        return oaid;
    }
}
