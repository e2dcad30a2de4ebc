/*
 * During init, reads one settings bundle per sign-in SDK from sdkSettings and creates the instance
 * of each SDK whose settings enable it. A missing bundle skips that SDK. An enabled SDK whose app
 * id or client id is empty makes init fail. The string built from MRGSDefine goes to the Facebook
 * AppSettings and to the MRGSAmazon and MRGSMyGames instances. The class also defines numeric
 * error codes, one of which backs createNoChromePackageError.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.facebook.data.AppSettings;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.vk.MRGSVK;

public class MRGSAuthenticationModule implements MRGSModule
{
    /**
     * Computed once per module instance and shared by the Facebook, MRGSAmazon and MRGSMyGames
     * setup.
     */
    private final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    @Override
    public String getBuild()
    {
        return "11314";
    }

    @Override
    public String getName()
    {
        return "MRGSAuthenticationModule";
    }

    @Override
    public String getVersion()
    {
        return "4.5.3";
    }

    @Override
    public String getVersionString()
    {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService context, Bundle settings, Bundle sdkSettings)
    {
        // sdkSettings must not be null. Each getBundle returns null when that SDK has no entry.
        Bundle fbSettings = sdkSettings.getBundle(MRGSFacebook.getSdkName());
        Bundle googleSettings = sdkSettings.getBundle(MRGSGoogleGames.getSdkName());
        Bundle amazonSettings = sdkSettings.getBundle(MRGSAmazon.getSdkName());
        Bundle vkSettings = sdkSettings.getBundle(MRGSVK.getSdkName());
        Bundle myGamesSettings = sdkSettings.getBundle(MRGSMyGames.getSdkName());

        boolean success = true;

        if (fbSettings != null)
            success = initFacebookSdk(fbSettings);

        // Only the Facebook result replaces success outright; the later SDKs use &&, so after one
        // failure the rest are skipped by short-circuit. For example, if Facebook setup fails,
        // MRGSGoogleGames, MRGSAmazon, MRGSVK and MRGSMyGames are never created and init returns
        // false.
        if (googleSettings != null)
            success = success && initGoogleGamesSdk(googleSettings);

        if (amazonSettings != null)
            success = success && initAmazon(amazonSettings);

        if (vkSettings != null)
            success = success && initVk(vkSettings);

        if (myGamesSettings != null)
            success = success && initMyGames(myGamesSettings);

        return success;
    }

    @Override
    public void onAppStart(Activity activityContext)
    {
        /* nop */
    }

    @Override
    public void onAppStop(Activity activityContext)
    {
        /* nop */
    }

    @Override
    public void onStart(Activity activityContext)
    {
        /* nop */
    }

    @Override
    public void onStop(Activity activityContext)
    {
        /* nop */
    }

    private boolean initFacebookSdk(Bundle settings)
    {
        AppSettings appSettings = new AppSettings(settings, encryptString);
        // A disabled Facebook config still counts as success. Only settings that are enabled but
        // invalid fail.
        if (appSettings.isEnabled())
        {
            if (!appSettings.isValid())
            {
                MRGSLog.vp("MRGSFacebook enabled but appId is not set");
                return false; //not valid init
            }
            MRGSFacebook.createInstance(appSettings);
        }
        return  true;
    }

    private boolean initGoogleGamesSdk(Bundle settings)
    {
        MRGSGoogleGames.InitParams params = new MRGSGoogleGames.InitParams(settings);
        if (params.enabled)
        {
            if (MRGSStringUtils.isEmpty(params.appId))
            {
                MRGSLog.v("MRGSGoogleGames enabled but appId is empty");
                return false; //not valid settings
            }
            MRGSGoogleGames.createInstance(params);
        }

        return true;
    }

    private boolean initAmazon(Bundle settings)
    {
        // The enable flag is read as a string. Anything but "true" (case ignored), including a
        // missing key, means disabled, and that counts as success.
        boolean enabled = Boolean.parseBoolean(settings.getString("enable", "false"));

        if (!enabled)
            return true;

        MRGSAmazon.createInstance(encryptString);

        return true;
    }

    private boolean initVk(Bundle settings)
    {
        boolean enabled =  Boolean.parseBoolean(settings.getString("enable", "false"));

        if (!enabled)
            return true;

        MRGSVK.createInstance();

        return true;
    }

    private boolean initMyGames(Bundle settings)
    {
        boolean enabled =  Boolean.parseBoolean(settings.getString("enable", "false"));

        if (!enabled)
            return true;

        // The app id comes from the MRGSApplication singleton, not from the bundle. Only clientId
        // is read from settings.
        String appId = MRGSApplication.instance().getAppId();
        if (MRGSStringUtils.isEmpty(appId))
        {
            MRGSLog.v("MRGSMyGames enabled but appId is empty");
            return false; //not valid settings
        }

        String clientId = settings.getString("clientId");
        if (MRGSStringUtils.isEmpty(clientId))
        {
            MRGSLog.v("MRGSMyGames enabled but clientId is empty");
            return false; //not valid settings
        }

        MRGSMyGames.createInstance(appId,clientId,encryptString);

        return true;
    }

    /**
     * The codes run from 51 to 57 with no gaps, each used once.
     */
    public static final int ERROR_NOT_LOGGED_IN = 52;
    public static final int ERROR_AUTH = 54;
    public static final int ERROR_API = 55;
	/** for debug messages for developers **/
	public static final int ERROR_DEVELOPER = 56;
	public static final int ERROR_NO_CLIENT = 53;
	public static final int ERROR_USER_CANCELED = 51;
	public static final int ERROR_NO_CONNECTION = 57;

	public static MRGSError createNoChromePackageError()
	{
	    // Reports under ERROR_DEVELOPER, with a message that points to a webview as the
	    // alternative.
	    return new MRGSError(ERROR_DEVELOPER, "No chrome package was found, use webview instead");
    }
}
