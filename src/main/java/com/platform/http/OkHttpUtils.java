package com.platform.http;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpUtils {

    private OkHttpUtils() {
    }

    /**
     * Reads the whole body and closes it. A response without a body gives an empty array.
     */
    public static byte[] body(Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            return body == null ? new byte[0] : body.bytes();
        }
    }
}
