/*
 * Gives a blank placeholder page; its view is the plain empty_view layout, with no arguments or
 * state.
 */
package kr.co.i2l.platform2.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;

public class FragEmpty extends Fragment {

    public static FragEmpty newInstance() {
        FragEmpty fragment = new FragEmpty();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Util.log("onCreateView");
        // Inflated with attachToRoot false, so the fragment manager attaches the returned view
        // itself.
        View mView = inflater.inflate(R.layout.empty_view, container, false);
        return mView;
    }
}
