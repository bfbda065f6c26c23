/*
 * A broadcast receiver whose onReceive only writes a trace log entry; it also exposes a public
 * APP_ID constant for other payment code to read.
 */
package ca.ralravio.android.libpay.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;

public class WXPayRegister extends BroadcastReceiver {

    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final Logger3 LOG = LoggerFactory.getLogger(WXPayRegister.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.trace("wechat pay registered");
    }
}
