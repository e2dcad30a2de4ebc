/*
 * An immutable login token that can be serialized two ways. writeToParcel and the private Parcel
 * constructor (reached through CREATOR) must keep the same order: network name, access token,
 * secret, expiry. toBundle exposes the same four values under string keys. The network travels as
 * its enum name and is restored with valueOf.
 */
package ru.pelraro.mrgservice.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A login token: the access token, the refresh token (its secret) and when it expires, in Unix
 * seconds.
 */
public class MRGSAuthInfo implements Parcelable {
    private final MRGSAuthenticationNetwork network;
    private final String accessToken;
    private final String tokenSecret;
    private final int expirationDate;

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String refreshToken, int expirationDate) {
        this.network = network;
        this.accessToken = accessToken;
        // The constructor's refreshToken parameter is stored as tokenSecret, and the accessor and
        // both serial forms all use that name.
        this.tokenSecret = refreshToken;
        this.expirationDate = expirationDate;
    }

    private MRGSAuthInfo(Parcel in) {
        // Reads the values in exactly the order writeToParcel wrote them. valueOf throws
        // IllegalArgumentException on a name that is not a constant of MRGSAuthenticationNetwork.
        this(MRGSAuthenticationNetwork.valueOf(in.readString()), in.readString(), in.readString(), in.readInt());
    }

    public String accessToken() {
        return accessToken;
    }

    /** The refresh token. */
    public String tokenSecret() {
        return tokenSecret;
    }

    public int expirationDate() {
        return expirationDate;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("network", network.name());
        bundle.putString("accessToken", accessToken);
        bundle.putString("tokenSecret", tokenSecret);
        bundle.putInt("expirationDate", expirationDate);
        return bundle;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(network.name());
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeInt(expirationDate);
    }

    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
}
