// Stand-in for the smart-home SDK, for running on a JVM/Robolectric.
package com.calverex.smart.sdk.bean;

public class GroupBean {
    private final long id;

    public GroupBean(long id) { this.id = id; }

    public long getId() { return id; }
}
