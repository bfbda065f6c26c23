/*
 * Declares the app's HTTP API as a Retrofit interface; Retrofit generates the implementation, and
 * each method returns a Call that sends nothing until the caller executes or enqueues it. Relative
 * paths resolve against the Retrofit instance's base URL. Each {name} segment is filled from the
 * matching @Path argument, @Query arguments go into the query string, and @Body objects are
 * serialized by the registered converter. Methods typed Call<Void> discard the response body, so
 * callers learn only the HTTP status.
 */
package ca.ralravio.android;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiService {
    /**
     * Fields in an interface are implicitly public static final, so this is a shared constant, not
     * per-instance state.
     */
    String EMPTY="";


    /**
     * Both values travel as URL-encoded query parameters of a GET, and a successful response body
     * is converted into a User.
     */
    @GET("sign_in")
    Call<User>signIn(@Query("number")String phone, @Query("password")String pwd);

    /**
     * Sends the same number query parameter as registerWithCode, which adds the code parameter.
     */
    @GET("register/sendcode")
    Call<Void>sendRegisterCode(@Query("number")String phone);
    @GET("register")
    Call<User>registerWithCode(@Query("number")String phone, @Query("code")String code);
    @GET("ark_coin_transactions/receive")
    Call<User>receiveArkCoin();
    @POST("ark_coin_transactions/send")
    Call<ArkCoinTransaction>sendArkCoin(@Body ArkCoinTransaction on);
    @POST("ark_coin_transactions/cancel")
    Call<User>cancelArkCoinTransaction(@Body ArkCoinTransaction on);
    @GET("ark_coin_transactions/user/{month}")
    Call<List<ArkCoinTransaction>>getArkCoinUserTransactions(@Path("month") String month,@Query("page") String page);
    @POST("ai/ocr/idcard")
    Call<Void>recognizeIdCard(@Body DeviceInfo2 picReq);
    @POST("ai/face/compare")
    Call<Void>compareFace(@Body DeviceInfo2 faceReq);
    @POST("upload/audio")
    @Multipart
    Call<UploadResult>uploadAudio(@Part("description") RequestBody description, @Part MultipartBody.Part file);
    /**
     * The range is sent as a POST body rather than as query parameters, even though the call only
     * returns records.
     */
    @POST("training/latest")
    Call<List<TrainingRecord>>getLatestTraining(@Body TimeRange tr);

    @POST("ride/request/new")
    Call<RideRequest>createRideRequest(@Body RideRequest rr);
    @POST("ride/request/price")
    Call<RideRequest>getRidePrice(@Body RideRequest rr);
    /**
     * Takes the ride id as a path segment, whereas createRideRequest and getRidePrice post a whole
     * RideRequest.
     */
    @GET("ride/request/new/{rid}")
    Call<RideRequest>getNewRideRequest(@Path("rid") String rid);
    @GET("advertisement/all/{city}")
    Call<AdManager>getAdvertisements(@Path("city") String city);
    @GET("ride_pricing/cn/{city}")
    Call<Pricing>getRidePricing(@Path("city") String city);
    @POST("upload/image")
    @Multipart
    Call<UploadResult>uploadImage(@Part("description") RequestBody description, @Part MultipartBody.Part file);
    /**
     * The version string is placed in the path as given, so any characters Retrofit must escape
     * are URL-encoded.
     */
    @GET("update/android_version/{version}")
    Call<UploadResult> getAndroidVersionUpdate(@Path("version") String version);
    // the full request URL is supplied by the caller
    @GET
    Call<UploadResult>fetchWithKey(@Url String param);

    @GET("driver_register/car_brands")
    Call<CarStore>getCarBrands();
    @GET("driver_register")
    Call<DriverRegistration>getDriverRegisterInfo();
    @POST("driver_register")
    Call<Void>registerDriver(@Body DriverRegistration dr);
    /**
     * The response body is converted to String by whichever converter the Retrofit instance has
     * registered for that type.
     */
    @POST("bank_info/code/{code}")
    Call<String>getBankInfoByCode(@Path("code") String code, @Body User user);
    /**
     * The amount travels only in the path of a DELETE, with no request body.
     */
    @DELETE("bank_info/reserved_balance/{amount}")
    Call<Void>reserveBalance(@Path("amount") String amount);
    /**
     * A PUT with no body, carrying only the id in the path.
     */
    @PUT("ddl/gas_stations/{id}")
    Call<Void>getGasStationById(@Path("id") String id);
    @POST("ddl/gas_stations")
    Call<Void>getGasStations(@Body GasStationQuery gsq);
    @GET("payroll_log")
    Call<List<WithdrawRecord>>getPayrollLog();

    /**
     * Double path values are rendered with their toString form, longitude first. For example, lng
     * 113.25 and lat 23.1 give gas_stations/closest/113.25/23.1, while very small values switch to
     * exponent form such as 1.0E-4.
     */
    @GET("gas_stations/closest/{lng}/{lat}")
    Call<List<GasStation>>getClosestGasStations(@Path("lng") Double lng, @Path("lat") Double lat);
    @GET("gas_stations/nearby/{lng}/{lat}")
    Call<List<GasStation>>getNearbyGasStations(@Path("lng") Double lng, @Path("lat") Double lat);
    @GET("ride/request/busy/{rid}")
    Call<Void> reportBusy(@Path("rid") String rid);
    @POST("ride/request/destination")
    Call<Void> requestDestination(@Body RideRequest rr);
    @POST("ride/onroute/driver_arrived")
    Call<Void> reportDriverArrived(@Body RideRequest on);
    @POST("ride/onroute/ep")
    Call<Void> reportOnRouteEp(@Body RideRequest on);
    @POST("ride/onroute/driver_is_arriving")
    Call<Void> reportDriverIsArriving(@Body RideRequest on);
    @GET("ride/onroute/get_driver_ack/{id}")
    Call<RideRequest> getDriverAck(@Path("id") String id);
    /**
     * Combines two path coordinates with a posted RideRequest, so both must be non-null.
     */
    @POST("ride/onroute/driver_ack/{lng}/{lat}")
    Call<Void> acknowledgeDriverAck(@Path("lng") Double lng, @Path("lat") Double lat, @Body RideRequest on);
    @GET("ride/history/rider/{month}")
    Call<List<RideRequest>> getRiderRideHistory(@Path("month") String month,@Query("page") String page);
    @GET("gps_data/drv/{rid}")
    Call<DriverLocation> getDriverGps(@Path("rid") String rid);
    /**
     * Sends the ride id in the path and the request object in the body, and parses the reply as an
     * UploadResult.
     */
    @POST("ride/ccr_schedule/ticket_check/v2/{rid}")
    Call<UploadResult>checkRideTicket(@Path("rid") String rid ,@Body DeviceInfo2 req);
    @POST("ride/request/requests_map")
    Call<List<HeatPoint>> getRequestsMap(@Body TimeRange tr);

    @POST("gps_data/driverv2")
    Call<Void> updateDriverGps(@Body DriverLocation dl);
    @POST("gps_data/remove_driver")
    Call<Void> removeDriverGps(@Body DriverLocation dl);
    @POST("ride/onroute/trip_starts")
    Call<Void> startOnRouteTrip(@Body RideRequest on);
    @POST("ride/onroute/trip_start_place/{id}")
    Call<Void> reportTripStartPlace(@Path("id") String id, @Body DeviceInfo2 req);
    @POST("ride/onroute/trip_ends")
    Call<RideRequest> endOnRouteTrip(@Body RideRequest on);
    @GET("ride/request/driver_online")
    Call<DeviceInfo2> getDriverOnlineRequests();
    @POST("ride/payment/pay/xm")
    Call<PayOrder>payWithXm(@Body RideRequest on);
    @POST("ride/payment/fixed_price")
    Call<Void>payFixedPrice(@Body RideRequest on);
    @POST("ride/payment/confirm")
    Call<Void> confirmPayment(@Body RideRequest on);
    @POST("payment/paying")
    Call<Void> markPaying(@Body PayOrder ref);
    @POST("payment/failed")
    Call<Void> reportPaymentFailed(@Body PayOrder ref);

    @GET("gas_transactions/user/{month}")
    Call<List<GasTransaction>> getGasUserTransactions(@Path("month") String month,@Query("page") String page);
    @POST("gas_transactions/orderv2/xm")
    Call<OrderInfo> createGasOrder(@Body GasTransaction gt);
    @POST("gas_transactions/preorderv2")
    Call<GasTransaction> createGasPreorder(@Body GasTransaction gt);
    @POST("gas_transactions/cancellation")
    Call<Void> cancelGasTransaction(@Body GasTransaction gt);

    @GET("users/userinfo")
    Call<User> getUserInfo();
    @POST("users/dpushid")
    Call<Void>updateDPushId(@Body User ui);
    @POST("users/pushid")
    Call<Void>updatePushId(@Body User ui);
    @PUT("push_message/{id}")
    Call<Void> pushMessage(@Path("id") String id);
    @POST("gps_data/passenger")
    Call<Void> updatePassengerGps(@Body DriverQuery dq);
    @POST("users/add_car")
    Call<Void>addCar(@Body User uf);
    /**
     * Annotation order does not matter to Retrofit: the body and the path value are bound by
     * annotation, not by position, and isArk is inserted as whatever text the caller passes.
     */
    @POST("sign_out/delete/{isArk}")
    Call<Void>deleteAccount(@Body User ui,@Path("isArk") String isArk);
    @POST("sign_out/signout/{isArk}")
    Call<Void>signOut(@Body User ui,@Path("isArk") String isArk);
    @POST("trip_feedback")
    Call<Void> sendTripFeedback(@Body FeedbackDraft fb);

    @POST("ride/request/rate")
    Call<Void>rateRide(@Body RideRequest rr);
    /**
     * Like the other cancellation endpoints here, this is a GET keyed by id; the driver and rider
     * variants differ only in path and return plain String bodies.
     */
    @GET("ride/cancellation/driver/cancel/{id}")
    Call<String>cancelRideByDriver(@Path("id") String id);
    @GET("ride/cancellation/rider/cancel/{id}")
    Call<String>cancelRideByRider(@Path("id") String id);
    @GET("ride/cancellation/rider/fee/{id}")
    Call<String>getRiderCancelFee(@Path("id") String id);
    @GET("ride/cancellation/driver/fee/{id}")
    Call<String>getDriverCancelFee(@Path("id") String id);
    @GET("ride/cancellation/not_in_car/{id}")
    Call<Void>cancelRideNotInCar(@Path("id") String id);
    @GET("ride/request/my_ride")
    Call<RideRequest>getMyRides();
    @GET("ride/onroute/call_driver/{rid}")
    Call<String> callDriver(@Path("rid") String rid);
    @GET("ride/onroute/call_rider/{rid}")
    Call<String> callRider(@Path("rid") String rid);
    @GET("ride/onroute/driver_skip_by_timeout")
    Call<Void>skipDriverByTimeout();
    @POST("ride/onroute/stop/updated")
    Call<Void>reportStopUpdated(@Body RideRequest rr);

    /**
     * Paged by week rather than by month, unlike the other history calls.
     */
    @GET("ride/history/v2/driver/{week}")
    Call<List<RideRequest>>getDriverRideHistory(@Path("week") String week, @Query("page") String page);

    @GET("referrals_stats/sum")
    Call<RewardsData> getReferralsSum();
    @GET("ride/request/driver_scheduled_rides")
    Call<List<RideRequest>>getDriverScheduledRides();
    @POST("referrals_stats/daily")
    Call<List<RewardItem>>getReferralsDaily(@Body TimeRange tr);

    @GET("gps_data/rider/{rid}")
    Call<PassengerLocation> getRiderGps(@Path("rid") String rid);
    /**
     * The int type is written into the path as its decimal text, so type 2 becomes
     * closest_driver/2, and the posted TimedLocation comes back converted into a TimedLocation.
     */
    @POST("closest_driver/{type}")
    Call<TimedLocation> getClosestDrivers(@Body TimedLocation dq, @Path("type") int type);

    /**
     * Posted as a request that expects no response body, so success is seen only through the
     * status code.
     */
    @POST("user/stats/city")
    Call<Void> getCityUserStats(@Body DeviceInfo2 req);
    @POST("user/stats/device")
    Call<Void> getDeviceUserStats(@Body DeviceInfo2 req);
}
