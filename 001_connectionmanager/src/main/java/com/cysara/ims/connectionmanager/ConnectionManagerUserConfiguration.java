/*
 * Carries the public and private user IDs and the home domain as read-only strings; the class
 * never assigns them, so unfilled fields read null.
 */
package com.cysara.ims.connectionmanager;

/**
 * User configuration of the IMS service, returned by getUserConfiguration. The JNI layer fills
 * the fields by name.
 */
public class ConnectionManagerUserConfiguration {

    private String publicUserId;

    private String privateUserId;

    /**
     * Tests set it through the cm.homeDomain system property.
     */
    private String homeDomain;

    public String getPublicUserId() {
        return publicUserId;
    }

    public String getPrivateUserId() {
        return privateUserId;
    }

    public String getHomeDomain() {
        return homeDomain;
    }
}
