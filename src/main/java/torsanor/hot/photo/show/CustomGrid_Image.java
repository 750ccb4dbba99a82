/*
 * Turns an array of image names into grid cells, one per entry. Count, item and id come straight
 * from the array and its index. Each cell is an ImageView that Picasso fills from a URL built from
 * that entry's name.
 */
package torsanor.hot.photo.show;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * One grid cell per thumbnail name, showing ".../Images/<name>" as listed, with "_THUMBIMG".
 */
public class CustomGrid_Image extends BaseAdapter {
    // Declare Variables
    Context context;
    LayoutInflater inflater;
    String[] web;
    String path;

    public CustomGrid_Image(Context context, String[] web, String path) {
        this.context = context;
        this.web = web;
        this.path = path;
    }

    @Override
    public int getCount() {
        return web.length;
    }

    @Override
    public Object getItem(int position) {
        return web[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id keeps naming the same image only while the
        // array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is and a new one is inflated only when none is given, so
        // grid_single must have an ImageView as its root or the cast fails.
        ImageView grid = (ImageView) convertView;
        if (grid == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            grid = (ImageView) inflater.inflate(R.layout.grid_single, parent, false);
        }
        // Loading into a recycled cell replaces whatever it showed before; the name is appended to
        // the URL prefix without escaping before MainActivity.Code receives it.
        Picasso
                .with(context)
                .load(MainActivity.Code("http://photos.example/Hot_Photos/Images/" +
                        web[position]).toString()).into(grid);
        return grid;
    }
}
