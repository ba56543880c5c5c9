package se.garsatix.nlt;

import android.os.Bundle;

/**
 * Shown on the first launch; its button stores that the user has been here and closes it.
 */
public class OnboardingActivity extends ADPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        findViewById(R.id.onboarding_done).setOnClickListener(view -> {
            ADPPreferences.save(this, MainActivity.PREF_USER_FIRST_TIME, false);
            finish();
        });
    }
}
