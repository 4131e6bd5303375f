package com.teldatec.rocapp.plugins.DataDog;

public class DDLogger {    /**
 * Send the app log to the ddLog.
 */
    public void sendNativeLog(String level, String message, String stack) {
        // Null until the DataDog plugin has loaded with a web view; logs sent before then are
        // dropped.
        DataDogPlugin dataDogPlugin = DataDogPlugin.getInstance();
        if (dataDogPlugin != null) {
            dataDogPlugin.emitLog(level, message, stack);
        }
    }
}
