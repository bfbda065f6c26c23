/*
 * Builds the final introduction slide, an image slide whose layout also has an enter button. The
 * button sends the user from the introduction activity to its target class, if one is set.
 */
package ca.ralravio.android.librarymain.introduction;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ca.ralravio.android.ImageSlideView;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.R;

public class IntroductionSlide extends ImageSlideView {

    public IntroductionActivity activity;

    public IntroductionSlide(IntroductionActivity introductionActivity) {
        // The superclass gets the application context, and the activity is kept separately for
        // navigation.
        super(introductionActivity.getApplicationContext());
        activity = introductionActivity;
    }

    @Override
    public View getView(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.introduction_slide_view, null);
        ImageView imageView = view.findViewById(R.id.daimajia_slider_image);
        setupViews(view, imageView);

        View enterBtn = view.findViewById(R.id.enter);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // targetClass is read at click time, so the button uses whatever value the
                // activity holds at that moment.
                if (activity.targetClass != null) {
                    Navigator.navigate(activity, activity.targetClass);
                }
            }
        });
        return view;
    }

}
