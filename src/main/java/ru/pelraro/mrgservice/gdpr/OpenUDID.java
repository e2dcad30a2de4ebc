package ru.pelraro.mrgservice.gdpr;

import androidx.annotation.NonNull;

/**
 * The device's advertising ids from Google's and Huawei's services; empty when one is unknown.
 */
public class OpenUDID {
    @NonNull
    public String googleOpenUDID = "";
    @NonNull
    public String huaweiOpenUDID = "";
}
