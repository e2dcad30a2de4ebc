/*
 * Holds the settings used to customize the support window as plain fields with getters and
 * setters, and carries them between components as a Parcelable. The three error texts start with
 * English defaults; every other string starts null, the two theme ints start at zero and
 * fullscreen starts false. The parcel constructor reads the fields back in exactly the order and
 * types writeToParcel writes them, so the two methods must change together. The support presenter
 * reads code, category and localizationLanguage from this object when it builds the login flow.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Объект-контейнер параметров для кастомизации окна поддержки
 */
public class MyComSupportParams implements Parcelable {
    /**
     * Defaults kept until a setter replaces them; a parcelled copy carries whatever value was
     * written, including null.
     */
    private static final String
            ERROR_MESSAGE_DEFAULT = "Fail to load page",
            ERROR_TITLE_DEFAULT = "Connection error",
            ERROR_BUTTON_DEFAULT = "OK";

    /**
     * Every string here except the three error texts is null until set; writeString and readString
     * carry null across a Parcel unchanged.
     */
    private String
            secret,
            requestRationalDialogText,
            requestRationalDialogHeader,
            requestSettingsDialogText,
            requestSettingsDialogHeader,
            requestSettingsPositiveButton,
            requestSettingsNegativeButton,
            requestSettingsToastMessage,
            requestRationalActivityClassName,
            requestSettingClassName,
            writePermissionRationaleTitle,
            writePermissionRationaleMessage,
            writePermissionRationaleOkButton,
            writePermissionRationaleCancelButton,
            writePermissionSettingsTitle,
            writePermissionSettingsMessage,
            writePermissionSettingsSettingsButton,
            writePermissionSettingsCancelButton,
            errorMessage = ERROR_MESSAGE_DEFAULT,
            errorTitle = ERROR_TITLE_DEFAULT,
            errorButton = ERROR_BUTTON_DEFAULT,
            category,
            text,
            extraParam;

    /**
     * Both stay 0 unless set; nothing here checks that the value names a real theme.
     */
    private int requestRationalDialogTheme, requestSettingsDialogTheme;
    /**
     * When non-empty, the presenter opens the support page with this code directly and skips the
     * network login.
     */
    @Nullable private String code;
    /**
     * Passed by the presenter to the auth request as the locale; null is allowed.
     */
    @Nullable private String localizationLanguage;

    /**
     * Travels through the Parcel as a single byte, 1 for true and 0 for false.
     */
    private boolean fullscreen;

    /**
     * Starts from the defaults above; fields are then filled through the setters one by one.
     */
    public MyComSupportParams(){

    }

    /**
     * A non-empty value makes the presenter open the category page instead of the home page.
     */
    public String getCategory() {
        return category;
    }

    /**
     * May be null; the presenter treats an empty code the same as null and logs in over the
     * network instead.
     */
    @Nullable
    public String getCode() {
        return code;
    }

    /**
     * Returns "OK" unless setErrorButton replaced it, possibly with null.
     */
    public String getErrorButton() {
        return errorButton;
    }

    /**
     * Returns "Fail to load page" unless setErrorMessage replaced it.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns "Connection error" unless setErrorTitle replaced it.
     */
    public String getErrorTitle() {
        return errorTitle;
    }

    public String getExtraParam() {
        return extraParam;
    }

    @Nullable
    public String getLocalizationLanguage() {
        return localizationLanguage;
    }

    public String getRequestRationalActivityClassName() {
        return requestRationalActivityClassName;
    }

    public String getRequestRationalDialogHeader() {
        return requestRationalDialogHeader;
    }

    public String getRequestRationalDialogText() {
        return requestRationalDialogText;
    }

    /**
     * Zero when never set.
     */
    public int getRequestRationalDialogTheme() {
        return requestRationalDialogTheme;
    }

    public String getRequestSettingClassName() {
        return requestSettingClassName;
    }

    public String getRequestSettingsDialogHeader() {
        return requestSettingsDialogHeader;
    }

    public String getRequestSettingsDialogText() {
        return requestSettingsDialogText;
    }

    /**
     * Zero when never set.
     */
    public int getRequestSettingsDialogTheme() {
        return requestSettingsDialogTheme;
    }

    public String getRequestSettingsNegativeButton() {
        return requestSettingsNegativeButton;
    }

    public String getRequestSettingsPositiveButton() {
        return requestSettingsPositiveButton;
    }

    public String getRequestSettingsToastMessage() {
        return requestSettingsToastMessage;
    }

    public String getSecret() {
        return secret;
    }

    public String getText() {
        return text;
    }

    /**
     * Null until setWritePermissionRationaleDialogParams runs; the other three rationale getters
     * follow the same rule.
     */
    @Nullable
    public String getWritePermissionRationaleCancelButton() {
        return writePermissionRationaleCancelButton;
    }

    @Nullable
    public String getWritePermissionRationaleMessage() {
        return writePermissionRationaleMessage;
    }

    @Nullable
    public String getWritePermissionRationaleOkButton() {
        return writePermissionRationaleOkButton;
    }

    @Nullable
    public String getWritePermissionRationaleTitle() {
        return writePermissionRationaleTitle;
    }

    /**
     * Null until setWritePermissionSettingsDialogParams runs; the other three settings getters
     * follow the same rule.
     */
    @Nullable
    public String getWritePermissionSettingsCancelButton() {
        return writePermissionSettingsCancelButton;
    }

    @Nullable
    public String getWritePermissionSettingsMessage() {
        return writePermissionSettingsMessage;
    }

    @Nullable
    public String getWritePermissionSettingsSettingsButton() {
        return writePermissionSettingsSettingsButton;
    }

    @Nullable
    public String getWritePermissionSettingsTitle() {
        return writePermissionSettingsTitle;
    }

    /**
     * False unless setFullscreen(true) was called or a parcelled copy carried byte 1.
     */
    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setCategory(String category){
        // Null or empty sends the presenter to the home page rather than a category.
        this.category = category;
    }

    public void setCode(@Nullable String code) {
        // Setting null or empty restores the network login path in the presenter.
        this.code = code;
    }

    /**
     * Устанавливает текст кнопки для стандартной ошибки, например:
     * если страница не загрузилась
     */
    public void setErrorButton(String message){
        // Any value is stored as given, null included; the default is not restored afterwards.
        this.errorButton = message;
    }

    /**
     * Устанавливает текст для стандартной ошибки, например:
     * если страница не загрузилась
     */
    public void setErrorMessage(String message){
        // As with the button text, null replaces the default and stays.
        this.errorMessage = message;
    }

    /**
     * Устанавливает заголовок для стандартной ошибки, например
     * если страница не загрузилась
     */
    public void setErrorTitle(String message){
        this.errorTitle = message;
    }

    public void setExtraParam(String message){
        // Stored and parcelled only; nothing shown here reads it.
        this.extraParam = message;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setLocalizationLanguage(@Nullable String localizationLanguage) {
        // Null is allowed and is forwarded as the locale as is.
        this.localizationLanguage = localizationLanguage;
    }

    public void setRequestRationalActivityClassName(String requestRationalActivityClassName) {
        this.requestRationalActivityClassName = requestRationalActivityClassName;
    }

    public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
        this.requestRationalDialogHeader = requestRationalDialogHeader;
    }

    public void setRequestRationalDialogText(String requestRationalDialogText) {
        this.requestRationalDialogText = requestRationalDialogText;
    }

    public void setRequestRationalDialogTheme(int requestRationalDialogTheme) {
        this.requestRationalDialogTheme = requestRationalDialogTheme;
    }

    public void setRequestSettingClassName(String requestSettingClassName) {
        this.requestSettingClassName = requestSettingClassName;
    }

    public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
        this.requestSettingsDialogHeader = requestSettingsDialogHeader;
    }

    public void setRequestSettingsDialogText(String requestSettingsDialogText) {
        this.requestSettingsDialogText = requestSettingsDialogText;
    }

    public void setRequestSettingsDialogTheme(int requestSettingsDialogTheme) {
        this.requestSettingsDialogTheme = requestSettingsDialogTheme;
    }

    public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
        this.requestSettingsNegativeButton = requestSettingsNegativeButton;
    }

    public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
        this.requestSettingsPositiveButton = requestSettingsPositiveButton;
    }

    public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
        this.requestSettingsToastMessage = requestSettingsToastMessage;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setText(String message){
        this.text = message;
    }

    /**
     * Устанавливает заголовок, сообщение, кнопку для OK и кнопку для отмены диалогового окна
     * запроса на получения доступа на запись в память
     */
    public void setWritePermissionRationaleDialogParams(String title, String message, String okButton, String cancelButton) {
        // All four fields are overwritten together, so passing null for one clears it even if it
        // was set earlier.
        writePermissionRationaleTitle = title;
        writePermissionRationaleMessage = message;
        writePermissionRationaleOkButton = okButton;
        writePermissionRationaleCancelButton = cancelButton;
    }

    /**
     * Устанавливает заголовок, сообщение, кнопку настроек и кнопку для отмены диалогового окна
     * о переходе в настройки приложения и получения доступа на запись в память
     */
    public void setWritePermissionSettingsDialogParams(String title, String message, String okButton, String cancelButton) {
        // The okButton argument is stored as the settings button text.
        writePermissionSettingsTitle = title;
        writePermissionSettingsMessage = message;
        writePermissionSettingsSettingsButton = okButton;
        writePermissionSettingsCancelButton = cancelButton;
    }

    /**
     * Reads in write order: secret, code, seventeen more strings, the two theme ints, six strings,
     * the fullscreen byte and finally localizationLanguage. Reordering or adding a field on only
     * one side shifts every later value.
     */
    private MyComSupportParams(Parcel in) {
        secret = in.readString();
        code = in.readString();
        requestRationalDialogText = in.readString();
        requestRationalDialogHeader = in.readString();
        requestSettingsDialogText = in.readString();
        requestSettingsDialogHeader = in.readString();
        requestSettingsPositiveButton = in.readString();
        requestSettingsNegativeButton = in.readString();
        requestSettingsToastMessage = in.readString();
        requestRationalActivityClassName = in.readString();
        requestSettingClassName = in.readString();
        writePermissionRationaleTitle = in.readString();
        writePermissionRationaleMessage = in.readString();
        writePermissionRationaleOkButton = in.readString();
        writePermissionRationaleCancelButton = in.readString();
        writePermissionSettingsTitle = in.readString();
        writePermissionSettingsMessage = in.readString();
        writePermissionSettingsSettingsButton = in.readString();
        writePermissionSettingsCancelButton = in.readString();
        requestRationalDialogTheme = in.readInt();
        requestSettingsDialogTheme = in.readInt();
        errorMessage = in.readString();
        errorTitle = in.readString();
        errorButton = in.readString();
        category = in.readString();
        text = in.readString();
        extraParam = in.readString();
        // Exactly byte 1 means true; any other byte reads as false.
        fullscreen = in.readByte() == 1;
        // Read last because writeToParcel writes it last.
        localizationLanguage = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not consulted; every field is written the same way on every call.
        dest.writeString(secret);
        dest.writeString(code);
        dest.writeString(requestRationalDialogText);
        dest.writeString(requestRationalDialogHeader);
        dest.writeString(requestSettingsDialogText);
        dest.writeString(requestSettingsDialogHeader);
        dest.writeString(requestSettingsPositiveButton);
        dest.writeString(requestSettingsNegativeButton);
        dest.writeString(requestSettingsToastMessage);
        dest.writeString(requestRationalActivityClassName);
        dest.writeString(requestSettingClassName);
        dest.writeString(writePermissionRationaleTitle);
        dest.writeString(writePermissionRationaleMessage);
        dest.writeString(writePermissionRationaleOkButton);
        dest.writeString(writePermissionRationaleCancelButton);
        dest.writeString(writePermissionSettingsTitle);
        dest.writeString(writePermissionSettingsMessage);
        dest.writeString(writePermissionSettingsSettingsButton);
        dest.writeString(writePermissionSettingsCancelButton);
        dest.writeInt(requestRationalDialogTheme);
        dest.writeInt(requestSettingsDialogTheme);
        dest.writeString(errorMessage);
        dest.writeString(errorTitle);
        dest.writeString(errorButton);
        dest.writeString(category);
        dest.writeString(text);
        dest.writeString(extraParam);
        // Booleans are written as a byte because the constructor reads them back with readByte.
        dest.writeByte(fullscreen ? (byte)1 : 0);
        dest.writeString(localizationLanguage);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel; newArray returns an array
     * filled with nulls.
     */
    public static final Creator<MyComSupportParams> CREATOR = new Creator<MyComSupportParams>() {
        @Override
        public MyComSupportParams createFromParcel(Parcel in) {return new MyComSupportParams(in);}

        @Override
        public MyComSupportParams[] newArray(int size) {return new MyComSupportParams[size];}
    };

}
