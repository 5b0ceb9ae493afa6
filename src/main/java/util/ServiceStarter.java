/*
 * Constructing this object only starts MainService through its static startService, using the
 * given context.
 */
package util;

import android.content.Context;

import kr.co.quaronia.android_pos.service.MainService;

/** Starts the foreground MainService. */
public final class ServiceStarter {
    public ServiceStarter(Context context) {
        MainService.startService(context);
    }
}
