/*
 * Shows the fetched images full screen, one per page in a ViewPager, opening at the grid item the
 * user tapped. It reads the static web, path and clicked_pos that MainActivity sets, so it must
 * only start after that list has loaded. ViewPagerAdapter builds pages from the same array, so
 * page indexes match grid positions.
 */
package torsanor.hot.photo.show;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

public class Full_Size_Show extends Activity {

    int[] flag;
    String[] country;
    String[] population;
    String[] rank;

    ViewPager viewPager;
    PagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        StartAppAd.showAd(this); // show the ad

        Toast.makeText(this, "Getting Image Please wait...", Toast.LENGTH_LONG).show();

        setContentView(R.layout.activity_large__actor);
        viewPager = findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(0);

        // Pass results to ViewPagerAdapter Class
        adapter = new ViewPagerAdapter(this, MainActivity.web, MainActivity.path);

        // Binds the Adapter to the ViewPager
        viewPager.setAdapter(adapter);

        // Show images following the position
        viewPager.setCurrentItem(MainActivity.clicked_pos);
    }
}
