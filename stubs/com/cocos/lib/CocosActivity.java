// Stand-in for the Cocos engine's activity (the engine is not served and not rebuilt here):
// it shows a plain surface view where the engine would render the game.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class CocosActivity extends Activity {
    protected SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
    }
}
