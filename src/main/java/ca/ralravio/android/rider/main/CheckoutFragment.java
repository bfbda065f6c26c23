/*
 * Shows a rating screen for the current ride request. The rider picks one of two choices, may type
 * a note, and submits a rating to the server. bindViews runs from onCreateView and wires the two
 * choice buttons and the submit button. onResume reloads the RideRequest and fills in the driver
 * and car views. The choice lives in selectedType and is copied into the session, with the trimmed
 * note, only when submit runs. The host activity must be a RiderMainActivity, because both the
 * title and the completion step are reached through that cast.
 */
package ca.ralravio.android.rider.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ca.ralravio.android.Logger3;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ark.R;

public class CheckoutFragment extends Fragment {
  private static final Logger3 logger = LoggerFactory.getLogger(CheckoutFragment.class);

  /**
   * Reloaded on every onResume; submit and updateViews both read it, so neither may run before the
   * first resume.
   */
  RideRequest session;
  private ImageView iconView;
  private TextView primaryLabel;
  private TextView subtitleView;
  private TextView detailView;
  private TextView footerView;
  /**
   * Despite its name, its text is sent as the rating note; it is visible only while choice 2 is
   * selected.
   */
  private TextView errorView;
  /**
   * Starts at 1, which matches the note view being hidden at bind time; each choice button sets it
   * to 1 or 2.
   */
  private Integer selectedType = 1;

  /**
   * Writes the choice and note onto the session object and posts it; the screen is left through
   * onSubmitComplete unless the server rejects a request that carries a note.
   */
  private void submit() {
    session.rating = selectedType;
    // The text is read even when the view is hidden, so a note typed under choice 2 is still sent
    // after switching back to choice 1.
    session.ratingNote = errorView.getText().toString().trim();

    ApiClient.enqueueCall(getActivity(), ApiClient.service.rateRide(session),
        new ApiCallback<Void>() {
          @Override
          public void onFailure(Call<Void> call, Throwable throwable) {
            // proceed even if the request failed
            ((RiderMainActivity) getActivity()).onSubmitComplete();
          }

          @Override
          public void onResponse(Call<Void> call, ApiResponse<Void> response) {
            // Only a failed response with a non-empty note keeps the rider here, with a toast; a
            // failed response with an empty note, or any successful one, moves on.
            if (!response.isSuccessful() && !session.ratingNote.isEmpty()) {

              ToastUtil.showTextToast(getActivity(), "提交失败", 0);
            } else {
              ((RiderMainActivity) getActivity()).onSubmitComplete();
            }
          }
        });
  }

  private void bindViews(View layout) {
    {
      // The two choices act as a toggle: each click gives the pressed view the dt background and
      // hz tint, and resets the other to au and cw.
      final View negative = layout.findViewById(R.id.d8);
      final View positive = layout.findViewById(R.id.da);
      final ImageView negativeIcon = layout.findViewById(R.id.k5);
      final ImageView positiveIcon = layout.findViewById(R.id.k4);
      final TextView negativeText = layout.findViewById(R.id.wq);
      final TextView positiveText = layout.findViewById(R.id.wx);

      negative.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          selectedType = 1;
          negative.setBackgroundResource(R.drawable.dt);
          negativeIcon.setColorFilter(
              ContextCompat.getColor(
                  getActivity(), R.color.hz));
          negativeText.setTextColor(
              getResources().getColor(R.color.hz));
          positive.setBackgroundResource(R.drawable.au);
          positiveIcon.setColorFilter(
              ContextCompat.getColor(
                  getActivity(), R.color.cw));
          positiveText.setTextColor(
              getResources().getColor(R.color.cw));
          errorView.setVisibility(View.GONE);
        }
      });
      positive.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          selectedType = 2;
          negative.setBackgroundResource(R.drawable.au);
          negativeIcon.setColorFilter(
              ContextCompat.getColor(
                  getActivity(), R.color.cw));
          negativeText.setTextColor(
              getResources().getColor(R.color.cw));
          positive.setBackgroundResource(R.drawable.dt);
          positiveIcon.setColorFilter(
              ContextCompat.getColor(
                  getActivity(), R.color.hz));
          positiveText.setTextColor(
              getResources().getColor(R.color.hz));
          errorView.setVisibility(View.VISIBLE);
        }
      });
    }

    layout.findViewById(R.id.va).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        submit();
      }
    });

    // Assigned after the click listeners are attached; this works because those listeners read the
    // field only when clicked.
    errorView = layout.findViewById(R.id.q1);
    errorView.setVisibility(View.GONE);

    iconView = layout.findViewById(R.id.h4);
    primaryLabel = layout.findViewById(R.id.h3);
    subtitleView = layout.findViewById(R.id.h5);
    detailView = layout.findViewById(R.id.e6);
    footerView = layout.findViewById(R.id.dv);

  }

  /**
   * Needs session to be loaded; the photo is loaded into iconView and the score is formatted
   * through AppUtils2.
   */
  public void updateViews() {
    AppUtils2.loadPersonImage(getContext(), session.driverPhoto, iconView);

    primaryLabel.setText(session.getDriverTitle());
    subtitleView.setText(AppUtils2.formatScore(session.driverScore));

    detailView.setText(session.getCarLabel());
    footerView.setText(session.getStatusLabel());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((RiderMainActivity) getActivity()).titleText
        .setText(R.string.ld);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.e5, container, false);
    bindViews(layout);
    return layout;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloading here, before updateViews, keeps the shown driver and car in step with whatever
    // loadRideRequest returns each time the fragment comes back to the front.
    session = RideRequest.loadRideRequest();
    updateViews();
  }
}
