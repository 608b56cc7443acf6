/*
 * Starts a location lookup reporting through LocationCallback, and stops it.
 */
package com.cn.belveto.core;

import android.content.Context;

public interface LocationManager {
    void locate(Context context,LocationCallback locationCallback);
    void stopLocate();
}
