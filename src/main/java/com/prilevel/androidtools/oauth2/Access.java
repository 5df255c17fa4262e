package com.prilevel.androidtools.oauth2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The token endpoint calls of OAuth2Client: a form POST to its url.
 */
class Access {

    static OAuthResponse refreshAccessToken(String refreshToken, String grantType, OAuth2Client client) throws IOException {
        Map<String, String> fields = new HashMap<>();
        fields.put("client_id", client.getClientId());
        fields.put("client_secret", client.getClientSecret());
        fields.put("grant_type", grantType);
        fields.put("scope", client.getScope());
        fields.put("refresh_token", refreshToken);
        return post(client, fields);
    }

    static OAuthResponse getToken(OAuth2Client client, String grantType) throws IOException {
        Map<String, String> fields = client.getFieldsAsMap();
        fields.put("grant_type", grantType);
        return post(client, fields);
    }

    /**
     * Null values are left out of the form. The client's extra parameters are added to the form
     * and its headers to the request.
     */
    private static OAuthResponse post(OAuth2Client client, Map<String, String> fields) throws IOException {
        fields.putAll(client.getParameters());

        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                form.add(field.getKey(), field.getValue());
            }
        }

        Request.Builder request = new Request.Builder()
                .url(client.getUrl())
                .post(form.build());
        for (Map.Entry<String, String> header : client.getHeaders().entrySet()) {
            request.header(header.getKey(), header.getValue());
        }

        // OAuthResponse reads the body in its constructor, so the response can be closed here.
        try (Response response = client.getOkHttpClient().newCall(request.build()).execute()) {
            return new OAuthResponse(response);
        }
    }
}
