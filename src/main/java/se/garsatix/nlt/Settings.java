/*
 * Inflates the Settings tab, shows BuildConfig's version name through a format string, and ties
 * the location switch to the stored preference in inverted form.
 */
package se.garsatix.nlt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The Settings tab: the app's version, and a switch for location that is kept as location_denied.
 */
public class Settings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.settings_version, BuildConfig.VERSION_NAME));

        Switch location = view.findViewById(R.id.location);
        // The switch shows permission while the preference stores denial: unset reads as false, so
        // the switch starts on.
        location.setChecked(!(Boolean) ADPPreferences.load(getContext(), MainActivity.PREF_LOCATION_DENIED, false));
        // Turning the switch off saves true, turning it on saves false.
        location.setOnCheckedChangeListener((button, checked) ->
                ADPPreferences.save(button.getContext(), MainActivity.PREF_LOCATION_DENIED, !checked));

        return view;
    }
}
