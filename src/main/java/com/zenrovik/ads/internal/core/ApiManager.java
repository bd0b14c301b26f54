/*
 * Builds Retrofit clients for the ad server and for resumable file downloads. A download client
 * sends a Range header that starts at the item's saved progress, records the full file length from
 * the raw response, and adds bytes to the item's progress as the body is read, so an interrupted
 * download can continue where it stopped. ApiManager itself is a single instance created on first
 * access through the holder class.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.DownloadItem;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Retrofit;
import retrofit2.converter.ServerConverterFactory;

class ApiManager {
    // A run may point it elsewhere with the system property "wudi.base.url".
    static final String BASE_URL = System.getProperty("wudi.base.url", "https://play.adserver.example/api/");
    // Shared by all downloads; idle threads end after 60 s.
    private static final Executor sDownloadCallbackExecutor = Executors.newCachedThreadPool();

    private ApiManager() {
    }

    static ApiManager getInstance() {
        return Holder.sInstance;
    }

    /**
     * Builds a fresh Retrofit and OkHttpClient on every call, with ServerConverterFactory parsing
     * the responses.
     */
    ApiService getService() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(new OkHttpClient.Builder().build())
                .addConverterFactory(ServerConverterFactory.create())
                .build().create(ApiService.class);
    }

    ApiService getDownloadService(DownloadItem downloadItem) {
        String url = downloadItem.myUrl();
        return new Retrofit.Builder()
                .baseUrl(url.substring(0, url.lastIndexOf("/") + 1))
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new DownloadInterceptor(downloadItem))
                        .addNetworkInterceptor(new RecordLengthInterceptor(downloadItem))
                        .build())
                .callbackExecutor(sDownloadCallbackExecutor)
                .build().create(ApiService.class);
    }

    static class DownloadInterceptor implements Interceptor {

        private final DownloadItem mItem;

        DownloadInterceptor(DownloadItem item) {
            mItem = item;
        }

        @NotNull
        @Override
        public Response intercept(@NotNull Chain chain) throws IOException {
            // As an application interceptor this runs before the network one, so the Range header,
            // for example "bytes=1000-" after 1000 saved bytes, is already on the request that
            // RecordLengthInterceptor sees.
            final Response response = chain.proceed(chain.request()
                    .newBuilder()
                    .addHeader("Range", "bytes=" + mItem.getProgress() + "-")
                    .build());
            return response.newBuilder()
                    .body(new DownloadResponseBody(response.body(), mItem))
                    .build();
        }
    }

    static class RecordLengthInterceptor implements Interceptor {

        private final DownloadItem mItem;

        RecordLengthInterceptor(DownloadItem item) {
            mItem = item;
        }

        @NotNull
        @Override
        public Response intercept(@NotNull Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            ResponseBody b = response.body();
            if (b != null) {
                // This runs before any body bytes are read, so progress is still the offset the
                // Range started at; with 1000 bytes saved and 4000 remaining, the stored length is
                // 5000.
                mItem.setContentLength(b.contentLength() + mItem.getProgress());
                mItem.updateSave();
            }
            return response;
        }

    }

    static class DownloadResponseBody extends ResponseBody {

        private final ResponseBody mResponseBody;
        private final DownloadItem mItem;
        private BufferedSource mBufferedSource;

        DownloadResponseBody(ResponseBody responseBody, DownloadItem item) {
            mResponseBody = responseBody;
            mItem = item;
        }

        @Override
        public long contentLength() {
            return mResponseBody.contentLength();
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return mResponseBody.contentType();
        }

        @NotNull
        @Override
        public BufferedSource source() {
            // The stream is wrapped once and cached, so repeated source() calls share one stream
            // and each byte is counted once.
            if (mBufferedSource == null) {
                mBufferedSource = Okio.buffer(source(mResponseBody.source()));
            }
            return mBufferedSource;
        }

        Source source(Source source) {
            return new ForwardingSource(source) {
                @Override
                public long read(@NotNull Buffer sink, long byteCount) throws IOException {
                    long bytesReaded = super.read(sink, byteCount);
                    // A result of -1 marks the end of the stream and adds nothing; otherwise
                    // progress grows by the bytes read, so 1000 plus 8192 gives 9192, and
                    // updateSave runs after every chunk.
                    if (bytesReaded != -1) {
                        long progress = mItem.getProgress();
                        mItem.setProgress(progress + bytesReaded);
                        mItem.updateSave();
                    }
                    return bytesReaded;
                }
            };
        }

    }

    /**
     * The JVM initialises this class only on the first getInstance call, which creates the single
     * instance lazily without explicit locking.
     */
    private static final class Holder {
        private static final ApiManager sInstance = new ApiManager();
    }
}
