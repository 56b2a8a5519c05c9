/*
 * Pairs the entered login and password; with no setters, both are fixed when the object is built.
 */
package com.draralor.automap.models;

/**
 * Body of the login request.
 */
public class LoginData {
    private String login;
    private String password;

    public LoginData(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
