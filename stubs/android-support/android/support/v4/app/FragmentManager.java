// Stand-in for android.support.v4.app.FragmentManager (support library): keeps the activity's
// fragments and hands out transactions.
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

    Fragment byIndex(int index) {
        return index > 0 && index <= mAdded.size() ? mAdded.get(index - 1) : null;
    }
}
