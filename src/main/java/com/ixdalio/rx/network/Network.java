/*
 * Holds the server URLs and one shared Retrofit for every service. init must run before createApi,
 * because Retrofit rejects the empty baseUrl it starts with. createApi builds Retrofit lazily and
 * rebuilds it when baseUrl changes. Its OkHttp interceptor adds the default args as query
 * parameters to every request, and answers are posted to the main thread. The listener interfaces
 * below are how callers receive those answers.
 */
package com.ixdalio.rx.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixdalio.qx.R;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Retrofit services of the platform's server. The base and H5 URLs are settings (string resources
 * base_url and h5_url); the default args are asked for on every request and sent with it.
 */
public class Network {

    public static String baseUrl = "";

    public static String h5Url = "";

    public static NetworkConfig networkConfig = new NetworkConfig();

    public static final Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();

    private static Retrofit retrofit;

    public static void init(Context context) {
        baseUrl = context.getString(R.string.base_url);
        h5Url = context.getString(R.string.h5_url);
    }

    public static NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public static String getH5Url() {
        return h5Url;
    }

    public static synchronized <T> T createApi(Class<T> service) {
        // Changing baseUrl, for example after init, makes the next createApi build a new client
        // and Retrofit. Services created earlier keep using the old ones.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            // Retrofit callbacks are posted through this main-thread handler, so listeners can
            // touch views directly.
            Handler main = new Handler(Looper.getMainLooper());
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl.Builder url = request.url().newBuilder();
                // setQueryParameter replaces a query parameter of the same name, so a default arg
                // overrides the service's own value. Form fields in the body are not changed.
                for (Map.Entry<String, String> arg : networkConfig.defaultArgs().entrySet()) {
                    url.setQueryParameter(arg.getKey(), arg.getValue());
                }
                return chain.proceed(request.newBuilder().url(url.build()).build());
            }).build();
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                    .callbackExecutor(main::post)
                    .addConverterFactory(MoshiConverterFactory.create(moshi)).build();
        }
        return retrofit.create(service);
    }

    public static class NetworkConfig {

        private DefaultArgs defaultArgs;

        public void setDefaultArgs(DefaultArgs defaultArgs) {
            this.defaultArgs = defaultArgs;
        }

        /**
         * Asked afresh on each request, so the values always reflect the current state. With no
         * provider set, requests carry no extra arguments.
         */
        Map<String, String> defaultArgs() {
            return defaultArgs == null ? new java.util.HashMap<>() : defaultArgs.get();
        }
    }

    public interface DefaultArgs {
        Map<String, String> get();
    }

    public interface OnResponseBaseListener {
        void onSuccess();

        void onFailure(int status, String message);

        /**
         * Only this listener gets a default error handler, and it ignores the error.
         */
        default void onError(String message) {
        }
    }

    public interface OnResponseStringListener {
        void onSuccess(String text);

        void onFailure(int status, String message);

        void onError(String message);
    }

    public interface OnResponseModelListener<T> {
        void onSuccess(T model);

        void onFailure(int status, String message);

        void onError(String message);
    }

    public interface OnResponseListListener<T> {
        void onSuccess(List<T> list);

        void onFailure(int status, String message);

        void onError(String message);
    }

    public interface OnResponseModel2Listener<T1, T2> {
        void onSuccess(T1 model1, T2 model2);

        void onFailure(int status, String message);

        void onError(String message);
    }
}
