/*
 * Checks the share menu of the filter screen. Each test opens the screen on a photo named
 * photo.jpg with the pencil result shown, then saves the result or presses one of three share
 * buttons. It then inspects what Robolectric recorded: the saved JPEG, the toast, the
 * media-scanner broadcast or the chooser intent. The Instagram and Facebook buttons need their
 * package to appear installed, which install fakes through the shadow package manager.
 */
package com.lab.sketcheffect.deepsketch;

import static com.lab.sketcheffect.deepsketch.StyleActivityTest.photo;
import static com.lab.sketcheffect.deepsketch.StyleActivityTest.start;
import static com.lab.sketcheffect.deepsketch.StyleActivityTest.tapFilter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;
import com.lab.sketcheffect.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Saving and the three shares. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Installs a package with a launcher activity, as the share buttons look for. */
    static void install(String packageName) {
        // The class name in the component is made up; only the package and its MAIN/LAUNCHER
        // filter matter.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** A screen showing the pencil filter's result on a photo named photo.jpg. */
    StyleActivity filtered() throws Exception {
        File photo = new File(folder.newFolder(), "photo.jpg");
        // Renaming gives the file a known base name, which the saved file's name must start with.
        photo(folder, 1200, 800).renameTo(photo);
        StyleActivity activity = start(photo, 0.5f, 600, 400);
        tapFilter(activity, FilterTest.PENCIL);
        return activity;
    }

    /** Presses the button and checks the chooser it opens for the saved image. */
    void assertShares(int buttonId, String title, String packageName) throws Exception {
        StyleActivity activity = filtered();
        ((FloatingActionMenu) activity.findViewById(R.id.menu_share)).open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(buttonId).getVisibility());

        activity.findViewById(buttonId).performClick();

        // The click must have started a chooser wrapping an ACTION_SEND of the saved image.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // For the plain share the expected package is null, meaning no target app is forced.
        assertEquals(packageName, send.getPackage());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shared file lies in the app's picture folder and decodes at the crop's width, so the
        // full-size result is shared.
        assertEquals(Util.getPictureHome(), image.getParent());
        assertEquals(activity.originBitmap.getWidth(), BitmapFactory.decodeFile(image.getPath()).getWidth());
    }

    @Test
    public void saveWritesJpegAndTellsMediaScanner() throws Exception {
        StyleActivity activity = filtered();

        activity.findViewById(R.id.share_save).performClick();

        // The file name must start with the photo's base name, the filter name, v1 and t; the rest
        // of the name is not checked.
        File[] saved = new File(Util.getPictureHome()).listFiles((dir, name) -> name.startsWith("photo-pencil-v1-t"));
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(activity.originBitmap.getWidth(), image.getWidth());
        assertEquals(activity.originBitmap.getHeight(), image.getHeight());
        assertEquals("Sketch Image saved.", ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan request must be the latest broadcast and name exactly the saved file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void shareViaOpensChooser() throws Exception {
        assertShares(R.id.share_via, "Share", null);
    }

    @Test
    public void shareToInstagram() throws Exception {
        install("com.instagram.android");
        assertShares(R.id.share_insta, "Share to", "com.instagram.android");
    }

    @Test
    public void shareToFacebook() throws Exception {
        install("com.facebook.katana");
        assertShares(R.id.share_facebook, "Share image File", "com.facebook.katana");
    }
}
