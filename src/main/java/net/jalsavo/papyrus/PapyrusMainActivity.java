/*
 * Loads the native "sbml" library when the class is first loaded, initializes BaseKit with the
 * activity in onCreate, and then posts a task to the decor view that records the status bar
 * height.
 */
package net.jalsavo.papyrus;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;

public class PapyrusMainActivity extends Activity {

    static {
        System.loadLibrary("sbml");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		BaseKit.getInstance().initialize(this);

    	LinearLayout lySpin = new LinearLayout(this);
        lySpin.setOrientation(LinearLayout.VERTICAL);
        // 상태 바 높이를 구해 DisplayUtils에 저장한다.
        getWindow().getDecorView().post(new Runnable(){

			@Override
			public void run() {

				// Posting delays this until the decor view is attached and laid out. The top of
				// the visible frame is taken as the status bar height, and a zero top leaves the
				// stored value untouched.
				Rect rect = new Rect();
				Window window = PapyrusMainActivity.this.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				int statusBarHeight = rect.top;
				if(statusBarHeight>0){				
					DisplayUtils.getInstance().setStatusBarHeight(statusBarHeight);
				}				
			}        	
        });		        
    }
}
