// Stand-in for android.support.v4.app.FragmentManager (support library): keeps the activity's
// fragments, finds them by tag and hands out transactions.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final FragmentActivity mActivity;
    final List<Fragment> mAdded = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Transactions run on commit, so nothing is pending. */
    public boolean executePendingTransactions() {
        return false;
    }

    public Fragment findFragmentByTag(String tag) {
        for (Fragment fragment : mAdded) {
            if (tag != null && tag.equals(fragment.mTag)) {
                return fragment;
            }
        }
        return null;
    }

    Fragment byIndex(int index) {
        return index > 0 && index <= mAdded.size() ? mAdded.get(index - 1) : null;
    }
}
