/*
 * Holds the tab fragments in a list that the pager reads by position, remembers which one the
 * pager last made primary, and can ask each web tab in the list to update itself with its own
 * name.
 */
package se.garsatix.nlt;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The tabs' fragments, in the order of the tab bar.
 */
public class ADPViewPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment currentFragment;

    public ADPViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(int position, Fragment fragment) {
        // position must lie between 0 and the current size or the list throws; adding at a
        // position already taken shifts the earlier fragment one place right.
        fragments.add(position, fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this each time the shown page changes, so this field tracks the visible
        // fragment.
        currentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void updateFragment() {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ADPWebViewFragment) {
                ((UpdateableFragment) fragment).updateFragment(((ADPWebViewFragment) fragment).name);
            }
        }
    }
}
