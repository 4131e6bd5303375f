/*
 * Defines error codes as fixed strings, pairing each constant with a distinct roc-prefixed code
 * that getValue returns.
 */
package com.teldatec.rocapp.plugins.TuyaBridge;

public enum TuyaRocErrorCode {

    LoginError("roc0001"),
    LogoutError("roc0002"),
    BluetoothPairingError("roc0003"),
    DownloadPlaybackVideoError("roc0004"),
    TuyaDeviceInitError("roc0005"),
    DeviceIsNotIpc("roc0006"),
    CameraInitError("roc0007"),
    ParameterNullOrEmpty("roc0008"),
    PlaybackDownloadNotSupported("roc0009");

    /**
     * Codes run from roc0001 to roc0009 in declaration order.
     */
    private final String value;

    TuyaRocErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
