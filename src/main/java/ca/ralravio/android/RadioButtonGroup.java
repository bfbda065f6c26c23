package ca.ralravio.android;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of RadioButtons.
 *
 * Simplifies enabling only one button in a group at any given time. Simply instantiate
 * RadioButtonGroup with reference to each RadioButton that should be in group.
 */
public class RadioButtonGroup {

    List<RadioButton> radioButtons = new ArrayList<>();
    /**
     * One listener instance is shared by every button, so a click on any of them resets the whole
     * group.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        /**
         * Sets as checked only the RadioButton that was clicked.
         */
        @Override
        public void onClick(View view) {
            // First uncheck every RadioButton in the group...
            for (RadioButton rb : radioButtons) {
                // Unchecking the clicked button here too is harmless, because it is set checked
                // right after the loop, so the group never ends with more than one checked button.
                rb.setChecked(false);
            }
            // ...then mark clicked RB as checked.
            ((RadioButton) view).setChecked(true);
        }
    };

    /**
     * Initializes RadioButtonGroup with references to RadioButtons to use.
     *
     * @param radioButtons The RadioButton objects to use.
     */
    public RadioButtonGroup(RadioButton... radioButtons) {
        // Passing null as the varargs array throws NullPointerException here.
        for (RadioButton rb : radioButtons) {
            this.radioButtons.add(rb);
            rb.setOnClickListener(clickListener);
        }
    }

    /**
     * Initializes RadioButtonGroup with RadioButton IDs to use.
     * IDs that are not found in the containing view are skipped.
     *
     * @param containingView View that contains the RadioButtons.
     * @param radioButtonIDs IDs of the RadioButtons to use in RadioButtonGroup.
     */
    public RadioButtonGroup(View containingView, int... radioButtonIDs) {
        for(int id : radioButtonIDs) {
            // findViewById returns a View; an ID that belongs to a non-RadioButton view makes this
            // cast throw ClassCastException.
            RadioButton rb = (RadioButton) containingView.findViewById(id);

            if(rb != null) {
                radioButtons.add(rb);
                rb.setOnClickListener(clickListener);
            }
        }
    }
}
