package com.melrino.yuanquyun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone's launcher does, with Robolectric as the phone, and prints what came
 * up. Run by the README's start command; its name keeps it out of a plain {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The activity of the package's launch intent, as its PackageManager resolves it. */
    static ActivityController<? extends Activity> controller() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    @Test
    public void start() throws Exception {
        Activity activity = controller().setup().get();
        Window window = activity.getWindow();
        System.out.println("Started " + activity.getClass().getName()
                + ", status bar " + Integer.toHexString(window.getStatusBarColor())
                + ", navigation bar " + Integer.toHexString(window.getNavigationBarColor()));
    }
}
