package com.draralor.automap.network;

import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Предоставляет экземпляр для работы с API
 *
 */
public class Api {
    private static final String LOG_TAG = Api.class.getSimpleName();
    private static AutomapService sAutomapService;
    private static String sTestedServerUrl = null;

    /**
     * Builds the service once and caches it. Later calls reuse it until deleteService(), so the
     * server URL and the headers are fixed when it is built.
     */
    public static AutomapService getService() {
        if (sAutomapService == null) {
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("User-Agent", Utils.getUserAgent());
                }
            };

            OkHttpClient okHttpClient = new OkHttpClient();
            // Only the connect timeout is set. CustomInterceptor retries a 403 with a refreshed
            // token before Retrofit sees the response.
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.interceptors().add(new CustomInterceptor());

            // A tested URL is set only by getServiceForLogin, which builds its service apart
            // from the cached one.
            String serverUrl = (sTestedServerUrl != null) ? sTestedServerUrl : ProfilePrefs.CURRENT_SERVER;
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setEndpoint(serverUrl)
                    .setRequestInterceptor(requestInterceptor)
                    .setErrorHandler(new AutomapErrorHandler())
                    .setClient(new OkClient(okHttpClient))
                    .build();

            sAutomapService = restAdapter.create(AutomapService.class);
        }
        return sAutomapService;
    }

    public static void deleteService() {
        // The next getService() rebuilds the adapter and reads ProfilePrefs.CURRENT_SERVER again.
        sAutomapService = null;
    }

    /**
     * Функция возвращает сервис с интерфейсом API для переданного URL.
     * Предназначена для проверки работоспособности сервера без сохранения этого сервера пользователя в настройках.
     * @param testedUrl URL сервиса, работоспособность которого необходимо проверить.
     * @return Сервис с интерфейсом API Автомапа.
     */
    public static AutomapService getServiceForLogin(String testedUrl) {
        // The service for the tested URL is built afresh and not kept: the cached one is put back.
        AutomapService cachedApi = sAutomapService;
        sAutomapService = null;
        sTestedServerUrl = testedUrl;
        AutomapService testedApi = getService();
        sTestedServerUrl = null;
        sAutomapService = cachedApi;
        return testedApi;
    }
}
