package se.garsatix.nlt;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities.
 */
public class ADPBaseActivity extends AppCompatActivity {
}
