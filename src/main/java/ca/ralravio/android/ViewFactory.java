/*
 * Builds two remote service proxies from an Android context and an API key, and keeps one shared
 * instance for the process. submitReport runs the request on a background ReportTask thread and
 * waits by polling the static lastResult until it is non-null or the time budget runs out.
 * logCollect sends formatted JSON text to the bug-track service and reads a boolean success flag
 * from the JSON reply.
 */
package ca.ralravio.android;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa;
import com.alipay.android.phone.mrpc.core.h;
import com.alipay.android.phone.mrpc.core.w;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewFactory implements ViewHandle {
    public w rpcService;
    public BugTrackMessageService bugTrackService;
    public DataReportService dataReportService;

    public static ViewFactory instance;
    /**
     * Volatile, so the polling loop in submitReport sees a value written by another thread.
     */
    public static volatile DataReportResult lastResult;
    /**
     * Static lock that serializes submitReport across all instances, because every request shares
     * the single lastResult slot.
     */
    private static final Object REPORT_LOCK = new Object();

    public static DataReportResult getLastResult() {
        return lastResult;
    }

    /**
     * Synchronized lazy creation: only the first call's context and apiKey are used, and later
     * calls get that same instance.
     */
    public static synchronized ViewFactory  getInstance(Context context, String apiKey) {
        if (instance == null) {
            instance = new ViewFactory(context, apiKey);
        }

        return instance;
    }

    public ViewFactory(Context context, String apiKey) {
        this.rpcService = null;
        this.bugTrackService = null;
        this.dataReportService = null;
        // One options object, given the API key, is passed to both service lookups below.
        aa rpcOptions = new aa();
        rpcOptions.a(apiKey);
        this.rpcService = new h(context);
        this.bugTrackService = this.rpcService.a(BugTrackMessageService.class, rpcOptions);
        this.dataReportService = this.rpcService.a(DataReportService.class, rpcOptions);
    }

    @Override
    public DataReportResult submitReport(DataReportRequest reportRequest) throws InterruptedException {
        if (reportRequest == null) {
            return null;
        }
        synchronized (REPORT_LOCK) {
            if (this.dataReportService != null) {
                // Cleared before the worker starts, so a result left by an earlier request is
                // never returned.
                lastResult = null;
                new Thread(new ReportTask(this, reportRequest)).start();
                // Poll for the background result for up to 300000 ms
                int i = 300000;
                // The counter starts at 300000 and drops by 50 after each 50 ms sleep, and the
                // loop breaks only once it is below zero: 6001 sleeps, about 300 seconds. On
                // timeout the result is null, and an interrupt during a sleep propagates.
                while (lastResult == null) {
                    if (i < 0) {
                        break;
                    }
                    Thread.sleep(50L);
                    i -= 50;
                }
            }
            // Null when the service is absent or the wait timed out.
            return lastResult;
        }
    }

    @Override
    public boolean logCollect(String jsonString) throws JSONException {
        if (EmptyChecker.isEmpty(jsonString)) {
            return false;
        }
        boolean success = false;
        if (bugTrackService != null) {
            String jsonResult = null;
            try {
                // Any Throwable from the remote call is swallowed, which leaves jsonResult null
                // and the method returning false.
                jsonResult = bugTrackService.logCollect(EmptyChecker.format(jsonString));
            } catch (Throwable e) {
            }
            if (!EmptyChecker.isEmpty(jsonResult)) {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // A missing "success" key makes JSONObject.get throw JSONException to the caller,
                // and a non-Boolean value fails the cast.
                success = (Boolean)(jsonObject.get("success"));
            }
        }
        return success;
    }

    /**
     * Returns the value it stored, so a caller can set the result and use it in one expression.
     */
    public static DataReportResult setLastResult(DataReportResult reportResult) {
        lastResult = reportResult;
        return lastResult;
    }

    public static DataReportService getDataReportService(ViewFactory viewFactory) {
        return viewFactory.dataReportService;
    }
}
