package com.cn.belveto;

import android.app.Activity;
import android.app.Application;

import com.cn.belveto.utils.Constants;
import com.cn.belveto.utils.MyPrefence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric as a phone would, from its launcher icon, and prints the
 * screen it lands on with that screen's visible texts. Not picked up by a plain `mvn test`; run it with
 * `mvn -q test -Dtest=StartExample`, adding `-Dfirst_launcher=false` for a returning user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = Host.prepare();
        String firstLaunch = System.getProperty(Constants.PREFERENCES_FIRST_LAUNCHING);
        if (firstLaunch != null) {
            // what an earlier run of the app would have left in its preferences
            MyPrefence.getMyPref(app).edit()
                    .putBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, Boolean.parseBoolean(firstLaunch)).commit();
        }
        Activity screen = Host.launch();
        System.out.println("Landed on " + screen.getClass().getSimpleName());
        System.out.println("Visible texts: " + Host.texts(screen.getWindow().getDecorView()));
    }
}
