/*
 * Shows a two-page screen in which a ViewPager and a TabLayout are kept in step. The pager's
 * adapter supplies QrCodeFragment at position 0 and SendCoinsFragment at any other position.
 * Swiping the pager moves the tab indicator through TabLayoutOnPageChangeListener, and tapping a
 * tab moves the pager through TabSelectedListener. The toolbar shows a custom title view and an up
 * arrow that goes back, and a help view calls WebViewActivity.openHelp.
 */
package ca.ralravio.android.librarymain.referral;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.librarymain.coins.SendCoinsFragment;
import ca.ralravio.android.librarymain.webview.WebViewActivity;

import com.google.android.material.tabs.TabLayout;
import ca.ralravio.android.R;

public class ReferralActivity extends AppCompatActivity {
    private ReferralPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Make sure title is set to our customized one
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.rewards_by_referral));

        // Create the adapter that will return a fragment for each of the two tabs.
        pagerAdapter = new ReferralPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Swipes update the selected tab; the next line covers the other direction, tab taps
        // moving the pager, so both links are needed for the two to stay in sync.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabSelectedListener(viewPager));

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.openHelp(ReferralActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes back but does not return true here, so the item is still handed on to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Moves the pager to the tapped tab's index, so tab positions must line up with adapter
     * positions.
     */
    class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        private final ViewPager pager;

        public TabSelectedListener(ViewPager pager) {
            this.pager = pager;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            pager.setCurrentItem(position);
            // Only selecting the first tab, the QR page, calls hideKeyboard; moving to the second
            // page leaves the keyboard as it is.
            if (position == 0) {
                AppUtils2.hideKeyboard(ReferralActivity.this);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    public class ReferralPagerAdapter extends FragmentPagerAdapter {

        public ReferralPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the QR page, and every other position gives the send-coins page;
            // with a count of two, that is only position 1.
            if (position == 0) {
                return QrCodeFragment.newInstance(ReferralActivity.this);
            } else {
                return SendCoinsFragment.newInstance(ReferralActivity.this);
            }
        }

        @Override
        public int getCount() {
            // Fixes the pager at positions 0 and 1.
            return 2;
        }
    }
}
