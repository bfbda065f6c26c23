/*
 * Holds the app's locally kept settings as one object, read with load and written back with save
 * under a single fixed key through ObjectStore.INSTANCE. Each persisted field carries a
 * @SerializedName, so the stored key stays fixed even if the Java field is renamed. Callers load
 * an instance, change its public fields and call save; in-memory changes persist only after save.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * Static fields are not stored with the instance, so SETTINGS_KEY and the MODE constants never
 * appear among the saved values.
 */
public class LocalSettings {
    // 存储时使用的键
    private static final transient String SETTINGS_KEY = "LocalSettings";

    /**
     * MODE_ONE and MODE_TWO are plain int constants; no field in this class is tied to them by the
     * code itself.
     */
    public static final transient int MODE_ONE = 1;
    public static final transient int MODE_TWO = 2;

    /**
     * Has no initializer, so it starts as false on a new instance.
     */
    @SerializedName("isOnDut")
    public boolean isOnDut;

    // 只需安装给乘客的版本, 默认值为司机乘客两用版本
    // 1 乘客版 2 司机版
    @SerializedName("appType")
    public int appType = 0;

    /**
     * Starts true on a new instance.
     */
    @SerializedName("isFirstTimeUsingApp")
    public boolean isFirstTimeUsingApp = true;

    // 导航抽屉手势提示
    @SerializedName("tipsNaviDrawerGesture")
    public int tipsNaviDrawerGesture = 0;
    // 是否需要提示切换按钮
    @SerializedName("tipsSwitchButton")
    public int tipsSwitchButton = 0;

    // 当前是否处于 rideactivity 的可视状态
    @SerializedName("rideActivityIsVisible")
    public boolean rideActivityIsVisible = false;

    // 当前是否处于 mainActivity 的可视状态
    @SerializedName("mainActivityIsVisible")
    public boolean mainActivityIsVisible = false;

    // 通知提醒总开关
    @SerializedName("notification")
    public boolean notification = true;

    // 新消息震动提醒
    @SerializedName("newMessageVibrate")
    public boolean newMessageVibrate = true;
    // 新消息声音提醒

    @SerializedName("newMessageSound")
    public boolean newMessageSound = true;

    // 最近一次隐藏加油站地图的listview的排序方式 值true为距离由近至远, false为价格由低至高
    @SerializedName("gasStationListSortByDistance")
    public boolean gasStationListSortByDistance = true;

    // 最近一次隐藏加油站地图的listview的油类
    @SerializedName("gasStationListGasType")
    public String gasStationListGasType = "#92";

    // 上一次加油是填写的车牌号
    @SerializedName("plateWhenFillGasLastTime")
    public String plateWhenFillGasLastTime = "";

    // 最近更新定价的时间戳
    @SerializedName("lastTimeUpdatePricing")
    public long lastTimeUpdatePricing = 0;

    /**
     * Timestamp that starts at 0 on a new instance.
     */
    @SerializedName("lastTimeCheckVersion")
    public long lastTimeCheckVersion = 0;

    // 最近的实时坐标
    @SerializedName("lastLat")
    public double lastLat = 0;

    /**
     * Paired with lastLat; both start at 0.
     */
    @SerializedName("lastLng")
    public double lastLng = 0;

    // 缓存用户输入的银行账户信息
    @SerializedName("bankInfoNote")
    public String bankInfoNote = "";
    // 缓存用户输入的司机评价
    @SerializedName("driverReviewNote")
    public String driverReviewNote = "";

    // 判断cityCode是否已经上传
    @SerializedName("cityCodeHasSent")
    public boolean cityCodeHasSent = false;
    // 保存司机乘客选择的付款方式 0现金
    @SerializedName("paymentMethod")
    public int paymentMethod = 0;

    // 司机开始接乘客之后, 存一下当前的ride ID, 当ride结束了之后, 置空
    @SerializedName("driverArrivingRID")
    public String driverArrivingRid = "";
    // 如果编辑的driverArrivingRID不为空, 则表明当前存在接单中状态, 则当前的状态不为0
    @SerializedName("driverArrivingStatus")
    public int driverArrivingStatus = 0;

    // 抢单未回应, 在一定时期内, 点击发现界面的抢单按钮, 直接弹出上次抢单未回应Toast
    @SerializedName("lastRidNoResponse")
    public String lastRidNoResponse = "";

    // 记录下载监听ID
    @SerializedName("downloadId")
    public long downloadId = -1;

    // ionic 页面跳转的参数值
    @SerializedName("ionicIndex")
    public String ionicIndex = "";

    /**
     * Starts false on a new instance.
     */
    @SerializedName("clickedFromRideHistory")
    public boolean clickedFromRideHistory = false;

    /**
     * Starts as an empty string rather than null.
     */
    @SerializedName("currentAddress")
    public String currentAddress = "";

    // 在显示乘客信息界面的时候,必需要先更新ride显示, 不然信息是空的(进入这个界面从收到ride而来)
    @SerializedName("readyToShowPassengerInfo")
    public boolean readyToShowPassengerInfo = false;

    // 绘制抢单界面未完成进行中type1 界面, 需要等待更新rideinfo
    @SerializedName("updateMyRide")
    public boolean updateMyRide = false;

    // 当前所处于的视图状态 0 司机乘客都能抢单 1 司机 2 乘客
    @SerializedName("viewType")
    public int viewType = 0;

    // 下一次人脸识别比对的时间
    @SerializedName("nextTime2CompareFace")
    public long nextTime2CompareFace = 0;

    // 广告经过的时间
    @SerializedName("adsLastTime")
    public long adsLastTime = 0;

    // 显示过的广告次数
    @SerializedName("adsTimes")
    public int adsTimes = 0;

    /**
     * Timestamp that starts at 0 on a new instance.
     */
    @SerializedName("trainingLastTime")
    public long trainingLastTime = 0;

    /**
     * Timestamp that starts at 0 on a new instance.
     */
    @SerializedName("trainingReadTime")
    public long trainingReadTime = 0;

    /**
     * Starts false on a new instance.
     */
    @SerializedName("readPrivacy")
    public boolean readPrivacy = false;

    /**
     * Returns whatever ObjectStore gives for SETTINGS_KEY as a LocalSettings; this method adds no
     * default or fallback of its own.
     */
    public static LocalSettings load() {
        return ObjectStore.INSTANCE.get(SETTINGS_KEY, LocalSettings.class);
    }

    /**
     * Stores this whole object under the same key that load reads.
     */
    public void save() {
        ObjectStore.INSTANCE.put(SETTINGS_KEY, this);
    }

    /**
     * Prints only six of the fields, so it cannot be used to check that the other fields were
     * saved or restored.
     */
    @Override public String toString() {
        return "LocalSettings{" +
            "isFirstTimeUsingApp=" + isFirstTimeUsingApp +
            ", appType=" + appType +
            ", tipsNaviDrawerGesture=" + tipsNaviDrawerGesture +
            ", rideActivityIsVisible=" + rideActivityIsVisible +
            ", newMessageVibrate=" + newMessageVibrate +
            ", newMessageSound=" + newMessageSound +
            '}';
    }
}
