package com.draralor.automap.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Интерсептор, проверяющий, авторизован ли пользователь.
 * Если пользователь не авторизован, интерсептор сам отправляет запрос для получения токена.</p>
 *   При получении ошибки авторизации программа пробует заново получить токен доступа
 * до MAX_REQUESTS_COUNT раз. Если после MAX_REQUESTS_COUNT попыток пользователь не был
 * авторизован, запрос аварийно завершается.
 */
public class CustomInterceptor implements Interceptor {
    private static final String LOG_TAG = CustomInterceptor.class.getSimpleName();
    private static final int MAX_REQUESTS_COUNT = 3;
    public static final CharSequence LOGIN_URL_PART = "/token/auth";
    /**
     * Counters are keyed by URL path and are static, so every client shares them.
     */
    private static ConcurrentHashMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = chain.proceed(originalRequest);
        // Responses other than 403, and any response from the login path, are passed through. This
        // keeps the token request itself from triggering a refresh.
        if (response.code() != 403 || originalRequest.url().getPath().equals(LOGIN_URL_PART)) {
            // A counter is reset only when the first response on its path is 200. A successful
            // retried response does not reset it.
            if (response.code() == 200 && counters.containsKey(originalRequest.url().getPath())) {
                counters.remove(originalRequest.url().getPath());
            }
            return response;
        }

        // The first 403 on a path stores 0. Later ones increment it: 1, 2 still retry, and at 3
        // the 403 is returned unchanged, so at most MAX_REQUESTS_COUNT refreshes are tried.
        int count = 0;
        if (!counters.containsKey(originalRequest.url().getPath())) {
            AtomicInteger counter = new AtomicInteger();
            counter.set(0);
            AtomicInteger earlier = counters.putIfAbsent(originalRequest.url().getPath(), counter);
            if (earlier != null) count = earlier.incrementAndGet();
        } else {
            count = counters.get(originalRequest.url().getPath()).incrementAndGet();
        }

        if (count < MAX_REQUESTS_COUNT) {
            try {
                TokenManager.refreshToken(false);
                Request newRequest = originalRequest.newBuilder()
                        .url(buildNewUrl(
                                originalRequest.url(),
                                TokenManager.getToken().getValue())
                        )
                        .build();
                Response retried = chain.proceed(newRequest);
                // The 403's body is closed once the retry has answered, which frees its connection.
                response.body().close();
                response = retried;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Rebuilds the URL with only the value of the "token" query parameter replaced. Example:
     * ?a=1&token=old becomes ?a=1&token=NEW.
     */
    private URL buildNewUrl(URL originalUrl, String newToken) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append(originalUrl.getProtocol());
        sb.append("://");
        sb.append(originalUrl.getHost());
        // getPort() is -1 when the URL has no explicit port.
        if (originalUrl.getPort() > -1) {
            sb.append(":");
            sb.append(Integer.toString(originalUrl.getPort()));
        }
        sb.append(originalUrl.getPath());
        sb.append("?");

        String query = originalUrl.getQuery();
        String[] params = query.split("&");

        int index = 0;
        for (String param : params) {
            if (index > 0) {
                sb.append("&");
            }
            String [] paramTokens = param.split("=");
            if (paramTokens[0] != null && paramTokens[0].equals("token")) {
                sb.append("token=").append(newToken);
            } else {
                sb.append(param);
            }
            index++;
        }
        return new URL(sb.toString());
    }
}
