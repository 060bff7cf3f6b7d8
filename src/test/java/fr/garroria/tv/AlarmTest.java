/*
 * Drives the alarm through the settings screen, the ringing AlarmActivity and
 * AppHelpers.scheduleNextAlarm, reading results from the shadow AlarmManager and the "alarm_*"
 * prefs. Expected trigger times are rebuilt in local time by day(), so they follow the clock at
 * the moment the test runs. After each change exactly one pending alarm is expected. A one-time
 * alarm ("alarm_once") and the recurring rule compete, and the earlier of the two is the one
 * armed.
 */
package fr.garroria.tv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import app.prayer.AppHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 8, the alarm clock, and the next-alarm rule it rests on. The stand-in mosque's Fadjr is 04:40. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private Context context;
    private AlarmManager alarms;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        context = StandIn.tv();
        StandIn.refresh();
        alarms = context.getSystemService(AlarmManager.class);
        // The prefs come from AppHelpers.getPrefs, so the test reads the same store that the code
        // under test writes.
        prefs = AppHelpers.getPrefs(context);
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform that the ringing test installs.
        DataSource.reset();
    }

    @Test
    public void settingsSwitchArmsTheAlarmThatRingsAndIsArmedAgain() {
        // setup() runs create, start and resume. The key presses below depend on the settings row
        // order.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        StandIn.press(settings, KEYCODE_DPAD_DOWN);
        StandIn.press(settings, KEYCODE_DPAD_DOWN);
        StandIn.press(settings, KEYCODE_DPAD_CENTER);
        StandIn.press(settings, KEYCODE_DPAD_CENTER);

        // Default rule: every day, 30 min before the mosque's Fadjr.
        long expected = day(timeHasPassed(4 * 60 + 10) ? 1 : 0, 4 * 60 + 10);
        // Minute 250 (4 * 60 + 10) is 04:10, thirty minutes before Fadjr at 04:40. It falls today
        // unless already past, otherwise tomorrow.
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(expected, alarm.triggerAtTime);
        // The saved intent of the pending operation shows that the alarm targets Alarm$Receiver
        // with the ALARM action.
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Alarm$Receiver.class.getName(), ring.getComponent().getClassName());
        assertEquals("fr.garroria.tv.ALARM", ring.getAction());
        // The status row formats the trigger with the French weekday, day, month name and 24-hour
        // time.
        assertTrue(StandIn.texts(settings.getWindow().getDecorView()).contains("Prochaine : "
                + new SimpleDateFormat("EEEE d MMMM · HH:mm", Locale.FRANCE).format(expected)));

        // The alarm fires at the real current time, earlier than its trigger. Computed from now,
        // the rule's next occurrence is therefore still expected, which is why the same time is
        // re-armed.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(expected, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // A reboot forgets the alarms; BOOT_COMPLETED arms it again.
        alarms.cancel(alarm.operation);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The boot broadcast is delivered on the main looper, so idle() must run before the shadow
        // shows the re-armed alarm.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // "Tester l'alarme", the last row, rings in 30 s.
        for (int row = 0; row < 7; row++) {
            // Counted from the row the earlier presses left focused, seven Downs reach the last
            // row.
            StandIn.press(settings, KEYCODE_DPAD_DOWN);
        }
        StandIn.press(settings, KEYCODE_DPAD_CENTER);
        assertTrue(StandIn.texts(settings.getWindow().getDecorView()).contains("Sonne dans 30 s"));
        long test = prefs.getLong("alarm_once", 0);
        // The 5 s tolerance absorbs the time the test takes between the press and this read.
        assertEquals(System.currentTimeMillis() + 30_000, test, 5_000);
        // Normally the test alarm wins. The daily one is earlier only if it falls within the next
        // 30 s.
        assertEquals(Math.min(test, expected), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmScreenLoopsItsSoundStopsAndSnoozes() throws Exception {
        // Each opened descriptor becomes "@" plus its offset, the same key that asset() builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
        // The clock is read before and after setup, so the check on the shown HH:mm passes even if
        // the minute changes during setup.
        String before = new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date());
        ActivityController<AlarmActivity> ringing = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(context, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        AlarmActivity alarm = ringing.get();
        String after = new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date());
        List<String> shown = StandIn.texts(alarm.getWindow().getDecorView());
        assertTrue(shown.contains("RÉVEIL"));
        assertTrue(shown.contains(before) || shown.contains(after));
        assertTrue(shown.toString(), shown.contains(nextMosquePrayer()));

        MediaPlayer sound = alarm.player;
        assertEquals(DataSource.toDataSource(asset("adhan/hayya.mp3")), shadowOf(sound).getDataSource());
        // Five seconds is more than twice the clip length, so the player still playing means it
        // loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the 2 s sound loops", sound.isPlaying());

        // OK finishes the activity. Destroying it then leaves the player in END and resets
        // alarm_once to 0.
        StandIn.press(alarm, KEYCODE_DPAD_CENTER);
        assertTrue(alarm.isFinishing());
        ringing.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertEquals(0, prefs.getLong("alarm_once", 0));

        // Built without an intent. Down then OK selects snooze, which arms a one-time alarm 600
        // 000 ms (10 min) ahead.
        AlarmActivity again = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        StandIn.press(again, KEYCODE_DPAD_DOWN);
        StandIn.press(again, KEYCODE_DPAD_CENTER);
        long once = prefs.getLong("alarm_once", 0);
        assertEquals(System.currentTimeMillis() + 600_000, once, 5_000);
        assertEquals(once, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertTrue(again.isFinishing());
    }

    @Test
    public void nextAlarmFollowsTheDaysFajrAndFixedTime() {
        Calendar now = Calendar.getInstance();
        // Maps the weekday to Monday 0 through Sunday 6: Monday (2) gives 0 and Sunday (1) gives
        // (1 - 2 + 7) % 7 = 6. In alarm_days, bit i stands for weekday i, so 127 means all seven
        // days.
        int today = (now.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        // 00:00 every day: today's has passed, so tomorrow's.
        prefs.edit().putBoolean("alarm_on", true).putBoolean("alarm_fajr", false)
                .putInt("alarm_min", 0).putInt("alarm_days", 127).commit();
        // Minute 0 is midnight, already past today, so the next one is tomorrow's.
        assertEquals(day(1, 0), scheduled());
        // Today's weekday only: next week.
        prefs.edit().putInt("alarm_days", 1 << today).commit();
        // With only today's bit set and midnight passed, the next match is seven days ahead.
        assertEquals(day(7, 0), scheduled());
        // 06:30, the day after tomorrow only.
        prefs.edit().putInt("alarm_min", 390).putInt("alarm_days", 1 << (today + 2) % 7).commit();
        // 390 is 6 * 60 + 30, i.e. 06:30. The bit index wraps with % 7 so that Saturday plus 2
        // gives Monday.
        assertEquals(day(2, 390), scheduled());
        // 45 min before that day's Fadjr, tomorrow only.
        prefs.edit().putBoolean("alarm_fajr", true).putInt("alarm_before", 45)
                .putInt("alarm_days", 1 << (today + 1) % 7).commit();
        // 4 * 60 + 40 - 45 = 235, i.e. 03:55 tomorrow.
        assertEquals(day(1, 4 * 60 + 40 - 45), scheduled());
        // A snooze before it rings first; with the alarm off and no snooze, nothing is armed.
        AppHelpers.setOneTimeAlarm(context, 60_000);
        // The one-time alarm is 60 s away, earlier than tomorrow's 03:55, so it is the one armed.
        assertEquals(prefs.getLong("alarm_once", 0), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        prefs.edit().putBoolean("alarm_on", false).remove("alarm_once").commit();
        AppHelpers.scheduleNextAlarm(context);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // With nothing to arm, alarm_next is written as 0, distinct from the -1 default read here.
        assertEquals(0, prefs.getLong("alarm_next", -1));
    }

    private long scheduled() {
        AppHelpers.scheduleNextAlarm(context);
        // Exactly one alarm must be pending, so each rescheduling replaces the previous alarm
        // rather than adding a second.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
    }

    /** The time minuteOfDay, days after today. */
    private static long day(int days, int minuteOfDay) {
        Calendar day = Calendar.getInstance();
        // Days are added before the time of day is set, so the result is that wall-clock time on
        // the target day.
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        day.set(Calendar.MINUTE, minuteOfDay % 60);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private static boolean timeHasPassed(int minuteOfDay) {
        // The <= means a time equal to now counts as passed.
        return day(0, minuteOfDay) <= System.currentTimeMillis();
    }

    /** The line the alarm shows for the stand-in mosque's next prayer. */
    private static String nextMosquePrayer() {
        // On Fridays Djoumah replaces Zohr, at 12:45 instead of 12:30.
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        String[] names = {"Fadjr", friday ? "Djoumah" : "Zohr", "Assr", "Maghrib", "Icha"};
        int[] minutes = {4 * 60 + 40, friday ? 12 * 60 + 45 : 12 * 60 + 30, 17 * 60 + 5, 18 * 60 + 58, 20 * 60 + 25};
        int next = 0;
        // Walks from Icha back to Fadjr, keeping the earliest prayer not yet passed. At 13:00 on a
        // weekday, Icha, Maghrib and Assr each set next in turn, and the passed Zohr and Fadjr
        // keep 2, so the result is Assr. If all have passed, next stays 0 (Fadjr).
        for (int i = 4; i >= 0; i--) {
            next = timeHasPassed(minutes[i]) ? next : i;
        }
        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        return String.format(Locale.ROOT, "%s à la mosquée à %02d:%02d", names[next], minutes[next] / 60, minutes[next] % 60);
    }

    private String asset(String path) throws Exception {
        // The start offset is the key that the transform turned into the data source.
        try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
            return "@" + fd.getStartOffset();
        }
    }
}
