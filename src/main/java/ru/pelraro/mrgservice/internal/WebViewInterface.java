package ru.pelraro.mrgservice.internal;

/**
 * A screen that shows a web login and can be closed.
 */
public interface WebViewInterface {
    void dismiss();
}
