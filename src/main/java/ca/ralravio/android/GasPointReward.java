/*
 * Gson binds the short JSON names type, lr, hr, ll, hl, pr and pl to these fields. Any field
 * missing from the JSON keeps its initializer: an empty string or zero.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

public class GasPointReward {

    @SerializedName("type")
    public String rewardType = "";

    @SerializedName("lr")
    public double lowRange = 0;


    @SerializedName("hr")
    public double highRange = 0;


    @SerializedName("ll")
    public double lowLimit = 0;


    @SerializedName("hl")
    public  double highLimit = 0;

    /**
     * JSON "pr" fills highPoint and "pl" fills lowPoint, and toString prints them under those
     * short names, pl first.
     */
    @SerializedName("pr")
    public double highPoint = 0;


    @SerializedName("pl")
    public double lowPoint = 0;

    @Override
    public String toString() {
        return "GasPointRewardUDT{" +
                "type='" + rewardType + '\'' +
                ", lr=" + lowRange +
                ", hr=" + highRange +
                ", ll=" + lowLimit +
                ", hl=" + highLimit +
                ", pl=" + lowPoint +
                ", pr=" + highPoint +

                '}';
    }
}
