/*
 * Builds the Follow tab's list when its view is created, from follow_config.json in the files
 * directory: a JSON array of objects with title and topic. Each topic becomes a switch whose state
 * is read from and written to the preference named "follow_" plus the topic.
 */
package se.garsatix.nlt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Follow tab: a switch for each topic of the saved follow config, the user's choice kept for each.
 */
public class Push extends Fragment {

    private static final String TAG = "Push";

    public static final String FOLLOW_CONFIG = "follow_config.json";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push, container, false);
        LinearLayout topics = view.findViewById(R.id.topics);

        File file = new File(requireContext().getFilesDir(), FOLLOW_CONFIG);
        // With no saved config the tab shows an empty list.
        if (!file.exists()) {
            return view;
        }

        try {
            JSONArray config = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            for (int i = 0; i < config.length(); i++) {
                JSONObject topic = config.getJSONObject(i);
                // For a topic "sport" the key is "follow_sport".
                final String key = "follow_" + topic.getString("topic");

                Switch item = new Switch(getContext());
                item.setText(topic.getString("title"));
                // Topics never chosen start off.
                item.setChecked((Boolean) ADPPreferences.load(getContext(), key, false));
                item.setOnCheckedChangeListener((button, checked) -> ADPPreferences.save(button.getContext(), key, checked));
                topics.addView(item);
            }
        } catch (Exception e) {
            MainApplication.log(TAG, "Failed reading follow config: " + e.getMessage());
        }

        return view;
    }
}
