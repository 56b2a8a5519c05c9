/*
 * Turns a Retrofit failure into one of the app's own exception types, so callers can react by
 * category instead of parsing the error. Network errors are sorted first by device connectivity
 * and the walled-garden Wi-Fi check, then by the cause's type and by substrings of the message.
 * HTTP errors are sorted by the response status. Any error that matches no case is returned as the
 * original RetrofitError.
 */
package com.draralor.automap.network;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.exceptions.UnauthorizedException;
import com.draralor.automap.exceptions.UnknownServerException;
import com.draralor.automap.exceptions.WalledWifiRedirectionException;
import com.draralor.automap.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * При получении от сервера ответа с HTTP-кодом отличным от 200 идёт поиск ошибок.
 *
 */
public class AutomapErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError e) {
        // Starting from the RetrofitError itself means every unmatched case passes through
        // unchanged.
        Exception error = e;
        // An IO exception without a message (e.g. an EOFException) gives a network error without one.
        String message = e.getMessage() != null ? e.getMessage() : "";
        // A network error carries no response, so status codes can only be spotted in the message
        // text. The checks run in order and the first match wins; for example, a message holding
        // both "Illegal" and "404" yields UnknownServerException.
        if (e.isNetworkError()) {
            if (!NetworkUtil.isOnline()) {
                error = new NoConnectionException(e);
            } else if (Utils.isWalledGardenWifi()) {
                error = new WalledWifiRedirectionException(e);
            } else if (message.contains("authentication challenge")) {
                error = new UnauthorizedException(e);
            } else if (e.getCause() instanceof UnknownHostException || message.contains("Illegal") || message.contains("No address associated with hostname")) {
                error = new UnknownServerException(e);
            } else if (e.getCause() instanceof ProtocolException) {
                error = new NoHttpResponseException(e);
            } else if (message.contains("401")) {
                error = new UnauthorizedException(e);
            } else if (message.contains("403")) {
                error = new AccessDeniedException(e);
            } else if (message.contains("404")) {
                error = new ResourcesNotFoundedException(e);
            } else if (message.contains("500") || message.contains("502") || message.contains("504")) {
                error = new NoHttpResponseException(e);
            }
        } else {
            Response response = e.getResponse();
            // If the cause is an IOException, a walled-garden result returns at once. Otherwise
            // the URL and the error are logged to Crashlytics, and an EOFException two causes down
            // returns NoHttpResponseException without looking at the status.
            if (e.getCause() instanceof IOException) {
                if (Utils.isWalledGardenWifi()) {
                    return new WalledWifiRedirectionException(e);
                } else {
                    Crashlytics.log(e.getUrl());
                    Crashlytics.logException(e);
                    if (e.getCause().getCause() instanceof EOFException) {
                        return new NoHttpResponseException(e);
                    }
                }
            }
            // The response may be null, so each branch tests it before reading the status. Any 5xx
            // status is caught by the integer division; for example, 503 / 100 == 5 gives
            // NoHttpResponseException.
            if (response != null && response.getStatus() == 401) {
                error = new UnauthorizedException(e);
            } else if (response != null && response.getStatus() / 100 == 5) {
                error = new NoHttpResponseException(e);
            } else if (response != null && response.getStatus() == 404) {
                error = new ResourcesNotFoundedException(e);
            } else if (response != null && response.getStatus() == 403) {
                error = new AccessDeniedException(e);
            } else if (response != null && (response.getStatus() == 500 || response.getStatus() == 502 || response.getStatus() == 504)) {
                error = new NoHttpResponseException(e);
            }
        }
        return error;
    }
}
