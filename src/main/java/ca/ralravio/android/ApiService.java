package ca.ralravio.android;

import java.util.List;

public interface ApiService {
    String EMPTY="";


    @GetMethod("sign_in")
    Call<User>signIn(@Field("number")String phone, @Field("password")String pwd);

    @GetMethod("register/sendcode")
    Call<Void>sendRegisterCode(@Field("number")String phone);
    @GetMethod("register")
    Call<User>registerWithCode(@Field("number")String phone, @Field("code")String code);
    @GetMethod("ark_coin_transactions/receive")
    Call<User>receiveArkCoin();
    @PostMethod("ark_coin_transactions/send")
    Call<ArkCoinTransaction>sendArkCoin(@Body ArkCoinTransaction on);
    @PostMethod("ark_coin_transactions/cancel")
    Call<User>cancelArkCoinTransaction(@Body ArkCoinTransaction on);
    /**
     * Month goes into the path while page is a query string; passing null for page drops the query
     * parameter, whereas a null month cannot be substituted into the path.
     */
    @GetMethod("ark_coin_transactions/user/{month}")
    Call<List<ArkCoinTransaction>>getArkCoinUserTransactions(@Path("month") String month,@Query("page") String page);
    @PostMethod("ai/ocr/idcard")
    Call<Void>recognizeIdCard(@Body DeviceInfo2 picReq);
    @PostMethod("ai/face/compare")
    Call<Void>compareFace(@Body DeviceInfo2 faceReq);
    @PostMethod("upload/audio")
    @Multipart
    Call<UploadResult>uploadAudio(@Part("description") RequestBody description, @Part MultipartBody.Part file);
    @PostMethod("training/latest")
    Call<List<TrainingRecord>>getLatestTraining(@Body TimeRange tr);

    @PostMethod("ride/request/new")
    Call<RideRequest>createRideRequest(@Body RideRequest rr);
    @PostMethod("ride/request/price")
    Call<RideRequest>getRidePrice(@Body RideRequest rr);
    @GetMethod("ride/request/new/{rid}")
    Call<RideRequest>getNewRideRequest(@Path("rid") String rid);
    @GetMethod("advertisement/all/{city}")
    Call<AdManager>getAdvertisements(@Path("city") String city);
    @GetMethod("ride_pricing/cn/{city}")
    Call<Pricing>getRidePricing(@Path("city") String city);
    /**
     * Same multipart layout as uploadAudio; only the target path differs.
     */
    @PostMethod("upload/image")
    @Multipart
    Call<UploadResult>uploadImage(@Part("description") RequestBody description, @Part MultipartBody.Part file);
    @GetMethod("update/android_version/{version}")
    Call<UploadResult> getAndroidVersionUpdate(@Path("version") String version);
    // the full request URL is supplied by the caller
    @GetMethod
    Call<UploadResult>fetchWithKey(@Url String param);

    @GetMethod("driver_register/car_brands")
    Call<CarBrandList>getCarBrands();
    @GetMethod("driver_register")
    Call<DriverRegistration>getDriverRegisterInfo();
    @PostMethod("driver_register")
    Call<Void>registerDriver(@Body DriverRegistration dr);
    /**
     * A body is sent on this call alongside the path code, and the reply is read as a plain String
     * rather than a mapped object.
     */
    @PostMethod("bank_info/code/{code}")
    Call<String>getBankInfoByCode(@Path("code") String code, @Body User user);
    /**
     * The amount is sent as a path segment of a DELETE request, so it has to be formatted as text
     * that is valid inside a URL.
     */
    @DeleteMethod("bank_info/reserved_balance/{amount}")
    Call<Void>reserveBalance(@Path("amount") String amount);
    @PutMethod("ddl/gas_stations/{id}")
    Call<Void>getGasStationById(@Path("id") String id);
    @PostMethod("ddl/gas_stations")
    Call<Void>getGasStations(@Body GasStationQuery gsq);
    @GetMethod("payroll_log")
    Call<List<WithdrawRecord>>getPayrollLog();

    /**
     * Longitude comes before latitude in both the path and the parameter list; swapping the
     * arguments still compiles because both are Double.
     */
    @GetMethod("gas_stations/closest/{lng}/{lat}")
    Call<List<GasStation>>getClosestGasStations(@Path("lng") Double lng, @Path("lat") Double lat);
    @GetMethod("gas_stations/nearby/{lng}/{lat}")
    Call<List<GasStation>>getNearbyGasStations(@Path("lng") Double lng, @Path("lat") Double lat);
    @GetMethod("ride/request/busy/{rid}")
    Call<Void> reportBusy(@Path("rid") String rid);
    @PostMethod("ride/request/destination")
    Call<Void> requestDestination(@Body RideRequest rr);
    @PostMethod("ride/onroute/driver_arrived")
    Call<Void> reportDriverArrived(@Body RideRequest on);
    @PostMethod("ride/onroute/ep")
    Call<Void> reportOnRouteEp(@Body RideRequest on);
    @PostMethod("ride/onroute/driver_is_arriving")
    Call<Void> reportDriverIsArriving(@Body RideRequest on);
    @GetMethod("ride/onroute/get_driver_ack/{id}")
    Call<RideRequest> getDriverAck(@Path("id") String id);
    /**
     * The driver's coordinates travel in the path while the ride itself travels in the body, so
     * both must be supplied together.
     */
    @PostMethod("ride/onroute/driver_ack/{lng}/{lat}")
    Call<Void> acknowledgeDriverAck(@Path("lng") Double lng, @Path("lat") Double lat, @Body RideRequest on);
    @GetMethod("ride/history/rider/{month}")
    Call<List<RideRequest>> getRiderRideHistory(@Path("month") String month,@Query("page") String page);
    @GetMethod("gps_data/drv/{rid}")
    Call<DriverLocation> getDriverGps(@Path("rid") String rid);
    @PostMethod("ride/ccr_schedule/ticket_check/v2/{rid}")
    Call<UploadResult>checkRideTicket(@Path("rid") String rid ,@Body DeviceInfo2 req);
    @PostMethod("ride/request/requests_map")
    Call<List<RequestMap>> getRequestsMap(@Body TimeRange tr);

    @PostMethod("gps_data/driverv2")
    Call<Void> updateDriverGps(@Body DriverLocation dl);
    @PostMethod("gps_data/remove_driver")
    Call<Void> removeDriverGps(@Body DriverLocation dl);
    @PostMethod("ride/onroute/trip_starts")
    Call<Void> startOnRouteTrip(@Body RideRequest on);
    @PostMethod("ride/onroute/trip_start_place/{id}")
    Call<Void> reportTripStartPlace(@Path("id") String id, @Body DeviceInfo2 req);
    @PostMethod("ride/onroute/trip_ends")
    Call<RideRequest> endOnRouteTrip(@Body RideRequest on);
    @GetMethod("ride/request/driver_online")
    Call<DeviceInfo2> getDriverOnlineRequests();
    @PostMethod("ride/payment/pay/xm")
    Call<PayXmResult>payWithXm(@Body RideRequest on);
    @PostMethod("ride/payment/fixed_price")
    Call<Void>payFixedPrice(@Body RideRequest on);
    @PostMethod("ride/payment/confirm")
    Call<Void> confirmPayment(@Body RideRequest on);
    @PostMethod("payment/paying")
    Call<Void> markPaying(@Body PaymentRef ref);
    @PostMethod("payment/failed")
    Call<Void> reportPaymentFailed(@Body PaymentRef ref);

    @GetMethod("gas_transactions/user/{month}")
    Call<List<GasTransaction>> getGasUserTransactions(@Path("month") String month,@Query("page") String page);
    @PostMethod("gas_transactions/orderv2/xm")
    Call<GasOrderResult> createGasOrder(@Body GasTransaction gt);
    @PostMethod("gas_transactions/preorderv2")
    Call<GasTransaction> createGasPreorder(@Body GasTransaction gt);
    @PostMethod("gas_transactions/cancellation")
    Call<Void> cancelGasTransaction(@Body GasTransaction gt);

    @GetMethod("users/userinfo")
    Call<User> getUserInfo();
    @PostMethod("users/dpushid")
    Call<Void>updateDPushId(@Body User ui);
    @PostMethod("users/pushid")
    Call<Void>updatePushId(@Body User ui);
    @PutMethod("push_message/{id}")
    Call<Void> pushMessage(@Path("id") String id);
    @PostMethod("gps_data/passenger")
    Call<Void> updatePassengerGps(@Body DriverQuery dq);
    @PostMethod("users/add_car")
    Call<Void>addCar(@Body User uf);
    /**
     * isArk is a String path value, not a boolean; the caller must pass the exact text the server
     * expects, and the same holds for signOut below.
     */
    @PostMethod("sign_out/delete/{isArk}")
    Call<Void>deleteAccount(@Body User ui,@Path("isArk") String isArk);
    @PostMethod("sign_out/signout/{isArk}")
    Call<Void>signOut(@Body User ui,@Path("isArk") String isArk);
    @PostMethod("trip_feedback")
    Call<Void> sendTripFeedback(@Body FeedbackDraft fb);

    @PostMethod("ride/request/rate")
    Call<Void>rateRide(@Body RideRequest rr);
    /**
     * Cancellation and fee lookups return a bare String body rather than a structured result.
     */
    @GetMethod("ride/cancellation/driver/cancel/{id}")
    Call<String>cancelRideByDriver(@Path("id") String id);
    @GetMethod("ride/cancellation/rider/cancel/{id}")
    Call<String>cancelRideByRider(@Path("id") String id);
    @GetMethod("ride/cancellation/rider/fee/{id}")
    Call<String>getRiderCancelFee(@Path("id") String id);
    @GetMethod("ride/cancellation/driver/fee/{id}")
    Call<String>getDriverCancelFee(@Path("id") String id);
    @GetMethod("ride/cancellation/not_in_car/{id}")
    Call<Void>cancelRideNotInCar(@Path("id") String id);
    @GetMethod("ride/request/my_ride")
    Call<RideRequest>getMyRides();
    @GetMethod("ride/onroute/call_driver/{rid}")
    Call<String> callDriver(@Path("rid") String rid);
    @GetMethod("ride/onroute/call_rider/{rid}")
    Call<String> callRider(@Path("rid") String rid);
    @GetMethod("ride/onroute/driver_skip_by_timeout")
    Call<Void>skipDriverByTimeout();
    @PostMethod("ride/onroute/stop/updated")
    Call<Void>reportStopUpdated(@Body RideRequest rr);

    /**
     * Driver history is keyed by week while rider history is keyed by month; the two endpoints are
     * not interchangeable.
     */
    @GetMethod("ride/history/v2/driver/{week}")
    Call<List<RideRequest>>getDriverRideHistory(@Path("week") String week, @Query("page") String page);

    @GetMethod("referrals_stats/sum")
    Call<RewardsData> getReferralsSum();
    @GetMethod("ride/request/driver_scheduled_rides")
    Call<List<RideRequest>>getDriverScheduledRides();
    @PostMethod("referrals_stats/daily")
    Call<List<RewardItem>>getReferralsDaily(@Body TimeRange tr);

    @GetMethod("gps_data/rider/{rid}")
    Call<DriverQuery> getRiderGps(@Path("rid") String rid);
    /**
     * The int type is turned into text for the path segment.
     */
    @PostMethod("closest_driver/{type}")
    Call<DriverQuery> getClosestDrivers(@Body DriverQuery dq, @Path("type") int type);

    @PostMethod("user/stats/city")
    Call<Void> getCityUserStats(@Body DeviceInfo2 req);
    @PostMethod("user/stats/device")
    Call<Void> getDeviceUserStats(@Body DeviceInfo2 req);
}
