// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// helpers UberAPI calls.
package com.victorsima.uber;

import com.google.gson.Gson;
import com.victorsima.uber.model.request.SurgeConfirmationError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit.RetrofitError;

public class Utils {

    public static String generateAuthorizeUrl(String oauthUri, String clientId, String[] scopes) {
        StringBuilder scope = new StringBuilder();
        for (String s : scopes) {
            if (scope.length() > 0) {
                scope.append(' ');
            }
            scope.append(s);
        }
        try {
            return oauthUri + "?response_type=code&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                    + "&scope=" + URLEncoder.encode(scope.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the body of a 409 surge answer; throws when the error carries no such body.
     */
    public static SurgeConfirmationError parseSurgeConfirmationError(Gson gson, RetrofitError e) throws IOException {
        return gson.fromJson(new InputStreamReader(e.getResponse().getBody().in(), "UTF-8"), SurgeConfirmationError.class);
    }
}
