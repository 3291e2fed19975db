/*
 * Hosts a bottom-tab fragment in layoutContainer and gives it the first chance at each back press.
 * A fresh start builds the fragment from the inherited appId, while a recreated activity takes
 * back the fragment that the fragment manager restored.
 */
package kr.co.i2l.platform2.menu;

import android.content.Intent;
import android.os.Bundle;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.inherite.ActMainCommon;

public class ActBottomTabLayoutType extends ActMainCommon {

    FragBottomTabLayout fragTabLayout;

    /**
     * activity 생성
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_tablayout_menu);

        // A non-null bundle means the manager has already restored the fragment, so a second
        // replace is skipped.
        if (savedInstanceState == null) {
            initScreen();
        }
        else {
            // Assumes the restored tab fragment is first in the manager's list; any other first
            // fragment throws ClassCastException here.
            fragTabLayout = (FragBottomTabLayout)getSupportFragmentManager().getFragments().get(0);
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Util.log("onPostCreate");
    }


    /**
     * activity onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.logTest("onActivityResult = " + requestCode+ ", " + resultCode);
    }

    /**
     * activity destory
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 화면 초기 생성
     */
    private void initScreen() {
        fragTabLayout = FragBottomTabLayout.newInstance(appId);
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutContainer, fragTabLayout).commit();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the tab fragment returns false; fragTabLayout
        // must be set by then, or this throws.
        if (!fragTabLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
