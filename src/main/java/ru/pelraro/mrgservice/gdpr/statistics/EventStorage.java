/*
 * Keeps unsent events in the app's private SharedPreferences as a string set of event JSON. Each
 * change reads the whole set, drops stored events with the same action and writes the set back. As
 * a result, at most one event per action is kept, and the newest one replaces the older.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.gdpr.statistics.events.Event;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class EventStorage {
    static final String PREF_NAME = "mrgs.gdpr";
    static final String KEY_UNSENT_EVENTS = "unsent_events";
    private Context context;

    EventStorage(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPref() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Matches on the action string only, so two events with the same action but different
     * parameters count as the same entry; it changes and returns the list it was given.
     */
    @NonNull
    private List<Event> removeEventFromList(@NonNull final List<Event> events, @NonNull final Event event) {
        final List<Event> removeEvents = new ArrayList<>();
        for (Event ev : events) {
            if (ev.getAction().equals(event.getAction())) {
                removeEvents.add(ev);
            }
        }
        events.removeAll(removeEvents);

        return events;
    }

    private void write(@NonNull final List<Event> events) {
        // putStringSet needs a set, so identical JSON strings collapse into one entry and order is
        // lost.
        final Set<String> jsons = new HashSet<>();
        for(Event event : events) {
            jsons.add(event.toJson());
        }
        getPref().edit().putStringSet(KEY_UNSENT_EVENTS, jsons).apply();
    }

    void clear() {
        getPref().edit().remove(KEY_UNSENT_EVENTS).apply();
    }

    @NonNull
    List<Event> read() {
        final List<Event> result = new ArrayList<>();
        // A missing key gives an empty list; each string is parsed by Event.fromJson, which
        // returns an empty event for JSON it cannot parse.
        final Set<String> rawEvents = getPref().getStringSet(KEY_UNSENT_EVENTS, new HashSet<String>());
        for (final String rawEvent : rawEvents) {
            result.add(Event.fromJson(rawEvent));
        }
        return result;
    }

    void remove(@NonNull final Event event) {
        @NonNull final List<Event> events = read();
        write(removeEventFromList(events, event));
    }

    void write(@NonNull final Event event) {
        @NonNull final List<Event> events = read();
        // Removing before appending means a failed event written again replaces its stored copy
        // instead of adding a duplicate.
        removeEventFromList(events, event);
        events.add(event);

        write(events);
    }
}
