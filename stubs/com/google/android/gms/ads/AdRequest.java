// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, legacy API before 20.0), which is
// not served on Maven Central. No ad network is asked here, so a request carries nothing; the
// SDK's error codes are kept.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        /** The device that gets test ads; there are no ads here. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
