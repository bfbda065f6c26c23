/*
 * Shows one dismissible ad image on a page and redraws it when AdsActivity broadcasts
 * UPDATE_VIEW_ACTION. initViews, called from onCreateView, binds the views and registers the
 * receiver, and onDestroyView unregisters it. The dismiss button hides the container, sets the
 * static AdManager.dismissed flag and unregisters early. From then on refreshAd returns with the
 * container hidden.
 */
package ca.ralravio.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import ca.ralravio.android.AdItem;
import ca.ralravio.android.AdManager;
import ca.ralravio.android.AppUtils2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.ark.R;

/**
 * Shows a dismissible ad on the first page.
 */
public class AdsFirstPageFragment extends Fragment {
    /**
     * AdsActivity sends this action after it caches newly loaded ad data.
     */
    public static String UPDATE_VIEW_ACTION = "AdsFirstPageFragment_Update_View"; // broadcast when ad data is updated

    private View adContainer;
    private ImageView adImageView;

    // 广播接收器
    private void registerReceiver() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, new IntentFilter(AdsFirstPageFragment.UPDATE_VIEW_ACTION));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }

    /**
     * One receiver instance is kept in a field so that the unregister calls remove the same object
     * that was registered.
     */
    final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAd();
        }
    };

    public static AdsFirstPageFragment newInstance() {
        return new AdsFirstPageFragment();
    }

    private void initViews(View view) {
        adContainer = view.findViewById(R.id.bs);
        adImageView = view.findViewById(R.id.br);
        View btnDismiss = view.findViewById(R.id.bp);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adContainer.setVisibility(View.GONE);
                AdManager.dismissed = true;
                unregisterReceiver();
            }
        });
        // register
        registerReceiver();
    }

    /**
     * Hides the container first, so every early return leaves it hidden. It shows again only when
     * the ad is not dismissed, the picked ad is valid and its imageUrl is non-empty. The image is
     * loaded from imageUrl, not from the downloaded fileName.
     */
    public void refreshAd() {
        adContainer.setVisibility(View.GONE);
        if (AdManager.dismissed) {
            return;
        }
        // get items
        final AdItem ad = AdManager.getInstance().pickAd();
        if (!ad.isValid()) {
            return;
        }
        if (ad.imageUrl.isEmpty()) {
            return;
        }

        // set data
        adContainer.setVisibility(View.VISIBLE);
        AppUtils2.loadIconImage(this.getContext(), ad.imageUrl, adImageView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.a3, container, false);
        // Runs before the view is returned, so the receiver is active from view creation until
        // onDestroyView or dismissal.
        initViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so no broadcast can reach refreshAd after the
        // views are gone.
        unregisterReceiver();
        super.onDestroyView();
    }
}
