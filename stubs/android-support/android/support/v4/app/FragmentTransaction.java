// Stand-in for android.support.v4.app.FragmentTransaction (support library): add, attach and detach
// place or remove a fragment's view in its container when the transaction is committed.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Runnable> mOps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(final int containerViewId, final Fragment fragment, final String tag) {
        mOps.add(() -> {
            fragment.mActivity = mManager.mActivity;
            fragment.mContainerId = containerViewId;
            mManager.mAdded.add(fragment);
            fragment.mIndex = mManager.mAdded.size();
            fragment.createView();
        });
        return this;
    }

    public FragmentTransaction attach(final Fragment fragment) {
        mOps.add(() -> {
            if (fragment.mView == null) {
                fragment.createView();
            }
        });
        return this;
    }

    public FragmentTransaction detach(final Fragment fragment) {
        mOps.add(fragment::destroyView);
        return this;
    }

    /**
     * Runs the operations now and returns 0. The library defers them to the main thread and, with
     * no back stack, returns a negative id.
     */
    public int commit() {
        for (Runnable op : mOps) {
            op.run();
        }
        mOps.clear();
        return 0;
    }
}
