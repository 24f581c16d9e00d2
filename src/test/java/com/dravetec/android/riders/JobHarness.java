/*
 * Sets up each test on a fresh Robolectric application, clears the app's static singletons and
 * sessions, and prepares the Device. Subclasses use storage() and signedIn() to set state,
 * launch() and opened() to move between screens, and waitFor() for the results of background
 * requests. getStatic and setStatic reach private statics by reflection.
 */
package com.dravetec.android.riders;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.dravetec.android.riders.api.TaxiServiceAPI;
import com.dravetec.android.riders.api.services.NowAPI;
import com.dravetec.android.riders.api.services.YandexAPI;
import com.dravetec.android.riders.storage.UserStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.Device;
import stubs.Outbox;

/**
 * Base of the job tests: a fresh device with the stand-ins running, and the app's own singletons
 * (UserStorage, the cached service instances) dropped, as on a newly started app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobHarness {
    protected static final String PHONE = "79161234567";
    protected Application app;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values from one test to the next, so the cached storage, the
        // cached services, the session cookie and the SMS code are cleared before each test.
        setStatic(UserStorage.class, "instance", null);
        ((SparseArray<?>) getStatic(TaxiServiceAPI.class, "services")).clear();
        setStatic(NowAPI.class, "cookie", null);
        YandexAPI.authSmsCode = null;
        Device.setUp(app);
        Outbox.take();
    }

    protected UserStorage storage() {
        return UserStorage.getInstance(app);
    }

    /** A rider that has signed in with PHONE, as the login and verification leave it. */
    protected void signedIn() {
        // Sets the phone and the authorized flag directly in storage, with no login requests made.
        storage().setPhone(PHONE);
        storage().setAuthorized(true);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The screen the activity opened last, or fails. */
    protected static Intent opened(Activity activity) {
        // Intents come from the shadow's queue of started activities, so each call consumes one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            fail("no screen was opened by " + activity.getClass().getSimpleName());
        }
        return intent;
    }

    /** Runs the main looper while the background requests answer, until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10000 ms. The condition is checked after every idle, so one that already
        // holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            // The pause gives background threads time to answer before the next idle.
            Thread.sleep(20);
        }
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target works only because the field is static.
        field.set(null, value);
    }
}
