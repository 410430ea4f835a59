// Stand-in for android.support.v4.app.Fragment (support library): the members this project calls.
// The fragment's view comes from onCreateView and is placed in its container by FragmentTransaction.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity mActivity;
    int mIndex;
    int mContainerId;
    View mView;

    public static Fragment instantiate(Context context, String fname, Bundle args) {
        try {
            // Ignores args; the library sets them as arguments.
            return (Fragment) Class.forName(fname).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** The request code carries this fragment's index, so the result comes back to it. */
    public void startActivityForResult(Intent intent, int requestCode) {
        // Masks high request bits; the library throws.
        mActivity.startActivityForResult(intent, (mIndex << 16) + (requestCode & 0xffff));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    void createView() {
        ViewGroup container = mActivity.findViewById(mContainerId);
        mView = onCreateView(LayoutInflater.from(mActivity), container, null);
        if (mView != null && container != null) {
            container.addView(mView);
        }
    }

    void destroyView() {
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }
}
