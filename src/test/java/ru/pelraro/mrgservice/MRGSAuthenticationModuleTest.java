/*
 * Runs MRGSAuthenticationModule.init with per-provider settings bundles and checks, through the
 * providers' singleton instances, which providers were created. A provider is created only when
 * enabled and valid, and init returns false when any enabled provider is invalid.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.vk.MRGSVK;

@RunWith(RobolectricTestRunner.class)
public class MRGSAuthenticationModuleTest {
    @Before
    public void startService() {
        Bundle settings = new Bundle();
        settings.putString("appId", "app1");
        MRGService.start(RuntimeEnvironment.getApplication(), settings, new Bundle());
    }

    /**
     * Takes key and value pairs in turn, as in provider("enable", "true", "clientId", "c1"); an
     * odd count would read past the end of the array.
     */
    private static Bundle provider(String... values) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < values.length; i += 2) {
            bundle.putString(values[i], values[i + 1]);
        }
        return bundle;
    }

    private static boolean init(Bundle sdkSettings) {
        return new MRGSAuthenticationModule().init(MRGService.instance(), new Bundle(), sdkSettings);
    }

    @Test
    public void providersAreCreatedOnlyWhenEnabledAndValid() {
        Bundle sdkSettings = new Bundle();
        sdkSettings.putBundle("MyGames", provider("enable", "true", "clientId", "c1"));
        sdkSettings.putBundle("VK", provider("enable", "false"));
        MRGSMyGames myGames = MRGSMyGames.getInstance();
        MRGSVK vk = MRGSVK.getInstance();
        // MyGames is enabled with a clientId, so a new instance replaces the old one; VK is
        // disabled, so its instance is unchanged.
        assertTrue(init(sdkSettings));
        assertNotNull(MRGSMyGames.getInstance());
        assertNotSame(myGames, MRGSMyGames.getInstance());
        assertSame(vk, MRGSVK.getInstance());

        myGames = MRGSMyGames.getInstance();
        // Without a clientId, MyGames makes init return false and keeps the earlier instance.
        sdkSettings.putBundle("MyGames", provider("enable", "true"));
        assertFalse(init(sdkSettings));
        assertSame(myGames, MRGSMyGames.getInstance());

        MRGSAmazon amazon = MRGSAmazon.getInstance();
        sdkSettings.putBundle("Facebook", provider("enable", "true"));
        sdkSettings.putBundle("Amazon", provider("enable", "true"));
        sdkSettings.putBundle("MyGames", provider("enable", "true", "clientId", "c1"));
        // With Facebook and Amazon enabled but given no other keys, init returns false, and
        // neither Amazon nor the valid MyGames entry gets a new instance.
        assertFalse(init(sdkSettings));
        assertSame(amazon, MRGSAmazon.getInstance());
        assertSame(myGames, MRGSMyGames.getInstance());
    }
}
