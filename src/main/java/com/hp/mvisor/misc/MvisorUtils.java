package com.hp.mvisor.misc;

import com.hp.mvisor.common.admin.L7App;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the capture code.
 */
public final class MvisorUtils {

    private MvisorUtils() {
    }

    /**
     * Returns the short name of the application's transport protocol (e.g. "tcp"), or "" when the
     * application or its protocol is null.
     */
    public static String getApp(L7App app) {
        if (app == null || app.transportProtocol() == null) {
            return "";
        }
        return app.transportProtocol().getShortName();
    }

    /**
     * Returns the current time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
