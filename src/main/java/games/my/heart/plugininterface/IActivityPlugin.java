/*
 * Callbacks a plugin implements to follow the host activity's lifecycle and receive its activity
 * results, each given the activity concerned.
 */
package games.my.heart.plugininterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface IActivityPlugin 
{
	void onActivityResult(Activity activityContext, int requestCode, int resultCode, Intent data);
	void onActivityCreate(Activity activityContext, Bundle savedInstanceState);
	void onActivityDestroy(Activity activityContext);
	void onActivityStart(Activity activityContext);
	void onActivityStop(Activity activityContext);
}
