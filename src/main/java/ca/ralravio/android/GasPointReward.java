package ca.ralravio.android;

/**
 * Each field maps to the short JSON key on its annotation; defaults of empty and zero stand when a
 * key is absent.
 */
public class GasPointReward {

    @SerializedKey("type")
    public String rewardType = "";

    @SerializedKey("lr")
    public double lowRange = 0;


    @SerializedKey("hr")
    public double highRange = 0;


    @SerializedKey("ll")
    public double lowLimit = 0;


    @SerializedKey("hl")
    public  double highLimit = 0;

    @SerializedKey("pr")
    public double highPoint = 0;


    @SerializedKey("pl")
    public double lowPoint = 0;

    @Override
    public String toString() {
        // The label printed here differs from the class name, and the low point is listed before
        // the high point.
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
