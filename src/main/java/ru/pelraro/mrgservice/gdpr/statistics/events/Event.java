/*
 * Holds a consent event as three string-keyed maps: URL query parameters, POST form fields and
 * HTTP headers. The protected constructor puts the action into the query map. A Builder wraps an
 * event and writes into its maps. toJson nests the three maps under fixed keys and fromJson reads
 * them back, which is how EventStorage keeps unsent events.
 */
package ru.pelraro.mrgservice.gdpr.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.Map;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Event {
    protected static final String GET_PARAM_ACTION = "action";
    protected static final String GET_PARAM_AGREEMENT_VERSION = "agreementVersion";
    protected static final String GET_PARAM_TIME = "time";
    protected static final String GET_PARAM_APP_ID = "appId";
    protected static final String GET_PARAM_APP_NAME = "appName";
    protected static final String GET_PARAM_LANGUAGE = "language";
    protected static final String GET_PARAM_APP_VERSION = "appVersion";
    protected static final String GET_PARAM_COUNTRY = "country";
    protected static final String GET_PARAM_SEND_EMAIL = "sendEmail";
    protected static final String GET_PARAM_DIALOG = "dialog";
    protected static final String GET_PARAM_HASH = "hash";

    protected static final String POST_PARAM_IDFA = "idfa";
    protected static final String POST_PARAM_OPEN_UDID = "openUDID";
    protected static final String POST_PARAM_OPEN_UDID_HUAWEI = "openUDIDHuawei";

    protected static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    private static final String J_GET_PARAMS = "get_params";
    private static final String J_POST_PARAMS = "post_params";
    private static final String J_HEADER_PARAMS = "header_params";

    private final MRGSMap getParams = new MRGSMap();
    private final MRGSMap postParams = new MRGSMap();
    private final MRGSMap headerParams = new MRGSMap();


    /**
     * Leaves all maps empty, so an event restored from JSON has no action unless the JSON supplies
     * one.
     */
    private Event(){
        //for Json
    }

    protected Event(@NonNull String action) {
        getParams.addObject(GET_PARAM_ACTION, action);
    }

    @NonNull
    public static Event fromJson(@NonNull final String json) {
        final Event event = new Event();

        // If the JSON cannot be parsed, the map is null and the event stays empty, so its action
        // reads as "".
        final MRGSMap params = MRGSJson.mapWithString(json);
        if (params == null) {
            return event;
        }

        // Each section is copied only when present, and a missing section leaves that map empty;
        // the cast throws if the stored value is not a Map.
        if (params.containsKey(J_GET_PARAMS)) {
            event.getParams.putAll((Map) params.get(J_GET_PARAMS, new MRGSMap()));
        }

        if (params.containsKey(J_POST_PARAMS)) {
            event.postParams.putAll((Map) params.get(J_POST_PARAMS, new MRGSMap()));
        }

        if (params.containsKey(J_HEADER_PARAMS)) {
            event.headerParams.putAll((Map) params.get(J_HEADER_PARAMS, new MRGSMap()));
        }

        return event;
    }

    @NonNull
    public String getAction() {
        // Returns "" when no action is set, as for an event restored from unreadable JSON;
        // EventStorage compares this value to find matching events.
        return (String) getParams.get(GET_PARAM_ACTION, "");
    }

    /**
     * Returns the live map, not a copy; EventSender reads it to build the request URL, and changes
     * made through it change the event.
     */
    @NonNull
    public MRGSMap getGetParams() {
        return getParams;
    }

    @NonNull
    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public MRGSMap getPostParams() {
        return postParams;
    }

    @NonNull
    public String toJson() {
        // Example: an event with action "x" and User-Agent "app" becomes an object with get_params
        // holding action x, an empty post_params, and header_params holding User-Agent app;
        // fromJson fills the same three maps back.
        final MRGSMap eventJson = new MRGSMap();
        eventJson.addObject(J_GET_PARAMS, getParams);
        eventJson.addObject(J_POST_PARAMS, postParams);
        eventJson.addObject(J_HEADER_PARAMS, headerParams);
        return eventJson.asJsonString();
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class Builder {
        /**
         * The builder changes this event in place, so build() returns the same instance and later
         * setter calls still alter it.
         */
        @NonNull
        private Event event;

        Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Event build() {
            return event;
        }

        @NonNull
        public Builder withAgreementVersion(int agreementVersion) {
            // The int setters for agreement version, dialog, sendEmail and time write only to the
            // query map, which goes to MRGS.formatForHTTP; EventSender casts only the POST and
            // header values to String.
            event.getParams.addObject(GET_PARAM_AGREEMENT_VERSION, agreementVersion);
            return this;
        }

        @NonNull
        public Builder withAppId(@NonNull String appId) {
            event.getParams.addObject(GET_PARAM_APP_ID, appId);
            return this;
        }

        @NonNull
        public Builder withAppName(@NonNull String appName) {
            event.getParams.addObject(GET_PARAM_APP_NAME, appName);
            return this;
        }

        @NonNull
        public Builder withAppVersion(@NonNull String appVersion) {
            event.getParams.addObject(GET_PARAM_APP_VERSION, appVersion);
            return this;
        }

        @NonNull
        public Builder withCountry(@NonNull String country) {
            event.getParams.addObject(GET_PARAM_COUNTRY, country);
            return this;
        }

        @NonNull
        public Builder withDialog(int dialog) {
            event.getParams.addObject(GET_PARAM_DIALOG, dialog);
            return this;
        }

        @NonNull
        public Builder withHash(@NonNull String hash) {
            event.getParams.addObject(GET_PARAM_HASH, hash);
            return this;
        }

        @NonNull
        public Builder withIdfa(@NonNull String adid) {
            // The ad ID goes into the POST body, not the URL query.
            event.postParams.addObject(POST_PARAM_IDFA, adid);
            return this;
        }

        @NonNull
        public Builder withLanguage(@NonNull String language) {
            event.getParams.addObject(GET_PARAM_LANGUAGE, language);
            return this;
        }

        @NonNull
        public Builder withOpenUdid(@NonNull String val) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID, val);
            return this;
        }

        @NonNull
        public Builder withOpenUdidHuawei(@NonNull String val) {
            event.postParams.addObject(POST_PARAM_OPEN_UDID_HUAWEI, val);
            return this;
        }

        @NonNull
        public Builder withSendEmail(int sendEmail) {
            event.getParams.addObject(GET_PARAM_SEND_EMAIL, sendEmail);
            return this;
        }

        @NonNull
        public Builder withTime(int time) {
            event.getParams.addObject(GET_PARAM_TIME, time);
            return this;
        }

        @NonNull
        public Builder withUserAgent(@NonNull String name) {
            // This is the only setter for the header map; EventSender adds each entry of that map
            // with AddHeader.
            event.headerParams.addObject(HEADER_PARAM_USER_AGENT, name);
            return this;
        }
    }
}
