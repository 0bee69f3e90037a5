package com.belletro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;


import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.ServiceStub;

/** Runs the jobs as a user does, from the manifest's launcher, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    @Before
    public void startService() throws Exception {
        ServiceStub.start();
    }

    /** Volley answers on its own threads and posts to the main looper: idle it until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the activity that an intent names, as the system would. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that this one has asked for last. */
    static Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    static Activity launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Types into the login form of the launcher screen and taps its button. */
    static LoginActivity submitLogin(String user, String password) throws Exception {
        LoginActivity login = (LoginActivity) launcher();
        ((EditText) login.findViewById(R.id.edtUser)).setText(user);
        ((EditText) login.findViewById(R.id.edtPass)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in as a user of stubs/users.json and returns the dashboard that opens. */
    static DashboardActivity login(String user, String password) throws Exception {
        LoginActivity login = submitLogin(user, password);
        await(login::isFinishing);
        return (DashboardActivity) next(login);
    }
}
