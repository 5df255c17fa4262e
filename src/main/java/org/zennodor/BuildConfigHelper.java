/*
 * Defines the build-time settings the app reads, such as the debug flag, API key, version, OAuth
 * client credentials, socket and HTTPS endpoints and policy domain, behind one static instance
 * that getInstance returns as null until setInstance supplies a concrete subclass.
 */
package org.zennodor;

public abstract class BuildConfigHelper {
    private static BuildConfigHelper instance;

    public static BuildConfigHelper getInstance() {
        return instance;
    }

    public static void setInstance(BuildConfigHelper instance) {
        BuildConfigHelper.instance = instance;
    }

    public abstract boolean isDebug();

    public abstract String getApiKey();

    public abstract int getVersionCode();

    public abstract String getVersionName();

    public abstract String getOauthClientId();

    public abstract String getOauthClientSecret();

    public abstract String getSocketHost();

    public abstract int getSocketPort();

    public abstract String getHttpsHost();

    public abstract int getHttpsPort();

    public abstract String getPolicyDomain();
}
