/*
 * Lets the user pick a notification sound from audio files found in two fixed directories, preview
 * it, and save its path to the app settings. onCreateView wires the buttons and list, loadFiles
 * gathers and sorts the files into a FileSelectionAdapter, and an item click records the selected
 * position, starts a MediaPlayer preview and refreshes the Save button. Save stays visible only
 * while a position is selected, and both Save and Cancel pop the fragment back stack. The single
 * previewPlayer field is shared between each new preview and the completion callback, so only the
 * latest player is tracked.
 */
package com.veldetro.myq.dialog;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.adapter.FileSelectionAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class NotificationSoundFragment extends Fragment {

    private FileSelectionAdapter fileAdapter;

    private ListView fileList;

    private Button saveButton;

    private Button cancelButton;

    private MediaPlayer previewPlayer;

    /**
     * Compared against the lower-cased file name after lower-casing each entry too, so "chime.OGG"
     * still matches "oGg".
     */
    private final String[] audioExtensions = {"mp3", "m4a", "wav", "oGg"};
    /**
     * Results from both directories are merged and then sorted, so the order here does not affect
     * the list shown.
     */
    private final String[] searchDirs = {"/system/media/audio/notifications", "/storage/emulated/0/Notifications"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_file_chooser, container, false);

        saveButton = (Button) rootView.findViewById(R.id.button_right);
        cancelButton = (Button) rootView.findViewById(R.id.button_left);
        fileList = (ListView) rootView.findViewById(R.id.list_filechooser);

        // Build save button.
        saveButton.setText(R.string.Save);
        cancelButton.setText(R.string.Cancel);

        // Cancel button closes the fragment.
        InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, new View.OnClickListener() {
            public void onClick(View v) {
                closeFragment();
            }
        });

        // Save button stores the selected sound in the settings and closes.
        InstrumentationCallbacks.setOnClickListenerCalled(saveButton, new View.OnClickListener() {
            public void onClick(View v) {
                saveSelection();
            }
        });

        // Get the list of files
        loadFiles();

        InstrumentationCallbacks.setOnItemClickListenerCalled(fileList, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's radio button is checked at once; the adapter refresh then
                // redraws the other rows from the new selected position.
                File file = (File) fileList.getItemAtPosition(position);
                RadioButton selectedButton = ((RadioButton) view.findViewById(R.id.radio_fileselection));
                selectedButton.setChecked(true);
                fileAdapter.setSelectedPosition(position);
                fileAdapter.notifyDataSetChanged();
                // Play back the selected sound.
                if (!playPreview(file)) {
                    fileAdapter.setSelectedPosition(-1);
                    fileAdapter.notifyDataSetChanged();
                }
                updateSaveButton();
            }
        });

        return rootView;
    }

    private void showMessage(int messageResource) {
        // Requires the host activity to be a NavigationActivity, since the toast goes through its
        // helper.
        String message = getString(messageResource);
        ((NavigationActivity) getActivity()).getHelper().showToast(getActivity(), message);
    }

    private void loadFiles() {
        ArrayList<File> fileList = new ArrayList<>();

        for (String path : searchDirs) {
            try {
                File file = new File(path);
                // Create a list of files in the current directory.
                File[] files = file.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        boolean result;
                        if (!pathname.isDirectory()) {
                            // Only grab files readable and of supported
                            // formats.
                            result = (pathname.canRead() && isAudioFile(pathname));
                        } else {
                            // Do not show directory.
                            result = false;
                        }
                        return result;
                    }
                });
                // listFiles returns null for a missing or unlistable directory; Arrays.asList then
                // throws the NullPointerException caught below, so that directory is skipped and
                // the scan continues.
                fileList.addAll(Arrays.asList(files));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Case-insensitive name order, e.g. "Alarm.mp3" sorts before "beep.wav".
        Collections.sort(fileList, new Comparator<File>() {
            public int compareByName(File file1, File file2) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }

            public int compare(File lhs, File rhs) {
                return compareByName(lhs, rhs);
            }
        });

        fileAdapter = new FileSelectionAdapter(getActivity(), fileList);

        this.fileList.setAdapter(fileAdapter);

        // Sets Save's initial visibility from the new adapter's selected position.
        updateSaveButton();
    }

    private boolean isAudioFile(File file) {
        String fileName = file.getName().toLowerCase(Locale.getDefault());
        for (String formatOption : audioExtensions) {
            if (fileName.endsWith(formatOption.toLowerCase(Locale.getDefault()))) {
                return true;
            }
        }
        return false;
    }

    private void updateSaveButton() {
        // INVISIBLE rather than GONE keeps the button's layout space, so the button bar does not
        // shift when Save appears.
        saveButton.setVisibility((fileAdapter.getSelectedPosition() < 0) ? View.INVISIBLE : View.VISIBLE);
    }

    private void releasePreview() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    /**
     * Returns false only when setting the source or preparing throws. The player is released
     * after playback completes, when starting fails, or when another preview starts. Playback
     * starts asynchronously once preparation finishes.
     */
    private boolean playPreview(File file) {
        boolean playing = true;
        // Any earlier preview is released first, so at most one tracked player exists at a time.
        releasePreview();
        MediaPlayer mPlayer = new MediaPlayer();
        previewPlayer = mPlayer;
        try {
            mPlayer.setDataSource(file.getPath().toString());
            mPlayer.prepareAsync();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clears the field only if this player is still current, so a newer preview
                    // started meanwhile stays tracked.
                    if (previewPlayer == mp) {
                        previewPlayer = null;
                    }
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            releasePreview();
            playing = false;
            showMessage(R.string.UnableToSave);
        }
        return playing;
    }

    private void saveSelection() {
        AppSettings settings = AppServices.getSettingsHelper();
        int index = fileAdapter.getSelectedPosition();
        // Save is reachable only with a selection, because updateSaveButton hides it while the
        // position is negative.
        File chosenFile = (File) fileAdapter.getItem(index);
        settings.setNotificationSound(chosenFile.getPath());
        settings.save();
        showMessage(R.string.NotificationSettingSaved);
        closeFragment();
    }

    private void closeFragment() {
        // Popping the back stack returns to the screen that opened this one, without saving on
        // Cancel.
        getFragmentManager().popBackStack();
    }

}
