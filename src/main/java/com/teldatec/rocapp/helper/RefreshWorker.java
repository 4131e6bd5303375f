/*
 * Keeps the session tokens fresh in the background. scheduleBackgroundRefreshTask reads the
 * refresh-token cookie, takes its JWT expiry and enqueues one WorkManager job under the unique
 * name "RefreshWork". That job runs doWork a day before the expiry, once a network is connected.
 * doWork calls RefreshHelper.refreshTokens; on a 2xx status it copies the new cookie values into
 * the geolocation authorization, syncs and schedules the next run, so the job chains itself. A 401
 * ends the chain, and any other status schedules again from the stored cookie.
 */
package com.teldatec.rocapp.helper;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.auth0.android.jwt.JWT;
import com.transistorsoft.locationmanager.adapter.BackgroundGeolocation;
import com.transistorsoft.locationmanager.adapter.TSConfig;
import com.transistorsoft.locationmanager.config.TSAuthorization;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RefreshWorker extends Worker {
    public static final String REFRESH_LOG_TAG = "RefreshLogTag";
    public static String m_url;

    public RefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = this.getApplicationContext();
        String url = this.getInputData().getString("url");

        RefreshHelper refreshHelper = new RefreshHelper(context);
        int statusCode = refreshHelper.refreshTokens();

        if (statusCode >= 200 && statusCode <= 299) {
            //because the refresh was successful save the cookie in the GEOLocationAPI
            CookieManager.getInstance().flush();
            // The cookies are flushed to persistent storage, then the new token values are read
            // back from the WebView cookie store.
            String refreshToken = WebViewCookies.getRefreshCookieValue(context);
            String accessToken = WebViewCookies.getAccessCookieValue(context);

            TSAuthorization authorization = TSConfig.getInstance(context).getAuthorization();
            authorization.setRefreshToken(refreshToken);
            authorization.setAccessToken(accessToken);

            // The tokens are committed to the config before sync() is called, so the sync runs
            // with the refreshed credentials in place.
            TSConfig.getInstance(context).updateWithBuilder().setAuthorization(authorization).commit();
            BackgroundGeolocation.getInstance(context).sync();

            Log.d(REFRESH_LOG_TAG, "refresh was successful!");
            // Scheduling reads the refresh cookie that was just renewed, so the next run lands a
            // day before the new token's expiry.
            RefreshWorker.scheduleBackgroundRefreshTask(context, url);
            return Result.success();
        } else if (statusCode == 401) {
            Log.d(REFRESH_LOG_TAG, "refresh was not successful because not authorized. Status was " + statusCode);
            // This cancels the same unique name that doBackgroundRefresh enqueues, so nothing
            // stays queued until scheduleBackgroundRefreshTask is called again.
            WorkManager.getInstance(context).cancelUniqueWork("RefreshWork");
            return Result.failure();
        } else {
            // Other failures, such as a server error, retry on the schedule derived from the
            // refresh cookie still stored; if that token has already expired, nothing is queued.
            RefreshWorker.scheduleBackgroundRefreshTask(context, url);
            Log.d(REFRESH_LOG_TAG, "refresh was not successful. Status was " + statusCode);
            return Result.failure();
        }
    }

    /**
     * Returns the JWT exp claim in epoch milliseconds, or 0 for a null token, a missing expiry or
     * a token that cannot be decoded (logged); the caller then treats 0 as already expired.
     */
    private static long getTokenExpireTimeInMs(String refreshCookie) {
        long expireTimeInMS = 0;
        try {
            if (refreshCookie == null) return 0;
            JWT jwt = new JWT(refreshCookie);
            if (jwt.getExpiresAt() == null) {
                return 0;
            }
            expireTimeInMS = jwt.getExpiresAt().toInstant().toEpochMilli();
        } catch (Exception e) {
            Log.e("TokenExpireTime", e.getMessage());
        }
        return expireTimeInMS;
    }

    private static void doBackgroundRefresh(Context context, String url, long refreshTime) {
        OneTimeWorkRequest refreshWorkRequest =
                new OneTimeWorkRequest.Builder(RefreshWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putString("url", url)
                                        .build()
                        )
                        .setConstraints(
                                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                        )
                        .setInitialDelay(refreshTime, TimeUnit.MILLISECONDS)
                        .build();

        // REPLACE cancels any pending request with the same name, so at most one refresh is
        // waiting.
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork("RefreshWork", ExistingWorkPolicy.REPLACE, refreshWorkRequest);

        Log.d(REFRESH_LOG_TAG, "refresh was successfully scheduled");
    }

    /**
     * Formats the wall-clock time at which a delay of time milliseconds from now ends, used only
     * for logging.
     */
    private static String convertTime(long time) {
        Date date = new Date();
        Date refresh = new Date(time);
        long sum = date.getTime() + refresh.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        return formatter.format(sum);
    }

    /**
     * Returns without scheduling for a null or empty url; any exception inside is caught and
     * logged, so callers never see one.
     */
    public static void scheduleBackgroundRefreshTask(Context context, String url) {
        try {
            if (url == null || url.isEmpty()) {
                Log.d(REFRESH_LOG_TAG, "refresh was not scheduled because the url for refreshing was null!");
                return;
            }

            String refreshToken = WebViewCookies.getRefreshCookieValue(context);
            long refreshCookieExpireTimeInMs = getTokenExpireTimeInMs(refreshToken);
            long nowInMS = Instant.now().toEpochMilli();
            // Example: a refresh token that expires three days from now gives 259,200,000 ms here.
            long millisTillTokenGetsInvalid = refreshCookieExpireTimeInMs - nowInMS;

            if (millisTillTokenGetsInvalid <= 0) {
                Log.d(REFRESH_LOG_TAG, "refresh was not scheduled because the refreshToken is already expired!");
                return;
            }

            //refresh one day before the refresh token gets invalid
            long tokenDayMS = 1000 * 60 * 60 * 24;
            // Continuing the example, 259,200,000 minus 86,400,000 gives a delay of 172,800,000
            // ms, two days from now.
            long refreshAtMS = millisTillTokenGetsInvalid - tokenDayMS;

            Log.d(REFRESH_LOG_TAG, "refresh in: " + refreshAtMS + " Clock: " + convertTime(refreshAtMS));
            doBackgroundRefresh(context, url, refreshAtMS);
        } catch (Exception e) {
            Log.d(REFRESH_LOG_TAG, "Exception happened while scheduling refresh!");
            Log.d(REFRESH_LOG_TAG, "Exception: " + e.getMessage());
        }
    }
}
