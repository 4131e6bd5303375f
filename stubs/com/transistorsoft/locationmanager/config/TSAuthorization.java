// Stand-in for the background geolocation SDK, which cannot run on a JVM (README): the
// authorization whose tokens the SDK sends with its uploads.
package com.transistorsoft.locationmanager.config;

public class TSAuthorization {
    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
