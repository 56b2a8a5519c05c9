/*
 * Shows a car's note text from its "noteValue" argument. The no-description placeholder is
 * replaced only when the note is non-empty.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_car_note)
public class CarNoteFragment extends BaseFragment {

    // In the arguments, so a fragment the system recreates still has it.
    @FragmentArg("noteValue")
    String noteValue;

    @ViewById
    TextView existDescription;

    @ViewById
    TextView note;

    /**
     * Stores the note as an argument. It may be null, and main treats null and "" the same way.
     */
    public static CarNoteFragment getInstance (String noteValue) {
        CarNoteFragment carNoteFragment = new CarNoteFragment_();
        Bundle args = new Bundle();
        args.putString("noteValue", noteValue);
        carNoteFragment.setArguments(args);
        return carNoteFragment;
    }

    @AfterViews
    public void main() {
        mTitle = getString(R.string.title_car_note);
        // A null or empty note leaves existDescription visible and the note view blank.
        if (noteValue != null && !noteValue.isEmpty()) {
            existDescription.setVisibility(View.GONE);
            note.setText(noteValue);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the application's reference watcher.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }
}
