/*
 * Drives the filter screen end to end under Robolectric, opening it on a generated four-colour
 * photo through StyleActivityTest's helpers and tapping thumbnails in the filter strip. Expected
 * pixels are computed in the test from the crop and compared with the shown bitmap. Later tests
 * check result caching, the swipe blend and its per-filter weight, the colour toggle, and how many
 * interstitials are displayed after a series of actions.
 */
package com.lab.sketcheffect.deepsketch;

import static com.lab.sketcheffect.deepsketch.StyleActivityTest.photo;
import static com.lab.sketcheffect.deepsketch.StyleActivityTest.shown;
import static com.lab.sketcheffect.deepsketch.StyleActivityTest.start;
import static com.lab.sketcheffect.deepsketch.StyleActivityTest.tapFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.lab.sketcheffect.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The filter strip, filters, blend, colour and the interstitial counter. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    // filters.json: "pencil" feeds luma, "crayon" feeds RGB; both models compute 255 - input.
    static final int PENCIL = 0, CRAYON = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A landscape crop: the preview's 320 px width at scale 0.5 covers 640 source pixels. */
    StyleActivity landscape() throws Exception {
        return start(photo(folder, 1200, 800), 0.5f, 600, 400);
    }

    /**
     * Compares only the RGB channels, each within the tolerance, to absorb JPEG and rounding
     * error; the hex pair in the message shows both colours on failure.
     */
    static void assertColor(int expected, int actual, int tolerance) {
        String message = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        assertEquals(message, Color.red(expected), Color.red(actual), tolerance);
        assertEquals(message, Color.green(expected), Color.green(actual), tolerance);
        assertEquals(message, Color.blue(expected), Color.blue(actual), tolerance);
    }

    /**
     * Uses BT.601 luma weights, rounded; the red region (200, 40, 40) gives 59.8 + 23.48 + 4.56 =
     * 87.84, so 88.
     */
    static int luma(int c) {
        return Math.round(Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f);
    }

    /**
     * Sends a down at the first x and a move for each further x, 10 ms apart and all at y 100. No
     * up is sent, so a test can check the mid-swipe state before lift ends it.
     */
    static void swipe(View view, float... xs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], 100, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, xs[i], 100, 0));
        }
    }

    static void lift(View view) {
        long now = SystemClock.uptimeMillis();
        // Only the action matters here: the up ends the gesture that swipe began, whatever its x.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 100, 0));
    }

    @Test
    public void stripListsFilters() throws Exception {
        StyleActivity activity = landscape();

        LinearLayout strip = activity.findViewById(R.id.style_container);
        // The strip must hold exactly one item per configured filter, in the order the PENCIL and
        // CRAYON indexes assume.
        assertEquals(2, strip.getChildCount());
        assertEquals("Pencil", ((TextView) strip.getChildAt(PENCIL).findViewById(R.id.filterText)).getText().toString());
        assertEquals("Crayon", ((TextView) strip.getChildAt(CRAYON).findViewById(R.id.filterText)).getText().toString());
    }

    @Test
    public void oneChannelFilterShowsResultOfCropSize() throws Exception {
        StyleActivity activity = landscape();

        tapFilter(activity, PENCIL);

        Bitmap crop = activity.originBitmap;
        assertEquals(640, crop.getWidth());
        Bitmap result = shown(activity);
        assertEquals(crop.getWidth(), result.getWidth());
        assertEquals(crop.getHeight(), result.getHeight());
        // The crop's left edge is source x 600 - 320 = 280, so the photo's vertical split falls at
        // crop x 320, and x 100 and 540 lie on either side of it.
        for (int[] p : new int[][]{{100, 100}, {540, 100}, {100, 450}, {540, 450}}) {
            // The expected gray is the inverted luma of the crop pixel; a tolerance of 3 covers
            // model and JPEG rounding.
            int gray = 255 - luma(crop.getPixel(p[0], p[1]));
            assertColor(Color.rgb(gray, gray, gray), result.getPixel(p[0], p[1]), 3);
        }
        // The first child of a strip item is its thumbnail; once selected it carries a green check
        // mark, detected as green exceeding red by more than 40.
        ImageView thumbnail = (ImageView) ((ViewGroup) ((LinearLayout) activity.findViewById(R.id.style_container)).getChildAt(PENCIL)).getChildAt(0);
        int checked = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(100, 100);
        assertTrue("check mark", Color.green(checked) > Color.red(checked) + 40);
        // The colour button and share menu appear once a result is shown;
        // tappingSelectedFilterShowsCrop checks that they hide again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_share).getVisibility());
    }

    @Test
    public void colorFilterOnPortraitCropTurnsAndBack() throws Exception {
        // A 200 x 600 photo at scale 1 yields a crop taller than wide; the size checks below catch
        // a result left rotated.
        StyleActivity activity = start(photo(folder, 200, 600), 1f, 100, 300);

        tapFilter(activity, CRAYON);

        Bitmap crop = activity.originBitmap;
        assertTrue(crop.getHeight() > crop.getWidth());
        Bitmap result = shown(activity);
        assertEquals(crop.getWidth(), result.getWidth());
        assertEquals(crop.getHeight(), result.getHeight());
        for (int[] p : new int[][]{{50, 40}, {150, 40}, {50, crop.getHeight() - 40}, {150, crop.getHeight() - 40}}) {
            int c = crop.getPixel(p[0], p[1]);
            assertColor(Color.rgb(255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c)), result.getPixel(p[0], p[1]), 3);
        }
    }

    @Test
    public void unreadablePhotoShowsErrorInsteadOfFilter() throws Exception {
        File photo = photo(folder, 1200, 800);
        StyleActivity activity = start(photo, 0.5f, 600, 400);
        // The file is deleted only after the screen has loaded, so the failure comes from the
        // filter step reading the photo again, not from opening the screen.
        assertTrue(photo.delete());

        tapFilter(activity, PENCIL);

        assertEquals("Fail to load image", ShadowToast.getTextOfLatestToast());
        // After the failed load, no crop is kept.
        assertNull(activity.originBitmap);
    }

    @Test
    public void sameFilterOnSameCropComesFromCache() throws Exception {
        StyleActivity activity = landscape();
        tapFilter(activity, PENCIL);
        Bitmap first = shown(activity);

        // Switching to crayon and back shows that the second pencil result is the cached object
        // itself, not a fresh result that merely matches.
        tapFilter(activity, CRAYON);
        tapFilter(activity, PENCIL);

        assertSame(first, shown(activity));
    }

    @Test
    public void tappingSelectedFilterShowsCrop() throws Exception {
        StyleActivity activity = landscape();
        tapFilter(activity, PENCIL);

        // A second tap on the selected filter deselects it.
        tapFilter(activity, PENCIL);

        assertSame(activity.originBitmap, shown(activity));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.colorBtn).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.menu_share).getVisibility());
    }

    @Test
    public void swipeBlendsPhotoAndResultPerFilter() throws Exception {
        StyleActivity activity = landscape();
        tapFilter(activity, PENCIL);
        Bitmap result = shown(activity);
        View picture = activity.findViewById(R.id.picture_view);
        TextView mixedText = activity.findViewById(R.id.mixed_text);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        // 300 px leftwards, 30 px a move: 255 - 300 / 3 = 155.
        swipe(picture, 310, 280, 250, 220, 190, 160, 130, 100, 70, 40, 10);

        assertEquals(View.VISIBLE, mixedText.getVisibility());
        // Integer division: 155 * 100 / 255 = 60, so the label reads 60%.
        assertEquals(155 * 100 / 255 + "%", mixedText.getText().toString());
        assertEquals(155, seekBar.getProgress());
        int photo = activity.originBitmap.getPixel(100, 100), filtered = result.getPixel(100, 100);
        // The photo is weighted by 255 - 155 = 100 and the filtered result by 155, over 255.
        int blend = Color.rgb(
                (Color.red(photo) * 100 + Color.red(filtered) * 155) / 255,
                (Color.green(photo) * 100 + Color.green(filtered) * 155) / 255,
                (Color.blue(photo) * 100 + Color.blue(filtered) * 155) / 255);
        assertColor(blend, shown(activity).getPixel(100, 100), 3);
        lift(picture);
        assertEquals(View.GONE, mixedText.getVisibility());

        // Rightwards strengthens the filter: 60 px give 20 steps.
        swipe(picture, 100, 130, 160);
        lift(picture);
        assertEquals(175, seekBar.getProgress());

        // Each filter keeps its own weight: crayon, never swiped, starts at 255, and pencil's 175
        // comes back on return.
        tapFilter(activity, CRAYON);
        assertEquals(255, seekBar.getProgress());
        tapFilter(activity, PENCIL);
        assertEquals(175, seekBar.getProgress());
    }

    @Test
    public void colorButtonColoursResultAndBack() throws Exception {
        StyleActivity activity = landscape();
        tapFilter(activity, PENCIL);
        Bitmap plain = shown(activity);
        FloatingActionButton colorBtn = activity.findViewById(R.id.colorBtn);

        colorBtn.performClick();

        // The red region (200, 40, 40) gives the filter 255 - 88 = 167 gray: Y = 167 * 220 + 128 >> 8 = 144,
        // Cb = -27 and Cr = 53 from the photo, so R = 298 * 144 + 409 * 53 + 128 >> 8 = 252, G = 135, B = 113.
        assertColor(Color.rgb(252, 135, 113), shown(activity).getPixel(100, 100), 6);
        // The button's normal colour shows the toggle state: blue while colouring is on, grey
        // while it is off.
        assertEquals(Color.parseColor("#1565C0"), colorBtn.getColorNormal());

        colorBtn.performClick();

        // Turning colour off shows the same uncoloured bitmap object again, not a recomputed one.
        assertSame(plain, shown(activity));
        assertEquals(Color.parseColor("#AAAAAA"), colorBtn.getColorNormal());
    }

    @Test
    public void interstitialOnThirdActionThenEveryFourth() throws Exception {
        StyleActivity activity = landscape();
        View colorBtn = activity.findViewById(R.id.colorBtn);
        // The seven actions mix filter taps and colour toggles, and both kinds count toward the
        // interstitial schedule.
        Runnable[] actions = {
                () -> tapFilter(activity, PENCIL), colorBtn::performClick, colorBtn::performClick,
                () -> tapFilter(activity, CRAYON), colorBtn::performClick, colorBtn::performClick, colorBtn::performClick};
        // These are cumulative display counts after each action: the first display comes at action
        // 3 and the next at action 7, four actions later.
        int[] expected = {0, 0, 1, 1, 1, 1, 2};

        for (int i = 0; i < actions.length; i++) {
            actions[i].run();
            // Idling runs the stub ad's load callback, which loadAd posts to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Displays are counted from log lines under this tag, and the count accumulates over
            // the whole run.
            long displayed = ShadowLog.getLogsForTag("interstitialAd").stream()
                    .filter(log -> log.msg.equals("Interstitial ad displayed.")).count();
            assertEquals("after action " + (i + 1), expected[i], displayed);
        }
    }
}
