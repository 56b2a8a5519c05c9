package com.draralor.automap.car;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.AppDriver;
import com.draralor.automap.R;
import com.draralor.automap.activities.MainActivity;
import com.draralor.automap.fragments.CarFragment;
import com.draralor.automap.fragments.NavigationHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car card's screens as a user reaches them, for the tests of this package.
 */
class CarScreens {

    /**
     * Turns the main looper with its clock going on, as on a device (Picasso delivers its images
     * after a delay), until the condition holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

    static void pass(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The view of the screen on top of the main screen's stack. */
    static View top(MainActivity main) {
        NavigationHelper navigation = main.getNavigationHelper();
        return main.getFragmentManager().findFragmentByTag(navigation.getLastFragmentTag()).getView();
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the car card as the map bubble's "More" does and waits until its parts arrived. */
    static View openCard(MainActivity main, long carId) throws Exception {
        main.getNavigationHelper().setFragment(CarFragment.newInstance(carId), true);
        View card = top(main);
        waitFor(() -> !text(card, R.id.number).isEmpty() && !text(card, R.id.address).isEmpty());
        return card;
    }

    /** Clicks a view of the top screen and returns the screen it opened. */
    static View click(MainActivity main, int id) throws Exception {
        top(main).findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return top(main);
    }

    /** The next activity of the given type that {@code from} started (skipping others), or null. */
    static Intent nextStarted(Activity from, Class<?> type) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }

    /** Waits until {@code from} starts an activity of the given type (skipping others) and starts it. */
    static Activity follow(Activity from, Class<?> type) throws Exception {
        waitFor(() -> {
            Intent next = AppDriver.started(from);
            while (next != null && !next.getComponent().getClassName().equals(type.getName())) {
                shadowOf(from).getNextStartedActivity();
                next = AppDriver.started(from);
            }
            return next != null;
        });
        return AppDriver.follow(from);
    }
}
