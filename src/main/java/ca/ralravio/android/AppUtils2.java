/*
 * Static helpers for an Android driver and ride client. They cover file cleanup, text
 * normalization, alert dialogs, trip and duty gating, phone dialing, server updates, image loading
 * and formatting of money, durations and distances. The gating methods read the ride request from
 * RideRequest.loadRideRequest and flags from LocalSettings.load, and clearOnDut and
 * checkCanOperate both run checkNotOnTrip first. Network work is queued through
 * ApiClient.enqueueCall, and its results arrive in ApiCallback callbacks. The class holds no
 * mutable state.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ca.ralravio.android.ark.ride.RidersInfoActivity;

import java.io.File;
import java.text.DecimalFormat;

import retrofit2.Call;
import com.squareup.picasso.Picasso;

public class AppUtils2 {
    public static final String currencySymbol = "¥";
    /**
     * Creates the directory together with any missing parents; the boolean result of mkdirs is
     * ignored, so a failure to create goes unreported.
     */
    public static void ensureDir(File dir) {
        dir.mkdirs();
    }

    /**
     * Deletes depth-first: children go before their parent because a directory can only be removed
     * once it is empty. Delete failures are not reported.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();

    }
    /**
     * Strips every character outside the 7-bit range 0x00 to 0x7F, so accented and CJK letters
     * vanish rather than being transliterated.
     */
    public static String removeNonAscii(String original) {
        return original.replaceAll("[^\\x00-\\x7F]", "");
    }
    /**
     * Removes spaces, hyphens, underscores, ASCII and full-width commas, ASCII periods, the
     * ideographic full stop and the full-width hyphen, then uppercases the rest; for example
     * "ab-12 c" becomes "AB12C".
     */
    public static String normalizeIdentifier(String identifier) {
        String new_id = identifier.replaceAll("[ \\-_－,，。.]", "");
        return new_id.toUpperCase();
    }

    /**
     * Returns false without touching settings while a blocking trip status is active, and a toast
     * is shown in that case. Otherwise it returns true, whether or not the flag was set.
     */
    public static boolean clearOnDut() {

        if (!checkNotOnTrip(true)) {
            return false;
        }

        LocalSettings settings = LocalSettings.load();
        // Only a real change is saved and pushed to the server through submitRequest, so repeated
        // calls do not resend the location.
        if (settings.isOnDut) {
            settings.isOnDut = false;
            settings.save();
            AppUtils2.submitRequest(User.getInstance());
        }
        return true;
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so the OK listener is the only way
     * out; a null context makes the call a silent no-op.
     */
    public static void showInfoDialog(Context context, int message, DialogInterface.OnClickListener listener) {
        if(context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        builder.setTitle(R.string.information)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Same as showConfirmDialog but takes a string resource for the message; the negative button
     * gets a no-op listener and simply dismisses.
     */
    public static void showConfirmWithMessage(Context context, int message, int yes_text, int no_text, DialogInterface.OnClickListener listener) {

        if(context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(R.string.confirmation)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(yes_text, listener)
                .setNegativeButton(no_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unlike the confirm dialogs, both buttons call caller listeners and the title is
     * caller-chosen.
     */
    public static void showTwoChoiceDialog(Context context, int title, int message, int yes_text,
                                           int no_text, DialogInterface.OnClickListener yes_listener,
                                           DialogInterface.OnClickListener no_listener) {

        if(context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(yes_text, yes_listener)
                .setNegativeButton(no_text, no_listener)
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public static void showConfirmDialog(Context context, String message, int yes_text, int no_text, DialogInterface.OnClickListener listener) {

        if(context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(R.string.confirmation)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(yes_text, listener)
                .setNegativeButton(no_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Information dialog whose only button is an OK that just dismisses; unlike showInfoDialog it
     * is cancelable and offers no callback.
     */
    public static void showNoticeDialog(Context context, int message) {
        if(context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(R.string.information)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showWarningDialog(Context context,  String message, int positive_button_name, int negative_button, DialogInterface.OnClickListener listener) {
        if(context == null)
            return;

        // Four is the length of the title text below, so the red span colours the whole title.
        int ErrorTitleLength = 4;

        ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.RED);

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder("错误提醒");

        ssBuilder.setSpan(fcsRed,0,ErrorTitleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        builder.setTitle(ssBuilder)
                .setMessage(message)
                .setIcon(R.drawable.warning)
                .setPositiveButton(positive_button_name, listener)
                .setNegativeButton(negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Asks the server for the number to dial (driver when contact_driver is true, otherwise the
     * rider) using the stored request id. On a network failure or a non-successful response it
     * falls back to the number saved on the local ride request.
     */
    public static void dialServicePhone( final Activity activity, boolean contact_driver ) {
        final RideRequest rideRequest = RideRequest.loadRideRequest();

        if(contact_driver) {
            ApiClient.enqueueCall(activity, ApiClient.service.callDriver(rideRequest.requestId), new ApiCallback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    dialPhone( activity, rideRequest.driverNumber);
                }

                @Override
                public void onResponse(Call<String> call, ApiResponse<String> response) {
                    if (response.isSuccessful()) {
                        String number = response.body();
                        dialPhone(activity, number);
                    } else {
                        dialPhone( activity, rideRequest.driverNumber);
                    }
                }
            });

        } else {

            ApiClient.enqueueCall(activity, ApiClient.service.callRider(rideRequest.requestId), new ApiCallback<String>() {
                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    dialPhone( activity, rideRequest.passengerNumber);
                }

                @Override
                public void onResponse(Call<String> call, ApiResponse<String> response) {
                    if (response.isSuccessful()) {
                        String number = response.body();
                        dialPhone(activity, number);
                    } else {
                        dialPhone( activity, rideRequest.passengerNumber);
                    }
                }
            });
        }

    }

    /**
     * An empty uid means no user is logged in; submitRequestDelayed applies the same test.
     */
    public static boolean isLoggedIn() {
        return !User.getInstance().uid.isEmpty();
    }

    /**
     * Opens the passenger cards; the flag records whether the ride is already up to date for them.
     */
    public static void showPassengerList(Activity activity, boolean readyToShow) {
        // The flag is persisted in settings before navigation instead of being passed with the
        // navigation call.
        LocalSettings settings = LocalSettings.load();
        settings.readyToShowPassengerInfo = readyToShow;
        settings.save();
        Navigator.navigate(activity, RidersInfoActivity.class);
    }

    /**
     * Returns false when the stored ride request status is one of 1, 10, 21, 22 or 30; any other
     * status, including an unset one, allows the operation.
     */
    public static boolean checkNotOnTrip(boolean showToast) {
        RideRequest rideRequest = RideRequest.loadRideRequest();
        if (rideRequest.status == 1 || rideRequest.status == 10
                || rideRequest.status == 21 || rideRequest.status == 22
                || rideRequest.status == 30) {

            // The toast is shown on whatever activity ActivityHolder reports as current.
            if(showToast)
                ToastUtil.showResToast(ActivityHolder.getCurrentActivity(), R.string.operation_not_allowed_during_trip, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
    /**
     * Convenience form that always shows the blocking toast.
     */
    public static boolean canOperate() {
        return checkCanOperate(true);
    }
    /**
     * Two gates in order: the trip check, then the isOnDut flag. Because the first failure
     * returns, at most one toast is shown.
     */
    public static boolean checkCanOperate(boolean showToast) {

        if (!checkNotOnTrip(showToast)) {
            return false;
        }

        LocalSettings settings = LocalSettings.load();
        if (settings.isOnDut) {

            if(showToast)
                ToastUtil.showResToast(ActivityHolder.getCurrentActivity(), R.string.operation_not_allowed_during_onduty, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so it
     * needs no call permission.
     */
    public static void dialPhone( Activity activity, String number ) {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData( Uri.parse("tel:" + number));
        activity.startActivity(phoneIntent);
    }

    public static void submitRequest(User user) {
        // Sends immediately; a delay of 0 is stored in the payload's time field.
        submitRequestDelayed(user, 0  );
    }
    /**
     * The delay is not applied locally: it is written into DriverLocation.time and the call is
     * queued at once. Users without a uid are skipped.
     */
    public static void submitRequestDelayed(User user, long delay_millis) {

        if(user.uid.isEmpty())
            return;

        DriverLocation driverLocation = new DriverLocation(user);
        driverLocation.time = delay_millis;
        driverLocation.city = LocationTracker.adCode;
        // Without a location fix the coordinates keep whatever values the DriverLocation
        // constructor set; only the city code is always copied.
        if(LocationTracker.lastLatLng != null) {
            driverLocation.lat = LocationTracker.lastLatLng.latitude;
            driverLocation.lng = LocationTracker.lastLatLng.longitude;
        }

        // Fire-and-forget: no context and no callback, so the outcome is ignored.
        ApiClient.enqueueCall(null, ApiClient.service.updateDriverGps(driverLocation));
    }

    /**
     * Fetches the user profile and saves it; failures, non-successful responses and empty bodies
     * are ignored, leaving the stored user unchanged.
     */
    public static void loadInitialData() {
        ApiClient.enqueueCall(null, ApiClient.service.getUserInfo(), new ApiCallback<User>() {
            @Override
            public void onFailure(Call<User> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<User> call, ApiResponse<User> response) {

                if (!response.isSuccessful()) {
                    return;
                }
                User user = response.body();
                if ( user == null ) {
                    return;
                }

                user.save();
            }
        });
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // The original is returned only when both limits are strictly larger; equal dimensions
        // still go through scaling.
        if (maxHeight > originalHeight && maxWidth > originalWidth) {
            return bitmap;
        }

        // fit into maxWidth x maxHeight while keeping the aspect ratio
        float ratioBitmap = (float) originalWidth / originalHeight;
        float ratioMax = (float) maxWidth / (float) maxHeight;

        // The tighter dimension is kept and the other is derived from the aspect ratio. For
        // example, 2000x1000 into 800x800 gives ratioBitmap 2 and ratioMax 1, so the else branch
        // makes maxHeight 800/2 = 400, giving 800x400.
        if (ratioMax > ratioBitmap) {
            maxWidth = (int) ((float) maxHeight * ratioBitmap);
        } else {
            maxHeight = (int) ((float) maxWidth / ratioBitmap);
        }

        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    public static String getDefaultAmount(String from) {
        return "100";
    }
    public static String formatPriceSmart(double price)
    {
        // Whole values print without decimals and others with two: 12.0 gives "12" and 12.5 gives
        // "12.50". Infinity is excluded because floor(infinity) equals infinity, and NaN fails the
        // equality and takes the two-decimal branch.
        if(price == Math.floor(price) && !Double.isInfinite(price))
        {
            DecimalFormat df = new DecimalFormat("#0");
            return df.format(price);
        } else {
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(price);
        }
    }

    public static String formatPrice(double price)
    {
        // Always two decimals with at least one integer digit, so 0.5 gives "0.50".
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(price);
    }

    public static String formatYuan(double money)
    {
        DecimalFormat df = new DecimalFormat("#0.00");
        return "¥" + df.format(money);
    }

    /**
     * A score kept as text, such as "4.9" or "100.00", with two decimals; text that is no number
     * is shown as it is.
     */
    public static String formatScore(String score) {
        try {
            return formatPrice(Double.parseDouble(score));
        } catch (NumberFormatException e) {
            return score;
        }
    }

    public static String formatYuanCents(double money)
    {
        // The "#" pattern drops the leading zero for amounts below one, so 0.5 gives "¥.50" while
        // 12 gives "¥12.00".
        DecimalFormat df = new DecimalFormat("#.00");
        return "¥" + df.format(money);
    }

    public static String formatYuanOneDecimal(double money)
    {
        // One decimal with a leading digit: 3.25 becomes "¥3.2" under DecimalFormat's default
        // half-even rounding.
        DecimalFormat df = new DecimalFormat("#0.0");
        return "¥" + df.format(money);
    }
    /**
     * The server path is baseUrl + "images/" + url, and the same placeholder is shown while
     * loading and on error.
     */
    public static void loadPersonImage(Context context, String url, ImageView imageview) {

        Picasso.with(context)
                .load(ApiClient.baseUrl + "images/" + url)
                .placeholder(R.drawable.placeholder_person)
                .error(R.drawable.placeholder_person)
                .into(imageview);
    }

    /**
     * Same URL scheme as loadPersonImage, with the icon placeholder instead.
     */
    public static void loadIconImage(Context context, String url, ImageView imageview) {

        Picasso.with(context)
                .load(ApiClient.baseUrl + "images/" + url)
                .placeholder(R.drawable.placeholder_icon)
                .error(R.drawable.placeholder_icon)
                .into(imageview);
    }

    /**
     * Multiplies by 100 and rounds half-up to a long, then narrows to int, so values beyond the
     * int range wrap. For example, 19.99 gives 1998.9999… and rounds to 1999.
     */
    public static int toCents(double amount) {
        Long rounded = Math.round(amount*100);
        return rounded.intValue();
    }

    /**
     * Rounds to two decimals through a cent count: 2.456 becomes 245.6, rounds to 246, then 2.46.
     */
    public static double roundToCents(double amount) {
        return (double)Math.round(amount*100)/100;
    }

    public static String formatDuration(int second, Context context, boolean with_seconds) {

        return formatDurationDetailed(second, context, with_seconds, false);
    }
    public static String formatDurationShort(int second, Context context) {
        //默认总是short form的
        return formatDurationDetailed(second, context, false, false);
    }

    /**
     * A null context yields an empty string because the unit labels come from resources. Hours are
     * used only when force_detail is set and the time is strictly over 3600 seconds: 3725 gives 1
     * hour, 2 minutes and 5 seconds, while exactly 3600 falls through as 60 minutes.
     */
    public static String formatDurationDetailed(int second, Context context, boolean with_seconds, boolean force_detail) {
        if (context == null) {
            return "";
        }

        String min_unit = context.getResources().getString(R.string.unit_min);
        String sec_unit = "秒";

        if (second > 3600 && force_detail) {
            String hour_unit = context.getResources().getString(R.string.unit_hour);

            int hr = second / 3600;
            int min = (second % 3600) / 60;
            int sec = ((second % 3600) % 60);

            if(with_seconds)
                return hr + hour_unit + min+min_unit + sec + sec_unit;
            return hr + hour_unit + min+min_unit;
        }

        // Leftover seconds are truncated when with_seconds is false: 119 seconds shows as 1
        // minute.
        if (second >= 60) {
            int min = second / 60;
            int sec = (second % 60);

            if(with_seconds)
                return min+min_unit + sec+sec_unit;
            return min + min_unit;
        }

        if(with_seconds)
            return second + sec_unit;

        // Under a minute without seconds is shown as one minute, so 0 to 59 seconds all read "1"
        // plus the minute unit.
        return "1"+min_unit;
    }


    public static String formatDistance(Double distance, Context context){
        return  formatDistanceWithUnit(distance, context, true);
    }

    /**
     * is_double selects the localized unit strings; when false the literal "km" and "m" are
     * appended. Any fractional metre is dropped by longValue before the ranges are tested.
     */
    public static String formatDistanceWithUnit(Double distance, Context context, boolean is_double) {

        String km_unit = context.getResources().getString(R.string.unit_km);
        String m_unit = context.getResources().getString(R.string.unit_m);

        long meter = distance.longValue();

        if (meter > 10 * 1000) {
            long km = meter / 1000;
            DecimalFormat formater = new DecimalFormat("##0.00");
            String formatted = formater.format(km);

            return formatted + (is_double ? km_unit : "km");
        }

        // Between 1001 and 10000 metres the value is shown in kilometres with two decimals: 2500
        // gives "2.50".
        if (meter > 1000) {

            float km = ((float) meter / 1000);

            DecimalFormat formater = new DecimalFormat("##0.00");
            String formatted = formater.format(km);

            return formatted + (is_double ? km_unit : "km");
        }


        // From 101 to 1000 metres the value is rounded down to a multiple of 50: 287 gives 250.
        if (meter > 100) {
            return meter / 50 * 50 + (is_double ? m_unit : "m");
        }

        // At or below 100 metres the value is rounded down to tens, with a floor of 10: 87 gives
        // 80, and 7 gives 0, which becomes 10.
        meter = meter / 10 * 10;
        if (meter == 0) {
            meter = 10;
        }

        String formatDistance = meter + (is_double ? m_unit : "m");

        return formatDistance;
    }

    public static void hideKeyboard(Activity activity) {
        // Nothing is hidden when no view has focus, because the window token comes from the
        // focused view.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
