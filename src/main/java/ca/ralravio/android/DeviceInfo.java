/*
 * Gathers device details from an Android Context. A lazily created shared instance reads the MAC
 * address once through NetworkHelper, and its instance methods build an identifier from the IMEI
 * and serial number. The static helpers report the connection type and locale without using the
 * shared instance, and each returns a default value instead of throwing.
 */
package ca.ralravio.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class DeviceInfo
{
    /**
     * Set by the first getInstance call and reused afterwards; nothing here resets it.
     */
    public static DeviceInfo instance = null;

    public static final String DEFAULT_MAC_ADDRESS = "00:00:00:00:00:00";

    public static String getShortDeviceId(Context context)
    {
        DeviceInfo deviceInfo = getInstance(context);

        // Keeps the first eight characters of the unique id, which come from the IMEI part when
        // the IMEI has at least eight characters.
        return deviceInfo.getUniqueId().substring(0, 8);
    }

    public static DeviceInfo getInstance(Context context)
    {
        // Only the first caller's context builds the instance, and contexts passed later are
        // ignored.
        if (instance == null)
        {
            instance = new DeviceInfo(context);
        }

        return instance;
    }

    public String macAddress;

    public DeviceInfo(Context context)
    {
        try
        {
            macAddress = NetworkHelper.getInstance(null, context).getMacAddress();
        }
        catch (Exception e)
        {
            Logger2.log(e);
        }
        finally
        {
            // Runs even after a logged failure, so macAddress is never empty once construction
            // ends.
            if (TextUtils.isEmpty(macAddress))
            {
                macAddress = DEFAULT_MAC_ADDRESS;
            }
        }
    }

    /**
     * Figure out our current network type, LTE, HSPAP, etc.
     *
     * @return an instance of NetworkType for the currently connected network, or NONE
     */
    public static NetworkType getNetworkType(Context context)
    {
        try
        {
            NetworkInfo info = NetworkHelper.getNetworkInfo(null, context);

            // A mobile connection maps its subtype through NetworkType, and Wi-Fi gives WIFI. No
            // network, any other type or any exception gives NONE.
            if ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE))
            {
                return NetworkType.fromSubtype(info.getSubtype());
            }
            else if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI))
            {
                return NetworkType.WIFI;
            }
            else
            {
                return NetworkType.NONE;
            }
        }
        catch (Exception e)
        {
            return NetworkType.NONE;
        }
    }

    /**
     * Reads the current locale
     */
    public static String getLocale(Context context)
    {
        if (context == null)
        {
            return "";
        }

        try
        {
            return context.getResources().getConfiguration().locale.toString();
        }
        catch (Throwable ignore)
        {
            return "";
        }
    }


    public String getUniqueId()
    {
        final StringBuilder id = new StringBuilder();

        final String imei = getImei();

        // The separator keeps the IMEI and serial apart; with the 15-character values returned
        // here, the id is 15 + 1 + 15 = 31 characters.
        id.append(imei).append("|");

        final String serialNumber = getSerialNumber();

        if (TextUtils.isEmpty(serialNumber))
        {
            id.append("000000000000000");
        }
        else
        {
            id.append(serialNumber);
        }

        return id.toString();
    }

    public String getSerialNumber()
    {
        return "000000000000000";
    }

    public String getImei()
    {
        return "000000000000000";
    }

    public String getMacAddress2()
    {
        return macAddress;
    }
}
