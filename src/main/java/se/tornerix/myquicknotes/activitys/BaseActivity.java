/*
 * Abstract common parent of the note activities; it adds nothing to Activity.
 */
package se.tornerix.myquicknotes.activitys;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
	
	
	
	
	
	
	
	
	
}
