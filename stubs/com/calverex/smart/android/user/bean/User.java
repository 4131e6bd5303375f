// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.android.user.bean;

public class User {
    private final String username;

    public User(String username) { this.username = username; }

    public String getUsername() { return username; }
}
