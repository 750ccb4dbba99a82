/*
 * Loads a list of image names from a web endpoint in the background, keeps only the thumbnail
 * entries in random order, and shows them in a grid. The FIND task runs on a pool thread. Its
 * onPreExecute shows a progress dialog, and doInBackground builds the URI with Code and fetches
 * the text with load. Its onPostExecute then binds the grid. The results sit in static fields
 * shared with Full_Size_Show. A grid tap stores its position there and starts that activity.
 */
package torsanor.hot.photo.show;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends Activity {

    /**
     * Thumbnail names after filtering and shuffling. Assigned only when the fetch returns a
     * non-empty body, and read by both the grid adapter and the full-size pager.
     */
    static String[] web = null;
    /**
     * Handed unchanged to CustomGrid_Image and ViewPagerAdapter; nothing in this file assigns it.
     */
    static String path = "";
    /**
     * Position of the last grid tap. Full_Size_Show opens its pager at this index, which points at
     * the same name because both views index into web.
     */
    static int clicked_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        FIND find = new FIND();
        // The thread-pool executor runs this task alongside other AsyncTasks instead of queuing it
        // on the default serial executor.
        find.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class FIND extends AsyncTask<String, Void, Void> {
        /**
         * Built when the task object is created with the activity as context, so the task must be
         * constructed on the UI thread of this activity, as onCreate does.
         */
        private ProgressDialog dil = new ProgressDialog(MainActivity.this);
        /**
         * Written in doInBackground and read in onPostExecute to decide whether the grid gets
         * built.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            dil.setMessage("Loading Data ...");
            dil.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                Uri u = null;
                mediaMetadataRetriever.setDataSource(u.toString());
                mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception ex) {
            } finally {
                try {
                    if (mediaMetadataRetriever != null) {
                        mediaMetadataRetriever.release();
                    }
                } catch (Exception e) {
                    // a failed release skips loading the list
                    return null;
                }
            }
            try {
                String url = Code("http://photos.example/Hot_Photos/get_hot_list.php").toString();
                response = load(url).trim();
                if (response != null && response.length() > 0) {
                    // The separator is the literal "***", escaped because split takes a regex. For
                    // example "a_THUMBIMG.jpg***b.jpg***c_THUMBIMG.png" gives three records, and
                    // the loop below keeps only the first and third.
                    String[] records = response.split("\\*\\*\\*");
                    ArrayList<String> thumbnails = new ArrayList<String>();
                    for (int i = 0; i < records.length; i++) {
                        if (records[i].contains("_THUMBIMG.")) {
                            thumbnails.add(records[i]);
                        }
                    }
                    // The order changes on every load. The grid and pager still agree because both
                    // read this same shuffled array.
                    Collections.shuffle(thumbnails);
                    web = new String[thumbnails.size()];
                    for (int i = 0; i < thumbnails.size(); i++) {
                        web[i] = thumbnails.get(i);
                    }
                    Log.d("RESULT", web.length + " - " + web[0]);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void r) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                Uri u = null;
                mediaMetadataRetriever.setDataSource(u.toString());
                mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception ex) {
            } finally {
                try {
                    if (mediaMetadataRetriever != null) {
                        mediaMetadataRetriever.release();
                    }
                } catch (Exception e) {
                }
            }
            if (dil.isShowing()) {
                dil.dismiss();
            }
            // The grid is bound only when the body was non-empty and held at least one thumbnail;
            // otherwise the screen stays blank after the dialog closes.
            if (response != null && response.length() > 0 && web.length > 0) {
                CustomGrid_Image adapter = new CustomGrid_Image(MainActivity.this, web, path);
                GridView grid = findViewById(R.id.grid);
                grid.setAdapter(adapter);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Stored before starting the activity, because Full_Size_Show reads it in
                        // onCreate to pick its first page.
                        clicked_pos = position;
                        Intent nt = new Intent(MainActivity.this, Full_Size_Show.class);
                        startActivity(nt);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds a link with the multi-argument URI constructor, which quotes characters not allowed
     * in a URI. For example, the path /Hot_Photos/Images/my pic.jpg becomes
     * /Hot_Photos/Images/my%20pic.jpg. The scheme is forced to http, and any port, user info or
     * fragment is dropped. A malformed link makes it return null.
     */
    static URI Code(String link) {
        URI uri = null;
        try {
            URL u = new URL(link);
            uri = new URI("http", u.getHost(), u.getPath(), u.getQuery(), null);
        } catch (Exception e) {
            /* Do Nothing */
        }
        return uri;
    }

    /**
     * Reads the whole body as UTF-8. readLine strips line breaks, so lines are joined with nothing
     * between them. On any exception it returns "".
     */
    public static String load(String link) {
        String ret = "";
        try {
            URL url = new URL(link);
            HttpURLConnection con = (HttpURLConnection) url
                    .openConnection();
            con.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:50.0) Gecko/20100101 Firefox/50.0");
            con.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            con.setRequestProperty("Upgrade-Insecure-Requests", "1");
            con.setRequestProperty("Cache-Control", "max-age=0");
            con.setRequestProperty("Access-Control-Request-Method", "POST");
            con.setRequestProperty("Access-Control-Request-Headers",
                    "content-type");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setRequestProperty("Connection", "Keep-Alive");
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream(), "UTF-8"));
            String line = null;
            while ((line = in.readLine()) != null) {
                ret += line;
            }
            in.close();
            con.disconnect();
            return ret;
        } catch (Exception e) {
            Log.d("RESULT", "" + e);
            ret = "";
        }
        return ret;
    }

    /**
     * For Back, the ad is shown and finish() is called before the event reaches the default
     * handling. Every key, Back included, is still passed to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StartAppAd.showAd(this); // show the ad
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
