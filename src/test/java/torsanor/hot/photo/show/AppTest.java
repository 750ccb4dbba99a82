/*
 * Drives MainActivity and Full_Size_Show under Robolectric against a local PhotoServer, which
 * serve() starts on a fresh temp folder and sets as the JVM's HTTP proxy so that the app's
 * requests land there. Each test first calls serve, directly or through startGrid, then steps the
 * main looper with until() while downloads run. Results are checked by bitmap width: every served
 * image is 8 pixels high, and its width tells which file loaded. tearDown stops the server, clears
 * the proxy properties and nulls Picasso's singleton so the next test gets a fresh instance.
 */
package torsanor.hot.photo.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import example.photos.PhotoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run against the photo server stand-in through the JVM's HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * Set by serve and stopped in tearDown, so every test must call serve or tearDown throws on
     * null.
     */
    HttpServer server;

    /** Serves a new folder holding an image per name, each name's image as wide as its width. */
    void serve(String[] names, int[] widths) throws Exception {
        // A new folder per call, so a second serve in one test lists none of the earlier files;
        // the second serve in gridShowsTheListedThumbnails lists only d.png.
        File dir = Files.createTempDirectory("photos").toFile();
        for (int i = 0; i < names.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i]))) {
                // Each image is widths[i] wide and 8 high, so names and widths must have the same
                // length.
                Bitmap.createBitmap(widths[i], 8, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // A second serve in one test replaces the running server rather than leaving it bound.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        server = PhotoServer.start(dir, 0);
        // With the proxy set, an http request to any host goes to this server with an absolute
        // URI, and PhotoServer reads only its path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Picasso keeps one shared instance in this static field; without clearing it, the next
        // test would reuse one bound to the old activity and executor.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Runs the main looper, whose clock Picasso's deliveries wait on, until done holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 100 ms looper time plus 20 ms real sleep, giving background
        // download threads about 10 s of wall time before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static int shownWidth(ImageView view) {
        // Returns 0 when no bitmap is shown yet, such as an empty or placeholder cell, so a wait
        // for a real width keeps looping.
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    GridView startGrid() throws Exception {
        // Thumbnails are 11 and 12 wide and full images 21 and 22, so a width identifies the file;
        // the name "a b" also puts a space through the URL path.
        serve(new String[] {"a b_THUMBIMG.png", "c_THUMBIMG.png", "a b.png", "c.png"},
                new int[] {11, 12, 21, 22});
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading Data ...", shadowOf((ProgressDialog) loading).getMessage());
        GridView grid = activity.findViewById(R.id.grid);
        // Of the four listed files, only the two _THUMBIMG names become cells, so two children
        // means the grid has laid out every thumbnail.
        until(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        assertFalse(loading.isShowing());
        return grid;
    }

    @Test
    public void gridShowsTheListedThumbnails() throws Exception {
        GridView grid = startGrid();
        String[] names = {(String) grid.getItemAtPosition(0), (String) grid.getItemAtPosition(1)};
        // The order of the listed names is not fixed here, so they are sorted before comparing.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a b_THUMBIMG.png", "c_THUMBIMG.png"}, names);
        for (int i = 0; i < 2; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            // Expects 11 for "a b_THUMBIMG.png" and 12 for "c_THUMBIMG.png", whatever position
            // each landed in.
            int width = grid.getItemAtPosition(i).equals(names[0]) ? 11 : 12;
            until(() -> shownWidth(cell) == width);
        }

        // With no _THUMBIMG name served, the grid is left with no adapter at all once loading
        // ends, rather than with an empty one.
        serve(new String[] {"d.png"}, new int[] {5});
        MainActivity empty = Robolectric.setupActivity(MainActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        until(() -> !loading.isShowing());
        assertNull(((GridView) empty.findViewById(R.id.grid)).getAdapter());
    }

    @Test
    public void backKeyFinishes() throws Exception {
        serve(new String[0], new int[0]);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** Taps the grid's second cell and starts the screen that the tap asks for. */
    static Full_Size_Show tapSecondCell(GridView grid) {
        // Passing a null view with position 1 and id 1 fires the grid's item click listener as a
        // tap on the second cell would.
        grid.performItemClick(null, 1, 1);
        Intent next = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
        assertEquals(Full_Size_Show.class.getName(), next.getComponent().getClassName());
        // Robolectric only records the started intent, so the next screen is built from it here.
        return Robolectric.buildActivity(Full_Size_Show.class, next).setup().get();
    }

    /** The page that the pager has scrolled to. */
    static View currentPage(Full_Size_Show show) {
        for (int i = 0; i < show.viewPager.getChildCount(); i++) {
            // The pager lays pages side by side, so the shown page is the child whose left edge
            // equals the scroll offset; child order need not follow item order.
            if (show.viewPager.getChildAt(i).getLeft() == show.viewPager.getScrollX()) {
                return show.viewPager.getChildAt(i);
            }
        }
        throw new AssertionError("no page at the pager's position");
    }

    @Test
    public void tapShowsTheFullImageInThePager() throws Exception {
        GridView grid = startGrid();
        Full_Size_Show show = tapSecondCell(grid);
        assertEquals("Getting Image Please wait...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, show.viewPager.getCurrentItem());
        assertEquals(2, show.adapter.getCount());
        ImageView flag = currentPage(show).findViewById(R.id.flag);
        // Grid position 1 maps to page 1 of the two, and that page shows the tapped thumbnail's
        // full image, 21 or 22 wide.
        int width = grid.getItemAtPosition(1).equals("a b_THUMBIMG.png") ? 21 : 22;
        until(() -> shownWidth(flag) == width);
    }

    @Test
    public void menuSavesThePhotoAndOffersItsActions() throws Exception {
        GridView grid = startGrid();
        Full_Size_Show show = tapSecondCell(grid);
        currentPage(show).findViewById(R.id.menu).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("LOADING...", shadowOf((AlertDialog) loading).getTitle());
        // The newest dialog changes only when Selection appears after the download has been saved.
        until(() -> ShadowDialog.getLatestDialog() != loading);

        // The saved name drops _THUMBIMG and adds _1.jpg; for example, c_THUMBIMG.png becomes
        // c.png_1.jpg.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ((String) grid.getItemAtPosition(1)).replace("_THUMBIMG", "") + "_1.jpg");
        byte[] saved = Files.readAllBytes(file.toPath());
        // A JPEG starts with FF D8, which shows the served PNG was re-encoded rather than copied.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(saved, 2));
        ShadowAlertDialog selection = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Selection", selection.getTitle());
        assertArrayEquals(new CharSequence[] {"Download Image", "Share Image", "Set Wallpaper"},
                selection.getItems());

        // Share and Set Wallpaper both point at the same saved file, through EXTRA_STREAM and
        // through the intent data.
        selection.clickOnItem(1);
        Intent chooser = shadowOf(show).getNextStartedActivity();
        assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        selection.clickOnItem(2);
        chooser = shadowOf(show).getNextStartedActivity();
        assertEquals("Set as:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.fromFile(file), attach.getData());

        selection.clickOnItem(0);
        assertEquals("Image Saved into SDCard", ShadowToast.getTextOfLatestToast());

        // A failed download offers nothing and keeps the file saved before.
        server.stop(0);
        // With the server stopped, the proxy port refuses connections, so this download fails.
        currentPage(show).findViewById(R.id.menu).performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        until(() -> !failing.isShowing());
        // The failing dialog stays the newest, which means no Selection dialog followed it.
        assertEquals(failing, ShadowDialog.getLatestDialog());
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast());
        // The file saved earlier keeps its bytes, so a failed download leaves it unchanged.
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
    }
}
