package fi.selbenix.booklibraryui.audiobooks;

public final class AudiobookKt {
    /**
     * Same "guid" text as KEY_GUID in AudiobookPlayerServiceKt, so both key the same value.
     */
    public static final String KEY_AUDIOBOOK_PLAYER_ACTIVITY_INTENT_GUID = "guid";
    public static final String KEY_AUDIO_START_POSITION = "audio_start_position_key";
    public static final String KEY_METADATA = "metadata";
}
