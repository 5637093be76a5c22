/*
 * Mutable integer width and height pair that Android can pass in a Parcel, with value equality and
 * hashing. It also provides aspect-preserving fitting: scaleSizeToMaxSize shrinks a size into a
 * bounding box, and aspectFill grows or shrinks one to cover a box. The Parcel constructor reads
 * the fields in the same order writeToParcel writes them, width then height, and the two must stay
 * in step.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class IntSize implements Parcelable {
	public int width;
	public int height;

	public IntSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean equals(int width, int height) {
		return this.width == width && this.height == height;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass makes a subclass instance never equal to a plain IntSize.
		if (o == null || getClass() != o.getClass()) return false;

		IntSize intSize = (IntSize) o;

		if (width != intSize.width) return false;
		return height == intSize.height;
	}

	public IntSize(Parcel in) {
		width = in.readInt();
		height = in.readInt();
	}

	/**
	 * maxSize is bounding box for the result, result's aspect ratio is preserved
	 */
	public static void scaleSizeToMaxSize(final IntSize size, final IntSize maxSize, final IntSize outScaledSize) {
		// Only shrinks: 4000x3000 within 1000x1000 becomes 1000x750, while a size already inside
		// the box is copied unchanged; checking width first and then height covers the case where
		// both overflow.
		int imageWidth = size.width;
		int imageHeight = size.height;
		// analyze limiting dimension
		if (imageWidth > maxSize.width) {
			// Truncates toward zero, so 999x500 into a width of 300 gives 150.
			imageHeight = (int)((float)(imageHeight * maxSize.width) / imageWidth);
			imageWidth = maxSize.width;
		}
		if (imageHeight > maxSize.height) {
			imageWidth = (int)((float)(imageWidth * maxSize.height) / imageHeight);
			imageHeight = maxSize.height;
		}
		outScaledSize.setSize(imageWidth, imageHeight);
	}

	public IntSize aspectFill(IntSize outerBox) {
		double xRatio = outerBox.width / (double)width;
		double yRatio = outerBox.height / (double)height;
		// analyze limiting dimension
		if (xRatio > yRatio) {
			int resultHeight = (int)Math.round(height * xRatio);
			return new IntSize(outerBox.width, resultHeight);
		}
		int resultWidth = (int)Math.round(width * yRatio);
		return new IntSize(resultWidth, outerBox.height);
	}

	public IntSize copy() {
		return new IntSize(width, height);
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public int hashCode() {
		// For example, 1920x1080 hashes to 192001080; equal sizes always give equal hashes.
		return width * 100000 + height;
	}

	/**
	 * Required by Parcelable so Android can rebuild IntSize objects and arrays from a Parcel.
	 */
	public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
		@Override public IntSize createFromParcel(Parcel in) { return new IntSize(in); }
		@Override public IntSize[] newArray(int size) { return new IntSize[size]; }
	};

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@NonNull
	@Override
	public String toString() {
		return "IntSize{" +
				"width=" + width +
				", height=" + height +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}
}
