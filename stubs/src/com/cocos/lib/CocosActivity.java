// Stand-in for the Cocos game engine's activity: the host Activity AppActivity runs in (no renderer).
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
