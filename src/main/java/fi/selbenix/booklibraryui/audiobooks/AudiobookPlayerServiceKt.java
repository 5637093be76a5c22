/*
 * Gathers the strings the audiobook player uses as action names, event names and value keys, plus
 * private timing values in milliseconds and a media root id.
 */
package fi.selbenix.booklibraryui.audiobooks;

public final class AudiobookPlayerServiceKt {
    public static final String ACTION_START_PLAYBACK = "startplayback";
    public static final String ACTION_PLAYBACK_SPEED = "playbackspeed";
    public static final String EVENT_CONNECTION_UPDATE = "connectionupdate";
    /**
     * The constant's name and its string differ; senders and receivers must match on the string
     * "drmerror", not on the name.
     */
    public static final String EVENT_PERMANENT_PLAYER_ERROR = "drmerror";
    public static final String KEY_CONNECTION_AVAILABLE = "connectionavailable";
    public static final String KEY_CONNECTION_ERROR_REASON = "connectionerrorreason";
    public static final String KEY_STATE_CONTEXT = "statecontext";
    public static final String KEY_GUID = "guid";
    public static final String KEY_TRACK_NUMBER = "tracknumber";
    public static final String KEY_TRACK_POSITION = "trackposition";
    /**
     * This key's text differs from the ACTION_PLAYBACK_SPEED string "playbackspeed", so the action
     * and its speed value stay distinct.
     */
    public static final String KEY_PLAYBACK_SPEED = "playbackspeedvalue";
    public static final String KEY_EXCEPTION_MESSAGE = "exceptionmessage";
    public static final String KEY_EXCEPTION_CLASS_NAME = "exceptionclassname";
    public static final String KEY_ERROR_SOURCE = "errorsource";
    public static final String KEY_EXTRA_CONTEXT = "extracontext";
    public static final String KEY_SHOULD_START_PLAYBACK = "shouldstartplayback";
    /**
     * Both intervals are in milliseconds: 1000 is one second, 2000 is two seconds.
     */
    private static final long EVENT_SEND_INTERVAL_MS = 1000;
    private static final long MUSIC_REWIND_SKIP_THRESHOLD_MS = 2000;
    private static final String EMPTY_MEDIA_ROOT_ID = "audiobooks_empty_root_id";
}
