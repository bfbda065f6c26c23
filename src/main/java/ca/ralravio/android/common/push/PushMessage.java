/*
 * Gson-mapped push payload holding a title and content, both defaulting to empty strings.
 */
package ca.ralravio.android.common.push;

import com.google.gson.annotations.SerializedName;


public class PushMessage {


    @SerializedName("title")
    public String title = "";

    @SerializedName("content")
    public String content = "";

}
