// Stand-in for cocos2d-x's engine activity (the engine is not rebuilt here): a plain Activity.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty here, whereas cocos2d-x's activity sets up the engine's GL view.
 */
public class Cocos2dxActivity extends Activity {
}
