// Stand-in for the com.victorsima.uber Uber client library, which no registry serves: only the
// members UberAPI calls, doing real REST calls with Retrofit against API_URL.
package com.victorsima.uber;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class UberClient {

    public static String API_URL = "https://api.uber.com";
    public static String LOGIN_URL = "https://login.uber.com";

    private String serverToken;
    private String accessToken;
    private String refreshToken;
    private Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private UberService apiService;

    public UberClient(String serverToken, RestAdapter.LogLevel logLevel) {
        this.serverToken = serverToken;
        apiService = createService(logLevel);
    }

    /**
     * OAuth client: requests carry the access token once it is set. The secret and redirect are
     * not needed here, the app's backend exchanges the code for tokens.
     */
    public UberClient(String clientId, String clientSecret, String redirectUri, RestAdapter.LogLevel logLevel) {
        apiService = createService(logLevel);
    }

    private UberService createService(RestAdapter.LogLevel logLevel) {
        return new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        return API_URL;
                    }

                    @Override
                    public String getName() {
                        return "uber";
                    }
                })
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (accessToken != null) {
                            request.addHeader("Authorization", "Bearer " + accessToken);
                        } else if (serverToken != null) {
                            request.addHeader("Authorization", "Token " + serverToken);
                        }
                    }
                })
                .setConverter(new GsonConverter(gson))
                .setLogLevel(logLevel)
                .build()
                .create(UberService.class);
    }

    public UberService getApiService() {
        return apiService;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Gson getGson() {
        return gson;
    }

    public String getOAuthUri() {
        return LOGIN_URL + "/oauth/authorize";
    }
}
