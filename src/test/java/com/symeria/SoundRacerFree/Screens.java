package com.symeria.SoundRacerFree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the tests read off the screens, and the user's gestures that views have no method for. */
final class Screens {

    static final int[] LAMPS = {R.id.ImageIndicator1000, R.id.ImageIndicator2000, R.id.ImageIndicator3000,
            R.id.ImageIndicator4000, R.id.ImageIndicator5000, R.id.ImageIndicator6000, R.id.ImageIndicator7000};

    private Screens() {
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName() + "_SRPREFERENCES", Context.MODE_MULTI_PROCESS);
    }

    /** The ModeActivity that modeTab opened last, to pause or resume it. */
    static ActivityController<ModeActivity> mode;

    /** Opens ModeActivity on the given mode tab and returns that tab's screen. */
    static Activity modeTab(int tab) {
        mode = Robolectric.buildActivity(ModeActivity.class).setup();
        TabHost host = mode.get().getTabHost();
        host.getTabWidget().getChildAt(tab).performClick();
        shadowOf(getMainLooper()).idle();
        return mode.get().getLocalActivityManager().getCurrentActivity();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Adds the gear the screen shows to the list, unless it is the last one noted. */
    static void noteGear(List<String> gears, Activity screen) {
        String gear = text(screen, R.id.txtGear).trim();
        if (gears.isEmpty() || !gears.get(gears.size() - 1).equals(gear)) {
            gears.add(gear);
        }
    }

    static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The seven lamps' drawables, lowest first. */
    static int[] lamps(Activity screen) {
        int[] shown = new int[LAMPS.length];
        for (int i = 0; i < LAMPS.length; i++) {
            shown[i] = shown((ImageView) screen.findViewById(LAMPS[i]));
        }
        return shown;
    }

    static int[] lamps(int green, int yellow, int red) {
        int[] expected = new int[LAMPS.length];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = i < green ? R.drawable.indicatorgreen : i < green + yellow ? R.drawable.indicatoryellow
                    : i < green + yellow + red ? R.drawable.indicatorred : R.drawable.indicatorempty;
        }
        return expected;
    }

    /** The next start command with an RPM that the app sent to EngineSoundService, or null. */
    static Intent nextRpmRequest() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && started.getStringExtra("RPM") == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return started;
    }

    /** The next RPM request as "RPM/loopSleep", or null. */
    static String nextRpmAndLoopSleep() {
        Intent request = nextRpmRequest();
        return request == null ? null : request.getStringExtra("RPM") + "/" + request.getStringExtra("loopSleep");
    }

    /** A finger on a button: down, or up. */
    static void touch(View button, boolean down) {
        MotionEvent event = MotionEvent.obtain(0, 0, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger moving the slider to the given position, as SeekBar reports it. */
    static void drag(SeekBar bar, int progress) {
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, progress),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
    }

    /** The finger leaving the slider. */
    static void release(SeekBar bar) {
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
    }
}
