/*
 * Fragment that only inflates its layout, passing false so the fragment manager attaches the view
 * to the container rather than inflate.
 */
package ca.ralravio.android.common.place_picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ca.ralravio.android.ark.R;

public class PlacePickerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d_, container, false);
    }
}
