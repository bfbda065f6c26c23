/*
 * Shows the driver's name, rating, plate, a status label and photo taken from a ride request.
 * newInstance packs two flags into the arguments, and onCreate reads them back. onCreateView binds
 * the views and shows or hides the contact row. onResume then calls updateViews, which reads
 * either the saved ride request or the temporary one.
 */
package ca.ralravio.android.librarymain.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.R;

public class DriverInfoFragment extends Fragment {
    private static final Logger3 logger = LoggerFactory.getLogger(DriverInfoFragment.class);

    private TextView driverNameView;
    private TextView ratingView;
    private TextView carPlateView;
    private TextView carBrandView;
    private View contactLayout;
    private ImageView driverPhoto;
    /**
     * Both flags stay false when the fragment has no arguments.
     */
    private boolean showPhoneButton;
    private boolean isTmpFile;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param showPhone whether the contact-driver button is shown
     * @param isTmpFile whether the temporary ride request is displayed
     * @return A new instance of this fragment.
     */
    public static DriverInfoFragment newInstance(boolean showPhone, boolean isTmpFile) {
        DriverInfoFragment fragment = new DriverInfoFragment();
        // The flags travel in the arguments bundle rather than in fields, so they are still there
        // when Android re-creates the fragment.
        Bundle args = new Bundle();
        args.putBoolean("showPhoneButton", showPhone);
        args.putBoolean("isTmpFile", isTmpFile);
        fragment.setArguments(args);
        return fragment;
    }

    public DriverInfoFragment() {
        // Required empty public constructor
    }

    /**
     * This may be called before onCreateView has run. driverNameView stands as the marker for
     * every view field, because all of them are assigned together.
     */
    public void updateViews(){
        if(driverNameView == null){
            //view not created yet
            return;
        }

        // The saved request is always loaded first. When isTmpFile is set, it is then replaced by
        // the temporary request.
        RideRequest rr = RideRequest.loadRideRequest();
        if(isTmpFile)
            rr = RideRequest.loadTmpRequest();

        driverNameView.setText(rr.getDriverTitle());
        ratingView.setText(AppUtils2.formatScore(rr.driverScore));
        carPlateView.setText(rr.getCarLabel());
        // The car_brand view receives the request's status label.
        carBrandView.setText(rr.getStatusLabel());
        AppUtils2.loadPersonImage(getContext(), rr.driverPhoto, driverPhoto);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            showPhoneButton = args.getBoolean("showPhoneButton");
            isTmpFile = args.getBoolean("isTmpFile");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.driver_info, container, false);

        driverNameView = (TextView) view.findViewById(R.id.driver_name);
        ratingView = (TextView) view.findViewById(R.id.driver_rating);

        carPlateView = (TextView) view.findViewById(R.id.car_plate);
        carBrandView = (TextView) view.findViewById(R.id.car_brand);
        driverPhoto = (ImageView) view.findViewById(R.id.driver_photo);

        contactLayout = view.findViewById(R.id.layout_contact_driver);
        // GONE hides the contact row and removes its layout space. When shown, a click dials the
        // service phone through AppUtils2 using the hosting activity.
        if(showPhoneButton){
            contactLayout.setVisibility(View.VISIBLE);
            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils2.dialServicePhone(getActivity(), true);
                }
            });
        }
        else{
            contactLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume shows any request changes saved while the fragment was not
        // visible.
        updateViews();
    }

}
