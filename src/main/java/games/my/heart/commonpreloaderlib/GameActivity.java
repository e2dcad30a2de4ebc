/*
 * Extends the Unity player activity to pass lifecycle events to plugins found through
 * ServiceLoader. Each plugin call is wrapped so an exception is logged and the remaining plugins
 * still run. onCreate, onStart and onActivityResult call super first and then the plugins. onStop
 * and onDestroy notify the plugins before calling super. The plugin list is only filled in
 * onCreate, so every other callback depends on it having run.
 */
package games.my.heart.commonpreloaderlib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import games.my.heart.plugininterface.IActivityPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class GameActivity extends UnityPlayerActivity {
    private static final String TAG = "HEART Game";

    /**
     * This is null until onCreate, so a callback arriving earlier would throw
     * NullPointerException.
     */
    private List<IActivityPlugin> mPlugins;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Plugins are called in discovery order, each with the same request code, result code and
        // intent.
        for (IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityResult(this, requestCode, resultCode, data);
            } catch (Exception err) {
                Log.e(TAG, "Call onActivityResult error: " + err.getLocalizedMessage());
                err.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is rebuilt on each onCreate, so plugins are looked up again whenever the
        // activity is recreated.
        mPlugins = new ArrayList<>();
        // ServiceLoader creates providers lazily while iterating. A provider that cannot load
        // throws ServiceConfigurationError, which is an Error and is not caught here.
        ServiceLoader<IActivityPlugin> plugins = ServiceLoader.load(IActivityPlugin.class);
        for (IActivityPlugin plugin : plugins) {
            if (plugin != null) {
                mPlugins.add(plugin);
            }
        }

        // Copying into mPlugins means later callbacks reuse the same instances instead of
        // reloading providers.
        for (IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityCreate(this, savedInstanceState);
            } catch (Exception err) {
                Log.e(TAG, "Call onActivityCreate error: " + err.getLocalizedMessage());
                err.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Plugins are told before super.onDestroy, while the activity is not yet torn down.
        for (IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityDestroy(this);
            } catch (Exception err) {
                Log.e(TAG, "Call onActivityDestroy error: " + err.getLocalizedMessage());
                err.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityStart(this);
            } catch (Exception err) {
                Log.e(TAG, "Call onActivityStart error: " + err.getLocalizedMessage());
                err.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // Plugins stop before super.onStop, the reverse of onStart.
        for (IActivityPlugin plugin : mPlugins) {
            try {
                plugin.onActivityStop(this);
            } catch (Exception err) {
                Log.e(TAG, "Call onActivityStop error: " + err.getLocalizedMessage());
                err.printStackTrace();
            }
        }

        super.onStop();
    }
}
