/*
 * Builds one process-wide Retrofit ApiService and sends calls through it. init must run before
 * anything touches service, which stays null until then; BaseApplication.onCreate calls it. An
 * interceptor adds the current user's uid and sid headers to each request. Responses go through a
 * raw-bytes converter for UploadResult and through Gson for everything else, and every callback
 * runs on the main looper.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's calls to its backend: ApiService over Retrofit, sending the signed-in user's uid and
 * sid with every request. init(Context) builds the service; the base URL is the system property
 * ark.api.url if set, else the string resource api_base_url.
 */
public class ApiClient {
    /**
     * Null until init runs; enqueueCall callers and uploadImage all go through it.
     */
    public static ApiService service;
    /** The base URL init read; the backend's images are under its images/. */
    public static String baseUrl;

    public static void init(Context context) {
        // getProperty returns the resource string when the property is absent. Retrofit's baseUrl
        // rejects a URL whose path does not end in '/', so either source must end with one.
        baseUrl = System.getProperty("ark.api.url", context.getString(R.string.api_base_url));
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // The user is read for each request, not once at init, so the headers
                        // follow whoever is signed in when the call is sent. uid and sid must be
                        // non-null, because OkHttp's header() rejects null values.
                        User user = User.getInstance();
                        Request request = chain.request().newBuilder()
                                .header("uid", user.uid)
                                .header("sid", user.sid)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Retrofit hands callbacks to this executor, so every ApiCallback method
                        // runs on the main thread and may touch views.
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        // Returning null makes Retrofit skip this factory and try the next one. It
                        // is added before Gson, so UploadResult is read as raw bytes rather than
                        // parsed as JSON.
                        if (type != UploadResult.class) {
                            return null;
                        }
                        return new Converter<ResponseBody, UploadResult>() {
                            @Override
                            public UploadResult convert(ResponseBody body) throws IOException {
                                // bytes() reads the whole body into memory and keeps its content
                                // type alongside.
                                return new UploadResult(body.contentType(), body.bytes());
                            }
                        };
                    }
                })
                .addConverterFactory(GsonConverterFactory.create(Analytics.JSON))
                .build()
                .create(ApiService.class);
    }

    /**
     * Sends the call and hands its outcome to the callback on the main thread. When an activity
     * is given, a call that got no answer also shows a toast there; pass null to stay silent.
     */
    public static <T> void enqueueCall(final Activity activity, Call<T> call, final ApiCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // With no callback the answer is dropped. Retrofit calls onResponse for every HTTP
                // status, so a 4xx or 5xx answer never raises a toast.
                if (callback == null) {
                    return;
                }
                // Both hooks get the same wrapper, onResponse first; neither one checks
                // isSuccessful, so callers must.
                ApiResponse<T> apiResponse = new ApiResponse<T>(response);
                callback.onResponse(call, apiResponse);
                callback.onSuccess(call, apiResponse);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // The toast is shown even when callback is null, so the two-argument form still
                // shows failures to the user.
                if (activity != null) {
                    ToastUtil.showResToast(activity, R.string.api_call_failed, Toast.LENGTH_SHORT);
                }
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    /**
     * The server's answer is ignored; only a failure toast, when activity is non-null, can be
     * seen.
     */
    public static <T> void enqueueCall(Activity activity, Call<T> call) {
        enqueueCall(activity, call, null);
    }

    /**
     * Posts the file to upload/image; the answer is the address of the stored image.
     */
    public static void uploadImage(File file, Activity activity, ApiCallback<UploadResult> callback) {
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), file.getName());
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
        // The answer arrives as UploadResult through the raw-bytes converter.
        enqueueCall(activity, service.uploadImage(description, part), callback);
    }

    /**
     * Writes the downloaded bytes to the file name in the app's private folder dir (getDir).
     */
    public static void saveStreamToFile(Context context, UploadResult download, String dir, String name) throws IOException {
        // getDir creates the folder when it is missing; FileOutputStream truncates any existing
        // file with that name.
        File file = new File(context.getDir(dir, Context.MODE_PRIVATE), name);
        // try-with-resources closes both streams even when a read or write throws; the IOException
        // still reaches the caller, and a partly written file remains.
        try (InputStream in = download.byteStream(); OutputStream out = new FileOutputStream(file)) {
            // Each read returns at most 8192 bytes, so a 20,000-byte body needs at least three
            // reads (8192, 8192, 3616) before -1 ends the loop.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
