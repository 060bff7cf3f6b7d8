/*
 * Self-rescheduling timer whose mode picks one of three loops, each reposting this same object on
 * its target's handler so it repeats until removed. Mode 0 ticks the AfnonDream screen about once
 * a second: it refreshes the clock, Hijri date, next prayer, countdown, radio row and dimming, and
 * wakes it when a prayer is due. Mode 1 polls every 15 s for due prayers, spoken announcements and
 * pre-prayer reminders. Any other mode refreshes a PrayerActivity each second and reloads data
 * once a minute.
 */
package app.prayer;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

import fr.garroria.tv.AfnonDream;
import fr.garroria.tv.MainActivity;
import fr.garroria.tv.RemoteKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public final class ClockTask implements Runnable {
    public final int mode;
    public final Object target;

    public ClockTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.mode) {
            case 0:
                AfnonDream afnonDream = (AfnonDream) obj;
                Date date = new Date();
                PrayerTimes prayerTimes = afnonDream.prayerTimes;
                // A due prayer (index 0 or more) ends the dream through the else branch; a null
                // prayerTimes skips that check and forces a rebuild below.
                if (prayerTimes == null || AppHelpers.findDuePrayerIndex(afnonDream, prayerTimes, date) < 0) {
                    // Whole minutes since the epoch (125000 ms gives 2), so the heavier texts are
                    // rebuilt once per minute rather than every tick.
                    long minute = date.getTime() / 60000;
                    // Rebuild when nothing is computed yet, at the exact second of the next
                    // prayer, or when the minute changed since the last rebuild.
                    if (prayerTimes == null || PrayerActivity.secondsBetween(prayerTimes.nextPrayerTime, date) == 0 || minute != afnonDream.lastMinute) {
                        afnonDream.lastMinute = minute;
                        // At the prayer's own second, the times are computed from one second
                        // later, so the reference time already lies past the prayer just reached.
                        boolean atPrayerSecond = prayerTimes != null && PrayerActivity.secondsBetween(prayerTimes.nextPrayerTime, date) == 0;
                        afnonDream.prayerTimes = new PrayerTimes(afnonDream, atPrayerSecond ? new Date(date.getTime() + 1000) : date);
                        boolean is24HourClock = AppHelpers.is24HourClock(afnonDream);
                        afnonDream.clockView.setText(PrayerActivity.formatTime(afnonDream.prayerFormat, date, is24HourClock, 0.35f));
                        String weekday = new SimpleDateFormat("EEEE", Locale.FRANCE).format(date);
                        // hijriMonth indexes this 12-entry array, so it must be 0 to 11.
                        afnonDream.subtitleView.setText(weekday + " · " + afnonDream.prayerTimes.hijriDay + " " + new String[]{"Mouharram", "Safar", "Rabi'oul Awwal", "Rabi'ous Thâni", "Djoumadal Oula", "Djoumadal Oukhra", "Radjab", "Cha'baan", "Ramadhân", "Chawwâl", "Zoul Qa'dah", "Zoul Hijjah"}[afnonDream.prayerTimes.hijriMonth]);
                        String[] prayerNames = PrayerFormat.prayerNames();
                        if (afnonDream.prayerTimes.isFriday) {
                            // On Friday the midday slot (index 2) is renamed; prayerNames returns
                            // a new array each call, so the change does not persist.
                            prayerNames[2] = "Djoumah";
                        }
                        afnonDream.prayerView.setText(prayerNames[afnonDream.prayerTimes.nextPrayerIndex] + " " + PrayerActivity.formatTime(afnonDream.prayerFormat, afnonDream.prayerTimes.nextPrayerTime, is24HourClock, 1.0f));
                    }
                    // Recomputed every tick, unlike the texts rebuilt once a minute above.
                    long secondsBetween = PrayerActivity.secondsBetween(afnonDream.prayerTimes.nextPrayerTime, date);
                    // Seconds round up to whole minutes: 61 s gives 2 and 60 s gives 1. Under 60
                    // minutes the minute count is shown; otherwise the formatted duration is
                    // shown.
                    afnonDream.nextPrayerView.setText(PrayerFormat.remainingText((secondsBetween + 59) / 60, PrayerActivity.formatDuration(secondsBetween, false)));
                    boolean radioPlaying = RadioPlayer.playing;
                    afnonDream.bottomRow.setVisibility(radioPlaying ? View.VISIBLE : View.GONE);
                    if (radioPlaying) {
                        RadioStation radioStation = RadioPlayer.stations[RadioPlayer.savedStationIndex(afnonDream)];
                        afnonDream.radioView.setText(radioStation.title + " · " + PrayerFormat.radioStateLabel(RadioPlayer.state));
                        EqualizerView equalizerView = afnonDream.indicatorView;
                        boolean live = RadioPlayer.state == RadioPlayer.SIG_PLAYING;
                        // Invalidates only when the live state flips, not on every tick.
                        if (equalizerView.animating != live) {
                            equalizerView.animating = live;
                            equalizerView.invalidate();
                        }
                    }
                    // radio_dark is a delay in minutes from the dream start: a negative value
                    // turns dimming off, and 0 dims as soon as the radio plays.
                    int darkMinutes = afnonDream.getSharedPreferences("afnon", Context.MODE_PRIVATE).getInt("radio_dark", 0);
                    // For example, 5 minutes needs 300000 ms since dreamStartedAt; dimming also
                    // requires the radio to be playing.
                    boolean dim = radioPlaying && darkMinutes >= 0 && date.getTime() - afnonDream.dreamStartedAt >= ((long) darkMinutes) * 60000;
                    if (dim != afnonDream.dimmed) {
                        afnonDream.setDimmed(dim);
                    }
                } else {
                    // Clearing the static flag lets mode 1, which holds back while dreaming, act
                    // on the due prayer.
                    AfnonDream.dreaming = false;
                    afnonDream.wakeUp();
                }
                // Also used for rescheduling: at 12.300 s the next run is 1005 - 300 = 705 ms
                // later, at 13.005 s.
                long currentTimeMillis = System.currentTimeMillis();
                // Once a minute the content fades out over 800 ms, then SlideInRunnable gets a
                // random position with x in 96 to 1384 and y in 56 to 384.
                if (currentTimeMillis - afnonDream.lastMoveTime >= 60000) {
                    afnonDream.lastMoveTime = System.currentTimeMillis();
                    Random random = afnonDream.random;
                    float nextFloat = (random.nextFloat() * 1288.0f) + 96.0f;
                    float nextFloat2 = (random.nextFloat() * 328.0f) + 56.0f;
                    afnonDream.contentLayout.animate().alpha(0.0f).setDuration(800L).withEndAction(new SlideInRunnable(afnonDream, nextFloat, nextFloat2)).start();
                }
                // run again just after the next full second
                afnonDream.handler.postDelayed(this, 1005 - (currentTimeMillis % 1000));
                return;
            case 1:
                PrayerOverlay prayerOverlay = (PrayerOverlay) obj;
                RemoteKeys remoteKeys = prayerOverlay.activity;
                PowerManager powerManager = remoteKeys.getSystemService(PowerManager.class);
                Date date2 = new Date();
                // A missing PowerManager counts as screen on.
                boolean screenOff = powerManager != null && !powerManager.isInteractive();
                // With the screen off, all checks are skipped unless the radio plays, but the task
                // still reposts itself below.
                if (!screenOff || RadioPlayer.playing) {
                    PrayerDataLoader.refresh(remoteKeys, false, null);
                    PrayerTimes prayerTimes4 = new PrayerTimes(remoteKeys, date2);
                    int findDuePrayerIndex = AppHelpers.findDuePrayerIndex(remoteKeys, prayerTimes4, date2);
                    Date[] dateArr = prayerTimes4.prayerTimes;
                    if (findDuePrayerIndex >= 0) {
                        // The key index:timeMillis identifies one prayer occurrence, e.g. index 2
                        // at time T gives "2:T"; a matching key means it was already handled.
                        String str2 = findDuePrayerIndex + ":" + dateArr[findDuePrayerIndex].getTime();
                        // While dreaming the key is not recorded, so a later poll can still launch
                        // the screen once dreaming stops, if the prayer is still due.
                        if (!str2.equals(prayerOverlay.calledPrayer) && !AfnonDream.dreaming) {
                            prayerOverlay.calledPrayer = str2;
                            remoteKeys.getSharedPreferences("afnon", 0).edit().putString("called", str2).apply();
                            prayerOverlay.launchNowScreen(findDuePrayerIndex, dateArr[findDuePrayerIndex], false);
                        }
                    } else {
                        int announceIndex = -1;
                        // announce defaults to true; when it is off, announceIndex stays -1.
                        if (AppHelpers.getPrefs(remoteKeys).getBoolean("announce", true)) {
                            boolean adhanEnabled = remoteKeys.getSharedPreferences("afnon", 0).getBoolean("adhan", true);
                            // Picks the first of indices 0, 2, 3, 4, 5 whose time passed less than
                            // 120000 ms ago. Polling every 15 s hits that window several times,
                            // and the key check below keeps it to one announcement.
                            for (int k = 0; k < 6; k++) {
                                // index 1 is sunrise, which is never announced
                                if (k != 1) {
                                    long elapsed = date2.getTime() - dateArr[k].getTime();
                                    // within two minutes after the prayer time, unless an adhan is played for it
                                    if (elapsed >= 0 && elapsed < 120000 && (!adhanEnabled || !AppHelpers.isBellEnabled(remoteKeys, k))) {
                                        announceIndex = k;
                                        break;
                                    }
                                }
                            }
                        }
                        boolean friday = prayerTimes4.isFriday;
                        if (announceIndex >= 0) {
                            // Same key scheme as the due prayer, kept in memory and stored under
                            // announced.
                            String str3 = announceIndex + ":" + dateArr[announceIndex].getTime();
                            if (!str3.equals(prayerOverlay.announcedPrayer)) {
                                prayerOverlay.announcedPrayer = str3;
                                remoteKeys.getSharedPreferences("afnon", 0).edit().putString("announced", str3).apply();
                                AppHelpers.playPrayerAnnouncement(remoteKeys, "now_", announceIndex, friday);
                            }
                        }
                        // Reminders need the screen on, even when a playing radio let the earlier
                        // steps run.
                        if (!screenOff) {
                            // remind is minutes before the next prayer, default 15; 0 or less
                            // disables reminders.
                            int remindMinutes = AppHelpers.getPrefs(remoteKeys).getInt("remind", 15);
                            if (remindMinutes > 0) {
                                Date date3 = prayerTimes4.nextPrayerTime;
                                long secondsBetween2 = PrayerActivity.secondsBetween(date3, date2);
                                // For example, 15 gives a window of 1 to 900 seconds before the
                                // prayer.
                                if (secondsBetween2 > 0 && secondsBetween2 <= remindMinutes * 60L) {
                                    int nextIndex = prayerTimes4.nextPrayerIndex;
                                    String str4 = nextIndex + ":" + date3.getTime();
                                    if (!str4.equals(prayerOverlay.remindedPrayer) && !AfnonDream.dreaming) {
                                        prayerOverlay.remindedPrayer = str4;
                                        remoteKeys.getSharedPreferences("afnon", 0).edit().putString("reminded", str4).apply();
                                        // When a main-screen listener is registered, MainActivity
                                        // shows its own overlay; otherwise this overlay shows the
                                        // reminder.
                                        MainRefreshListener mainRefreshListener = AppHelpers.currentListener;
                                        if (mainRefreshListener != null) {
                                            MainActivity mainActivity = mainRefreshListener.activity;
                                            mainActivity.showPrayerSoonOverlay();
                                        } else {
                                            prayerOverlay.show(prayerTimes4, date2);
                                        }
                                        if (AppHelpers.getPrefs(remoteKeys).getBoolean("remind_voice", true)) {
                                            AppHelpers.playPrayerAnnouncement(remoteKeys, "before_", nextIndex, friday);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reposts every 15 s whatever happened above.
                prayerOverlay.handler.postDelayed(this, 15000L);
                return;
            default:
                PrayerActivity prayerActivity = (PrayerActivity) obj;
                prayerActivity.updateContent();
                long currentTimeMillis2 = System.currentTimeMillis();
                // True only during second 0 of a minute; since runs land about 5 ms into each
                // second, this fires about once a minute, and ActionTask kind 5 re-checks settings
                // after the reload.
                if ((currentTimeMillis2 / 1000) % 60 == 0) {
                    PrayerDataLoader.refresh(prayerActivity, false, new ActionTask(prayerActivity, 5));
                }
                prayerActivity.handler.postDelayed(this, 1005 - (currentTimeMillis2 % 1000));
                return;
        }
    }
}
