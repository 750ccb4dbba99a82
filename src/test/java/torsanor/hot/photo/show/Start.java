package torsanor.hot.photo.show;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: Robolectric does the host's part that Android does on a device. It starts the
 * launcher activity, runs it until the list and the thumbnails have arrived from the photo server
 * that http.proxyHost and http.proxyPort point at, saves the window to target/start.png and prints
 * the grid's cell count. Run by the README's start command; a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        GridView grid = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.grid);
        Dialog loading = ShadowDialog.getLatestDialog();
        AppTest.until(() -> {
            if (loading.isShowing() || (grid.getAdapter() != null && grid.getChildCount() == 0)) {
                return false;
            }
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (AppTest.shownWidth((ImageView) grid.getChildAt(i)) == 0) {
                    return false;
                }
            }
            return true;
        });
        // Picasso fades each thumbnail in; let that finish before the picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = grid.getRootView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The grid shows " + grid.getCount() + " cells.");
    }
}
