/*
 * Sets up and shows a fragment that asks for storage permission, launches a file picker and
 * uploads the chosen result. Factory methods put a SetupParams into the arguments bundle and may
 * attach a Listener, and the overridden setters only narrow the return type so calls chain.
 * Results for request code 99 come back through onActivityResult, which starts the upload or
 * cancels, and through onRequestPermissionsResult, which requests again, opens the picker or
 * cancels.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FileChooserFragment extends BaseFragment {
    public static FileChooserFragment newInstance() {

        return newInstanceForSetup(new SetupParams());
    }

    public static FileChooserFragment newInstanceForSetup(SetupParams setup) {
        FileChooserFragment fragment = new FileChooserFragment();
        Bundle bundle = new Bundle();
        // Setup travels in the arguments bundle under SETUP_TAG, so it is kept with the fragment's
        // arguments rather than in a field.
        bundle.putSerializable("SETUP_TAG", setup);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static FileChooserFragment newInstanceFor(SetupParams setup) {
        return newInstanceWithListener(setup, null);
    }

    public static FileChooserFragment newInstanceWithListener(SetupParams setup, Listener listener) {
        FileChooserFragment fragment = newInstanceForSetup(setup);
        fragment.setListener(listener);
        return fragment;
    }

    public static FileChooserFragment newInstanceForListener(Listener listener) {
        return newInstanceWithListener(new SetupParams(), listener);
    }

    @Override
    public FileChooserFragment setOptions(FragmentOptions options) {
        return (FileChooserFragment) super.setOptions(options);
    }

    @Override
    public FileChooserFragment setPickerOptions(PickerOptions options) {
        return (FileChooserFragment) super.setPickerOptions(options);
    }

    @Override
    public FileChooserFragment setListener(Listener listener) {
        return (FileChooserFragment) super.setListener(listener);
    }

    public FileChooserFragment showInActivity(FragmentActivity activity) {
        return showInManager(activity.getSupportFragmentManager());
    }

    public FileChooserFragment showInManager(FragmentManager manager) {
        // Uses the shared BaseFragment.TAG, so a manager lookup by that tag finds this fragment.
        super.show(manager, BaseFragment.TAG);
        return this;
    }

    @Override
    public void onPickerRequested() {

        launchPicker();
    }

    @Override
    public void onStoragePermissionMissing() {

        requestStoragePermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                // Loading state is switched on before the upload task starts with the returned
                // Intent.
                setLoading(true);
                createUploadTask().execute(data);
            } else {
                onPickCancelled();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 99) {
            // With an empty grantResults array the loop never runs and allGranted stays true.
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                allGranted = (allGranted && (grantResult == PackageManager.PERMISSION_GRANTED));
            }
            if (allGranted) {
                if (!shouldShowRationale()) {
                    // A single granted result leads to another storage request, while any other
                    // count goes straight to the picker; a mix such as {GRANTED, DENIED} lands in
                    // the cancel branch below instead.
                    if (grantResults.length == 1) {
                        requestStoragePermission();
                    } else {
                        launchPicker();
                    }
                }
            } else {
                onPickCancelled();
                // The message is shown only when more than one result came back.
                if (grantResults.length > 1) {
                    MessageHelper.getInstance(getActivity()).show();
                }
            }
        }
    }
}
