package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdano.Config.mConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.os.Looper;

/**
 * Starts the app as Android starts it, on Robolectric as the device: the Application, then the
 * launcher's activity, against the API stand-in. Prints what the screen shows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        ApiServer api = new ApiServer();
        DeviceKeyStore.install();
        mConfig.mApiUrl = api.api();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName() + ", API: " + mConfig.mApiUrl);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("status");
        field.setAccessible(true);
        TextView status = (TextView) field.get(screen);
        String first = status.getText().toString();
        for (long end = System.currentTimeMillis() + 10_000; status.getText().toString().equals(first) && System.currentTimeMillis() < end; Thread.sleep(20)) Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen of " + screen.getClass().getName() + ":");
        print(screen.getWindow().getDecorView());
        api.stop();
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println((view instanceof android.widget.Button ? "  [" : "  ") + ((TextView) view).getText() + (view instanceof android.widget.Button ? "]" : ""));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
