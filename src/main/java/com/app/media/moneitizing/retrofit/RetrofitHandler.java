/*
 * Declares the promotion server's three HTTP calls and builds their Retrofit implementation.
 * getAdvertById turns the JSON reply into an Advertisement through the Gson converter.
 * updateClicks and updateShowRate send form-encoded fields and return the raw response body.
 * create() reads Constants.BASE_URL at the moment it runs, so BASE_URL must be set before that,
 * and changing it later does not affect a client already built.
 */
package com.app.media.moneitizing.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.app.media.moneitizing.model.Advertisement;
import com.app.media.moneitizing.utils.Constants;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The promotion server's calls, against {@link Constants#BASE_URL}.
 */
public interface RetrofitHandler
{
    /**
     * packageName goes out as a query string, for example advert?packageName=com.example.host.
     */
    @GET("advert")
    Call<Advertisement> getAdvertById(@Query("packageName") String packageName);

    @FormUrlEncoded
    @POST("clicks")
    Call<ResponseBody> updateClicks(@Field("advertId") String advertId,
                                    @Field("packageName") String packageName,
                                    @Field("appId") String appId,
                                    @Field("type") int type,
                                    @Field("time") long time);

    @FormUrlEncoded
    @POST("showRate")
    Call<ResponseBody> updateShowRate(@Field("advertId") String advertId,
                                      @Field("packageName") String packageName,
                                      @Field("counter") String counter,
                                      @Field("type") int type,
                                      @Field("time") long time);

    static RetrofitHandler create()
    {
        // Callbacks touch views, so they run on the main thread as on a device.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit rejects a base URL that does not end in "/". Relative paths such as "advert"
        // are resolved beneath it.
        return new Retrofit.Builder()
                .baseUrl(Constants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(RetrofitHandler.class);
    }
}
