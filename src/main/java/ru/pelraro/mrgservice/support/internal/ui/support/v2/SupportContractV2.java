package ru.pelraro.mrgservice.support.internal.ui.support.v2;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * The version-2 support screen and its presenter.
 */
public interface SupportContractV2 {
    /**
     * The screen side, which the presenter drives only through these calls.
     */
    interface View {
        void setPresenter(@NonNull Presenter presenter);

        /** Opens the support page; session is the branch cookie's value. */
        void onLogin(@NonNull String url, @NonNull String session);

        void onError(@NonNull String errorMessage);

        void finish();
    }

    /**
     * The logic side, which the view receives through setPresenter.
     */
    interface Presenter {
        void auth();

        void detach();

        @NonNull
        MyComSupportParams getExtraParams();
    }
}
