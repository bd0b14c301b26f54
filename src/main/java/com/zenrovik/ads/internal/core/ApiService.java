/*
 * Declares the ad server endpoints as a Retrofit interface, resolved against the base URL of
 * whichever client ApiManager built. The reporting calls post form fields and return a ServerModel
 * wrapper, the list calls are GETs with query parameters, and download fetches a raw file body.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.EcpmData;
import com.zenrovik.ads.internal.model.ServerModel;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

interface ApiService {

    /**
     * Parameters map to form fields by their annotations, so the os argument is sent under the
     * field name "msg1" and msg under "msg2".
     */
    @FormUrlEncoded
    @POST("log")
    Call<ServerModel<String>> log(@Field("idfa") String idfa,
                                  @Field("bundle_id") String bundle,
                                  @Field("app_version") String appVersion,
                                  @Field("sdk_version") String sdkVersion,
                                  @Field("country") String country,
                                  @Field("event") String event,
                                  @Field("msg1") String os,
                                  @Field("msg2") String msg);

    @FormUrlEncoded
    @POST("reward_video/dislike")
    Call<ServerModel<String>> reportDislike(@Field("idfa") String idfa,
                                            @Field("bundle_id") String bundle,
                                            @Field("app_version") String appVersion,
                                            @Field("sdk_version") String sdkVersion,
                                            @Field("country") String country,
                                            @Field("installed") String installed,
                                            @Field("impression_to_max") String impToMax);

    @FormUrlEncoded
    @POST("reward_video/report/impression")
    Call<ServerModel<String>> reportImpression(@Field("idfa") String idfa,
                                               @Field("bundle_id") String bundle,
                                               @Field("app_version") String appVersion,
                                               @Field("sdk_version") String sdkVersion,
                                               @Field("country") String country,
                                               @Field("sub_task_id") String subTaskId);

    /**
     * Unlike the posts, every value here goes in the query string; Retrofit leaves out a query
     * parameter whose value is null, while the int status is always sent.
     */
    @GET("reward_video/list")
    Call<ServerModel<ServerModel.Data<List<Campaign>>>> getRewardedVideoList(
            @Query("idfa") String idfa,
            @Query("bundle_id") String bundle,
            @Query("app_version") String appVersion,
            @Query("sdk_version") String sdkVersion,
            @Query("status") int status,
            @Query("country") String country,
            @Query("device_info") String deviceInfo);

    @GET("{name}")
    @Streaming
    Call<ResponseBody> download(@Path("name") String fileName);

    /**
     * This call sends only the bundle and the country, with no device id.
     */
    @GET("reward_video/ecpm/list")
    Call<ServerModel<EcpmData>> getEcpmList(
            @Query("bundle_id") String bundle,
            @Query("country") String country);

}
