/*
 * Reduces the platform's permission check to a boolean.
 */
package ru.pelraro.mrgservice.support.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public final class PermissionUtils {
    public static boolean checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        // Only PERMISSION_GRANTED gives true; any other code, such as PERMISSION_DENIED, gives
        // false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
