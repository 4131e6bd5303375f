// Stand-in for the background geolocation SDK, which cannot run on a JVM (README): its config
// keeps the committed authorization in SharedPreferences, so a later getAuthorization returns it.
package com.transistorsoft.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.transistorsoft.locationmanager.config.TSAuthorization;

public class TSConfig {
    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    public TSAuthorization getAuthorization() {
        TSAuthorization authorization = new TSAuthorization();
        authorization.setAccessToken(prefs.getString("accessToken", null));
        authorization.setRefreshToken(prefs.getString("refreshToken", null));
        return authorization;
    }

    public Builder updateWithBuilder() {
        return new Builder();
    }

    public class Builder {
        private TSAuthorization authorization;

        public Builder setAuthorization(TSAuthorization authorization) {
            this.authorization = authorization;
            return this;
        }

        /**
         * Only the access and refresh tokens persist here, while the SDK's authorization also
         * carries a strategy, refresh URL and expiry, which this stub neither has nor keeps.
         */
        public void commit() {
            if (authorization != null) {
                prefs.edit()
                        .putString("accessToken", authorization.getAccessToken())
                        .putString("refreshToken", authorization.getRefreshToken())
                        .apply();
            }
        }
    }
}
