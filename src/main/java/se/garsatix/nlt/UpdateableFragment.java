package se.garsatix.nlt;

/**
 * A tab that MainActivity.update() tells of a change in the login state or of a reset.
 */
public interface UpdateableFragment {
    void updateFragment(String name);
}
