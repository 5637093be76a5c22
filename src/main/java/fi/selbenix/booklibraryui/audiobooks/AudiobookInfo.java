/*
 * Immutable value holding an audiobook's title, author and a music flag, which can be passed
 * between Android components as a Parcelable. The nested Creator rebuilds an instance by reading
 * the fields in the same order writeToParcel writes them. Equality, hashing and toString cover all
 * three fields.
 */
package fi.selbenix.booklibraryui.audiobooks;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class AudiobookInfo implements Parcelable {
    public static final Parcelable.Creator<AudiobookInfo> CREATOR = new Creator();
    private final String author;
    private final boolean isMusic;
    private final String title;

    public static final class Creator implements Parcelable.Creator<AudiobookInfo> {
        @Override // android.os.Parcelable.Creator
        public final AudiobookInfo createFromParcel(Parcel parcel) {
            // Reads title, then author, then the flag as an int, mirroring writeToParcel; any
            // nonzero int becomes true.
            return new AudiobookInfo(parcel.readString(), parcel.readString(), parcel.readInt() != 0);
        }

        @Override // android.os.Parcelable.Creator
        public final AudiobookInfo[] newArray(int size) {
            return new AudiobookInfo[size];
        }
    }

    public AudiobookInfo(String title, String author, boolean isMusic) {
        this.title = title;
        this.author = author;
        this.isMusic = isMusic;
    }

    /**
     * component1 to component3 follow constructor order: title, author, isMusic.
     */
    public final String component1() {
        return this.title;
    }

    public final String component2() {
        return this.author;
    }

    public final boolean component3() {
        return this.isMusic;
    }

    public final AudiobookInfo copy(String title, String author, boolean isMusic) {
        return new AudiobookInfo(title, author, isMusic);
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean isMusic() {
        return this.isMusic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudiobookInfo)) {
            return false;
        }
        AudiobookInfo other = (AudiobookInfo) o;
        if (!Objects.equals(this.title, other.title)) {
            return false;
        }
        if (!Objects.equals(this.author, other.author)) {
            return false;
        }
        return this.isMusic == other.isMusic;
    }

    @Override
    public int hashCode() {
        // Calls hashCode on title and author directly, so both must be non-null here; e.g. title
        // "A" (65), author "B" (66) and isMusic true give (65*31+66)*31 = 64511, plus 1231 =
        // 65742.
        int result = (this.title.hashCode() * 31 + this.author.hashCode()) * 31;
        return Boolean.hashCode(this.isMusic) + result;
    }

    @Override
    public String toString() {
        return "AudiobookInfo(title=" + this.title + ", author=" + this.author + ", isMusic=" + this.isMusic + ")";
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        // Zero because the parcel holds only strings and an int, with no file descriptors.
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.author);
        out.writeInt(this.isMusic ? 1 : 0);
    }
}
