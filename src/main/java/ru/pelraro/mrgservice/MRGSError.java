/*
 * An error code and text that can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same order, int then string, or the
 * values read back would shift.
 */
package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of the service: a code and what went wrong.
 */
public class MRGSError implements Parcelable
{
	private final int errorCode;
	private final String errorText;

	public MRGSError(int errorCode, String errorText)
	{
		this.errorCode = errorCode;
		this.errorText = errorText;
	}

	private MRGSError(Parcel in)
	{
		errorCode = in.readInt();
		errorText = in.readString();
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String toString()
	{
		// For example, code 404 with text "Not Found" prints as "MRGSError{404, Not Found}".
		return "MRGSError{" + errorCode + ", " + errorText + "}";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(errorCode);
		dest.writeString(errorText);
	}

	public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>()
	{
		@Override
		public MRGSError createFromParcel(Parcel in)
		{
			return new MRGSError(in);
		}

		@Override
		public MRGSError[] newArray(int size)
		{
			return new MRGSError[size];
		}
	};
}
