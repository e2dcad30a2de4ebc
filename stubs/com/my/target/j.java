// Stand-in for the ad SDK's section request maker: fetches the ad server's answer over HTTP.
package com.my.target;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class j implements c<cp> {

    @NonNull
    public static c<cp> f() {
        return new j();
    }

    @Nullable
    @Override
    public String a(@NonNull a_2 params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params.getUrl()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (IOException ex) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
