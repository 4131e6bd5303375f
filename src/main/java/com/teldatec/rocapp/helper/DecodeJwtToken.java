package com.teldatec.rocapp.helper;

import com.auth0.android.jwt.JWT;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DecodeJwtToken {
    /**
     * Returns the token's exp claim as a cookie Expires date (RFC 1123, GMT), for example
     * "Wed, 21 Oct 2026 07:28:00 GMT", or null when the token has no exp or cannot be decoded.
     */
    public static String getDate(String token) {
        try {
            Date expiresAt = new JWT(token).getExpiresAt();
            if (expiresAt == null) return null;
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter.format(expiresAt);
        } catch (Exception e) {
            return null;
        }
    }
}
