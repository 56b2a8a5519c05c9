/*
 * Fetches the server configuration with the current token, keeps a WebSocket address in a static
 * field, and stores the monitor settings in Prefs. getConfig must succeed before getWsUri returns
 * anything but null. The single instance comes from getInstance and is created on first use
 * through the holder class.
 */
package com.draralor.automap.utils.service;

import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Config;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Prefs;

/**
 * Загружает конфигурацию с сервера и сохраняет адрес веб-сокета и настройки мониторинга.
 */
public class Configurations {
    private static final String LOG_TAG = Configurations.class.getSimpleName();
    private static String wsUri = null;

    public static Configurations getInstance() {
        return ConfigurationsHolder.instance;
    }

    private Configurations() {
    }

    public void getConfig() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
        Token token = TokenManager.getToken();
        Config config = Api.getService().getConfig(token.getValue());
        wsUri = buildUri(config, token).replace("http","ws");
        Config.Monitor monitor = config.getMonitor();
        // The monitor value is read as minutes and stored as milliseconds, so 5 becomes 300000.
        long stayActive = monitor.getStayActive() * 60L * 1000L;
        // Stored without conversion, unlike stayActive.
        long carsUpdateTime = monitor.getCarsUpdateTime();

        Prefs.setStayActive(stayActive);
        Prefs.setCarsUpdateTime(carsUpdateTime);
    }

    private String buildUri(Config config, Token token) {
        String pathEnd = buildPathEnd(token);
        StringBuilder sb = new StringBuilder();
        sb.append(ProfilePrefs.CURRENT_SERVER).append(":").append(config.getPort()).append(pathEnd);
        return sb.toString();
    }

    public String getWsUri() {
        return wsUri;
    }

    private String buildPathEnd(Token token) {
        StringBuilder sb = new StringBuilder();
        sb.append("/ws?").append("token=").append(token.getValue());
        return sb.toString();
    }

    private static class ConfigurationsHolder {
        private static final Configurations instance = new Configurations();
    }

}
