// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.ble.api;

public class LeScanSetting {
    private long timeout;

    public long getTimeout() { return timeout; }

    public static class Builder {
        private final LeScanSetting setting = new LeScanSetting();

        public Builder setTimeout(long timeoutMs) {
            setting.timeout = timeoutMs;
            return this;
        }

        // Every world device answers any scan type.
        public Builder addScanType(ScanType type) { return this; }

        public LeScanSetting build() { return setting; }
    }
}
