/*
 * Robolectric tests that drive MainActivity through its pager pages, button touches and audio
 * picker results, and then check the sounds in the activity's media player pool and the telolet
 * counter. Each test calls start, which creates tab folders first so that onCreate lists them.
 * Helpers then turn the pager, send raw touch events and look up players by their source string.
 * Before each test, a media info provider makes every source known except MISSING, so only a play
 * of MISSING fails.
 */
package com.selnerio.klaksontelolet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The button number is appended, so button 3's bundled sound is this prefix followed by 3.
     */
    private static final String BUNDLED = "android.resource://com.selnerio.klaksontelolet/raw/tab1_sound";
    /**
     * The provider gives no media info for this path, so playing it fails.
     */
    private static final String MISSING = "/missing.ogg";

    @Before
    public void knowEverySoundButAMissingOne() {
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource(MISSING)) ? null : new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * Kept so that a test can recreate the activity it started.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Folders must exist before setup, because onCreate reads the folder list only once.
     */
    private MainActivity start(String... tabs) {
        for (String id : tabs) {
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "KlaksonTelolet/tab" + id).mkdirs();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs queued main-looper work, such as fragment transactions and the help dialog, before
        // the activity is handed back.
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    // The view of the page that the pager shows at the given position.
    private static View page(MainActivity activity, int position) {
        ViewPager pager = pager(activity);
        // The new page is attached only when the looper idles, so idle must come before the
        // search.
        pager.setCurrentItem(position);
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Pages the pager keeps but does not show have their visible hint cleared, so only the
            // shown page passes this check.
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown at " + position);
    }

    private static void touch(View button, int action) {
        // The event times are zero, so how long a button is held comes from real time passing
        // between calls, as with the sleeps below, and not from the events.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void tap(View button) {
        // Down and up with no pause between them is a short press, which the counter ignores.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
    }

    private static MediaPlayer playing(MainActivity activity, String sound) {
        // The pool's map is keyed by the source string, and a released player's entry is removed.
        MediaPlayer player = activity.mediaPlayerPool.map.get(sound);
        assertTrue(sound + " plays", player != null && player.isPlaying());
        return player;
    }

    private static String count(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.count)).getText().toString();
    }

    @Test
    public void startShowsADownloadedTabPageForEachFolderThenTheModPage() {
        // The folders are created as 5 and then 2, but the activity sorts them by name, so tab 2
        // comes first.
        ViewPager pager = pager(start("5", "2"));
        // Two tabs plus the mod page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Tab 2", pager.getAdapter().getPageTitle(0));
        assertEquals("Tab 5", pager.getAdapter().getPageTitle(1));
        assertEquals("Mod", pager.getAdapter().getPageTitle(2));
    }

    @Test
    public void modButtonPlaysItsBundledSoundWhileHeldAndALongHoldIsCounted() throws Exception {
        MainActivity activity = start();
        // With no tab folders, the mod page is at position 0.
        View button3 = page(activity, 0).findViewById(R.id.button3);
        assertEquals("Telolet: 0", count(activity));

        touch(button3, MotionEvent.ACTION_DOWN);
        playing(activity, BUNDLED + 3);
        // A hold of this length is counted, while the tap below is not.
        Thread.sleep(500);
        touch(button3, MotionEvent.ACTION_UP);
        // Releasing the button removes the player from the map.
        assertFalse(activity.mediaPlayerPool.map.containsKey(BUNDLED + 3));
        assertEquals("Telolet: 1", count(activity));

        tap(button3);
        assertEquals("Telolet: 1", count(activity));
        // The count is kept for the next start.
        assertEquals("Telolet: 1", count(start()));
    }

    @Test
    public void modButtonPicksAudioForTheLastTouchedSlot() {
        // Button 5 is slot 4: request codes and customPlayerUriString indexes count from zero.
        MainActivity activity = start();
        View page = page(activity, 0);
        View button5 = page.findViewById(R.id.button5);
        ShadowActivity shadow = shadowOf(activity);

        // This tap makes button 5 the last touched slot, which modthis then uses.
        tap(button5);
        page.findViewById(R.id.modthis).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        assertEquals(4, picker.requestCode);

        // A cancelled result leaves the slot null, so the bundled sound still plays.
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        touch(button5, MotionEvent.ACTION_DOWN);
        playing(activity, BUNDLED + 5);
        touch(button5, MotionEvent.ACTION_UP);

        page.findViewById(R.id.modthis).performClick();
        String picked = "content://media/external/audio/media/7";
        // An OK result stores the picked URI in slot 4, and the next press plays it instead of the
        // bundled sound.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(picked)));
        touch(button5, MotionEvent.ACTION_DOWN);
        playing(activity, picked);
        assertFalse(activity.mediaPlayerPool.map.containsKey(BUNDLED + 5));
    }

    @Test
    public void aTapThenNineQuickTapsOnOneButtonPickAudioForIt() {
        MainActivity activity = start();
        View button7 = page(activity, 0).findViewById(R.id.button7);
        for (int tap = 0; tap < 9; tap++) {
            tap(button7);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        tap(button7);
        assertEquals(6, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void helpShowsTheFirstTimeTheModPageIsShownOnly() {
        MainActivity activity = start();
        // start() showed the mod page at position 0, and with it the help.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.mod_audio_title),
                ((TextView) help.findViewById(R.id.alertTitle)).getText().toString());
        help.dismiss();

        activity = start("1");
        page(activity, 1);
        page(activity, 0);
        page(activity, 1);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void leavingAPageStopsItsSounds() {
        MainActivity activity = start("1");
        // Downloaded sounds are named tab<id>_sound<button>.ogg inside the tab's folder. The file
        // need not exist, because the provider knows every source but MISSING.
        String sound = activity.getFilesDir() + "/KlaksonTelolet/tab1/tab1_sound1.ogg";
        touch(page(activity, 0).findViewById(R.id.button1), MotionEvent.ACTION_DOWN);
        MediaPlayer player = playing(activity, sound);
        // Turning to the mod page stops the tab page's player.
        page(activity, 1);
        assertFalse(player.isPlaying());

        // After a failed play, sounds start late; one still waiting to start is released too.
        activity.mediaPlayerPool.play(MISSING);
        touch(page(activity, 0).findViewById(R.id.button1), MotionEvent.ACTION_DOWN);
        // This player has not started yet because of the delay left by the failed play.
        MediaPlayer waiting = activity.mediaPlayerPool.map.get(sound);
        page(activity, 1);
        // END means the player was released and not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(waiting).getState());
    }

    @Test
    public void downloadedTabButtonPlaysItsFileWhileHeldAndALongHoldIsCounted() throws Exception {
        MainActivity activity = start("2", "5");
        // Position 1 is tab 5, so button 4 plays tab5_sound4.ogg.
        View button4 = page(activity, 1).findViewById(R.id.button4);
        String sound = activity.getFilesDir() + "/KlaksonTelolet/tab5/tab5_sound4.ogg";

        touch(button4, MotionEvent.ACTION_DOWN);
        // Calls a device refuses in the player's state fail the test.
        ShadowMediaPlayer player = shadowOf(playing(activity, sound));
        // This is set after the player starts, so it checks the calls made from here on, including
        // those on release.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Thread.sleep(500);
        touch(button4, MotionEvent.ACTION_UP);
        assertFalse(activity.mediaPlayerPool.map.containsKey(sound));
        // The player on release is released as well as removed from the map.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Telolet: 1", count(activity));
    }

    @Test
    public void aTabPageRestoredWithTheActivityStillPlaysItsTab() {
        start("2");
        // Recreating rebuilds the pager from saved state, so the restored page must still find its
        // tab id.
        MainActivity activity = controller.recreate().get();
        touch(page(activity, 0).findViewById(R.id.button1), MotionEvent.ACTION_DOWN);
        playing(activity, activity.getFilesDir() + "/KlaksonTelolet/tab2/tab2_sound1.ogg");
    }

    @Test
    public void deleteRemovesTheTabsFolderAndPageAndKeepsTheOthers() throws Exception {
        MainActivity activity = start("2", "5");
        File folder = new File(activity.getFilesDir(), "KlaksonTelolet/tab2");
        // A file inside the folder makes the delete empty the folder first, since a non-empty
        // directory cannot be deleted.
        assertTrue(new File(folder, "tab2_sound1.ogg").createNewFile());

        page(activity, 0).findViewById(R.id.deletethis).performClick();
        // Lets the pager rebuild its pages after notifyDataSetChanged.
        idle();
        assertFalse(folder.exists());
        ViewPager pager = pager(activity);
        // Tab 5 plus the mod page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Tab 5", pager.getAdapter().getPageTitle(0));
        assertEquals("Mod", pager.getAdapter().getPageTitle(1));
        // After the delete, tab 5's page has moved to position 0.
        touch(page(activity, 0).findViewById(R.id.button1), MotionEvent.ACTION_DOWN);
        playing(activity, activity.getFilesDir() + "/KlaksonTelolet/tab5/tab5_sound1.ogg");
    }

    @Test
    public void fiveFailedPlaysStartAFreshPoolThatPlaysAtOnce() {
        MainActivity activity = start();
        MediaPlayerPool failing = activity.mediaPlayerPool;
        // Each play of MISSING fails. The fifth failure leaves the activity holding a different
        // pool from the one that failed.
        for (int play = 0; play < 5; play++) {
            failing.play(MISSING);
        }
        assertNotSame(failing, activity.mediaPlayerPool);

        // The new pool has no built-up delay, so the bundled sound for button 2 is playing
        // straight after the press.
        touch(page(activity, 0).findViewById(R.id.button2), MotionEvent.ACTION_DOWN);
        playing(activity, BUNDLED + 2);
    }
}
