/*
 * Maps the device's current night-mode setting onto the support widget's theme.
 */
package ru.pelraro.mrgservice.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSMyComSupport;

public final class ThemeUtils {
    /**
     * DARK in the system's night mode, else LIGHT.
     */
    @NonNull
    public static MRGSMyComSupport.WidgetTheme getCurrentOsTheme(@NonNull Context context) {
        // Masking keeps only the night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // lead to LIGHT.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? MRGSMyComSupport.WidgetTheme.DARK : MRGSMyComSupport.WidgetTheme.LIGHT;
    }
}
