// Stand-in for the Facebook SDK's AccessToken: names the signed-in account. It also carries the
// account's name, which GraphRequest's "me" request answers.
package com.facebook;

public class AccessToken {

    private final String userId;
    final String name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }
}
