/*
 * Maps one row of the update_item table to fields, each tied by DbField to a column name and a
 * type code, and builds selection strings that match rows by adcode or pinyin. The static
 * formatters quote their argument through quoteLiteral, so callers pass raw values. title, url,
 * adcode and fileName start as null, while version, cityCode and pinyin start empty.
 */
package ca.ralravio.android;

@DbTable(name = "update_item")
public class Entry {

    @DbField(name = "mState", type = 2)
    public int state;

    @DbField(name = "mCompleteCode", type = 2)
    protected int completeCode;

    @DbField(name = "localPath", type = 6)
    protected String localPath;

    @DbField(name = "title", type = 6)
    protected String title = null;

    @DbField(name = "url", type = 6)
    protected String url = null;

    @DbField(name = "mAdcode", type = 6)
    protected String adcode = null;

    @DbField(name = "fileName", type = 6)
    protected String fileName = null;

    @DbField(name = "version", type = 6)
    protected String version = "";

    @DbField(name = "lLocalLength", type = 5)
    protected long localLength = 0;

    @DbField(name = "lRemoteLength", type = 5)
    protected long remoteLength = 0;

    @DbField(name = "isProvince", type = 2)
    protected int province = 0;

    @DbField(name = "mCityCode", type = 6)
    protected String cityCode = "";

    @DbField(name = "mPinyin", type = 6)
    public String pinyin = "";

    public static String formatAdcode(String adcode) {
        // For adcode a'b this yields mAdcode='a''b'.
        String selection = "mAdcode='" + quoteLiteral(adcode) + "'";
        return selection;
    }

    public static String formatPinyin(String pinyin) {
        String selection = "mPinyin='" + quoteLiteral(pinyin) + "'";
        return selection;
    }

    private static String quoteLiteral(String value) {
        // String.valueOf turns null into the text null instead of throwing. Doubling each single
        // quote keeps the value inside the quoted literal, so it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    public final void setCityCode(String str) {
        this.cityCode = str;
    }

    public final String getTitle() {
        return title;
    }

    public final void setAdcode(String adcode) {
        this.adcode = adcode;
    }

    public final String getAdcode() {
        return adcode;
    }

    public final String getVersion() {
        return version;
    }

    public final String getUrl() {
        return url;
    }

    public final int getCompleteCode() {
        return completeCode;
    }

}
