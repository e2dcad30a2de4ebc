/*
 * An avatar callback whose only declared outcome is a failure carrying an MRGSError.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSError;

public interface MRGSAvatarCallback {
    void onError(MRGSError error);
}
