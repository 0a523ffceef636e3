/*
 * Gives all the filter-screen tests their fixture and checks the screen's opening state. Callers
 * write a four-colour JPEG, launch StyleActivity with the extras its caller screen sends, then tap
 * strip thumbnails and read the bitmap in the picture view. Because Robolectric never draws,
 * launching also pumps the preview's drawing and the main looper until the photo has loaded. Taps
 * only work after that, since the strip is built from the loaded photo. Waiting polls a condition
 * between looper idles and short sleeps, with a time limit.
 */
package com.lab.sketcheffect.deepsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.ads.AdView;
import com.lab.sketcheffect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Starts the screen as the earlier screen of the phone app does; the other tests start it through here. */
@RunWith(RobolectricTestRunner.class)
public class StyleActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes a width x height JPEG of four regions: red, green, blue and yellow, left to right, top to bottom. */
    static File photo(TemporaryFolder folder, int width, int height) throws Exception {
        // FilterTest's worked colour numbers rest on the red region (200, 40, 40).
        int[] colors = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200), Color.rgb(230, 220, 60)};
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // i % 2 picks the left or right half and i / 2 the top or bottom, so indexes 0 to 3
            // run in reading order; for example, i = 2 fills x 0 to w/2 and y h/2 to h.
            canvas.drawRect(i % 2 * width / 2f, i / 2 * height / 2f, (i % 2 + 1) * width / 2f, (i / 2 + 1) * height / 2f, paint);
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The photo is saved as a JPEG at quality 95, so pixel checks elsewhere allow a small
            // tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Starts the screen on a photo. Robolectric never draws, and the preview loads its photo (and so builds the
     * filter list) only when drawn: the host's drawing is done here until the photo has loaded.
     */
    static StyleActivity start(File photo, float scale, float centerX, float centerY) {
        // The extras carry the photo path, the crop centre in source pixels, the zoom scale and
        // the save flag, which is left false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StyleActivity.class)
                .putExtra("path", photo.getPath())
                .putExtra("center_x", centerX)
                .putExtra("center_y", centerY)
                .putExtra("scale", scale)
                .putExtra("save", false);
        // setup takes the activity through create, start, resume and visible.
        StyleActivity activity = Robolectric.buildActivity(StyleActivity.class, intent).setup().get();
        SubsamplingScaleImageView preview = activity.findViewById(R.id.pre_view);
        // A scratch canvas the preview's size; what is drawn onto it is never examined.
        Canvas canvas = new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888));
        // Each draw pass lets the preview start or advance its load, and waitFor's idling between
        // passes delivers the result.
        waitFor(() -> {
            preview.draw(canvas);
            return preview.isImageLoaded();
        });
        return activity;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of a 10 ms sleep, about 10 s plus idling, before the final assert
        // fails with timed out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping gives background threads time to work, since idling the main looper
                // does not wait for them.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more, so one met during the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the thumbnail of the filter at index and waits until its result is shown. */
    static void tapFilter(StyleActivity activity, int index) {
        LinearLayout strip = activity.findViewById(R.id.style_container);
        ((ViewGroup) strip.getChildAt(index)).getChildAt(0).performClick();
        // The progress circle going away marks the end of the filter work; the further idle runs
        // callbacks posted as it finished.
        waitFor(() -> activity.findViewById(R.id.progress_circle).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shown(StyleActivity activity) {
        // Expects the picture view to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.picture_view)).getDrawable()).getBitmap();
    }

    @Test
    public void opensOnPhoto() throws Exception {
        StyleActivity activity = start(photo(folder, 1200, 800), 0.5f, 500, 400);

        assertEquals("Select Filter", activity.getTitle().toString());
        SubsamplingScaleImageView preview = activity.findViewById(R.id.pre_view);
        assertEquals(1200, preview.getSWidth());
        assertEquals(800, preview.getSHeight());
        // The scale and centre x come straight from the extras; y is not checked.
        assertEquals(0.5f, preview.getScale(), 0.001f);
        assertEquals(500f, preview.getCenter().x, 0.5f);
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // Pausing and resuming must not add a second banner.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(1, banner.getChildCount());
        // With neither app installed, both buttons stay hidden; ShareTest installs the packages to
        // make them show.
        assertEquals(View.GONE, activity.findViewById(R.id.share_insta).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.share_facebook).getVisibility());
    }

    @Test
    public void upArrowLeaves() throws Exception {
        StyleActivity activity = start(photo(folder, 1200, 800), 0.5f, 600, 400);

        // android.R.id.home is the id of the up arrow's menu item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
    }
}
