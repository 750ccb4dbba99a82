/*
 * Supplies the full-size pages. Each page loads one image with Picasso, and a menu button
 * downloads the same image into the public Pictures folder, then offers a choice dialog. Each
 * full-size name comes from removing "_THUMBIMG" from the thumbnail name and appending the rest to
 * the images base URL, which Code then encodes. LOAD_IMAGE runs on a pool thread and hands the
 * saved File to the dialog built in its onPostExecute. The page count and names come from the
 * array passed in, which the caller shares with its grid.
 */
package torsanor.hot.photo.show;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class ViewPagerAdapter extends PagerAdapter {
    // Declare Variables
    Context context;
    LayoutInflater inflater;
    /**
     * Thumbnail names indexed by page position; getCount and every page URL read from it.
     */
    String[] web;
    String path;

    public ViewPagerAdapter(Context context, String[] web, String path) {
        this.context = context;
        this.web = web;
        this.path = path;
    }

    @Override
    public int getCount() {
        return web.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root itself as the page key, so identity comparison
        // finds the page. The cast assumes viewpager_item's root is a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imgflag;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so it can be added to the container explicitly below.
        View itemView = inflater.inflate(R.layout.viewpager_item, container,
                false);

        // Locate the ImageView in viewpager_item.xml
        imgflag = itemView.findViewById(R.id.flag);
        ImageView menu = itemView.findViewById(R.id.menu);

        // Each page gets its own listener, which captures that page's final position and so always
        // downloads that page's image.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RESULT", Code("http://photos.example/Hot_Photos/Images/" +
                        web[position].replace("_THUMBIMG", "")).toString());
                Log.d("RESULT", "http://photos.example/Hot_Photos/Images/" +
                        web[position].replace("_THUMBIMG", ""));
                LOAD_IMAGE lo = new LOAD_IMAGE();
                lo.url = Code("http://photos.example/Hot_Photos/Images/" +
                        web[position].replace("_THUMBIMG", "")).toString();
                // For position 3 this gives "sunset.jpg_3", and doInBackground adds ".jpg" to make
                // "sunset.jpg_3.jpg". The position suffix keeps saves from different pages
                // distinct even when names repeat.
                lo.file_name = web[position].replace("_THUMBIMG", "") + "_" + position;
                lo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Log.d("HHH", "http://photos.example/Hot_Photos/Images/" + web[position].replace("_THUMBIMG", ""));
        // Picasso fetches and decodes off the main thread and sets the bitmap on imgflag when it
        // arrives, so the page can show before its image does.
        Picasso
                .with(context)
                .load(Code("http://photos.example/Hot_Photos/Images/" +
                        web[position].replace("_THUMBIMG", "")).toString()).into(imgflag);

        // Addviewpager_item.xml to ViewPager
        container.addView(itemView);

        // This view is the key that isViewFromObject compares and destroyItem removes.
        return itemView;
    }

    /**
     * The object here is the view instantiateItem returned, so removing it detaches that page.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove viewpager_item.xml from ViewPager
        container.removeView((RelativeLayout) object);
    }

    /**
     * Same encoding as MainActivity.Code: the path and query are quoted for URI use, the scheme is
     * forced to http, and the result is null on a malformed link.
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
     * url and file_name must be set before execute. file is set in doInBackground, or left null
     * when the download fails, and used by the dialog choices.
     */
    private class LOAD_IMAGE extends AsyncTask<String, Void, Void> {
        public String url;
        public String file_name;
        File file;

        /**
         * Uses the adapter's context, which Full_Size_Show passes as itself. A dialog needs an
         * activity context to be shown.
         */
        private ProgressDialog diag = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            diag.setTitle("LOADING...");
            diag.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                String d = (Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES)) + "/";
                File f = new File(d);
                // The return value is ignored. If the folder can't be created, the failure
                // surfaces when the output stream opens, and the catch then clears file.
                f.mkdirs();
                String fname = file_name+".jpg";
                File target = new File(f.getAbsolutePath(), fname);
                // Resolves the final path and rejects any name that lands outside the Pictures
                // folder, such as one containing "../", before anything is written.
                if (!target.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fname);
                }
                file = target;

                URL aUrl = new URL(url);
                Log.d("RESULT",url);
                HttpURLConnection conn = (HttpURLConnection) aUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream yields null when the bytes aren't a decodable image, and the check
                // below turns that into a failure.
                Bitmap myBitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                if (myBitmap == null) {
                    throw new IOException("Not an image: " + url);
                }
                FileOutputStream fos = new FileOutputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 85 instead of copying the downloaded bytes, so the
                // saved file matches its .jpg name and the image/jpeg type used in the intents.
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                byte[] bitmapdata = bos.toByteArray();
                fos.write(bitmapdata);
                fos.close();
            } catch (Exception e) {
                Log.d("FFFF",""+e);
                // No choices are offered for a file that this download did not write.
                file = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void r) {
            // The result is shown only while the progress dialog is still up. If the user
            // cancelled it, neither the toast nor the choices appear.
            if (diag.isShowing()) {
                diag.dismiss();
                if (file == null) {
                    Toast.makeText(context, "Image Not Saved", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The item indexes 0, 1 and 2 here match the branches in onClick below.
                final CharSequence[] items = {"Download Image", "Share Image", "Set Wallpaper"};
                // Creating and Building the Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Selection");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The file was already written in doInBackground, so this choice only
                        // confirms the save.
                        if (item == 0) {
                          Toast.makeText(context,"Image Saved into SDCard", Toast.LENGTH_SHORT).show();
                        } else if (item == 1) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            shareIntent.setDataAndType(Uri.fromFile(file), "image/jpeg");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            context.startActivity(Intent.createChooser(shareIntent, "Share to"));
                        } else if (item == 2) {
                            // ACTION_ATTACH_DATA opens a chooser of apps that can use the image,
                            // for example as a wallpaper.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
                            intent.putExtra("mimeType", "image/jpeg");
                            context.startActivity(Intent.createChooser(intent, "Set as:"));
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }
}
