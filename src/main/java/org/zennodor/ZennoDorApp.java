/*
 * Installs a properties-backed build configuration as the shared BuildConfigHelper instance, then
 * runs initialize(), both from the application's constructor. AppBuildConfig loads
 * build-config.properties once and answers each setting by key. The boolean and int settings are
 * parsed again on every call.
 */
package org.zennodor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application class named in the manifest. Its constructor runs before attachBaseContext, so
 * the build settings and the shared singletons are in place before any startup code reads them.
 */
public class ZennoDorApp extends ZennoDor
{
    public ZennoDorApp()
    {
        // Set first so that anything initialize() reaches can already read the build settings
        // through BuildConfigHelper.getInstance().
        BuildConfigHelper.setInstance(new AppBuildConfig());
        initialize();
    }

    /**
     * Reads build-config.properties, which Maven fills from the pom's properties at build time.
     */
    static class AppBuildConfig extends BuildConfigHelper
    {
        private final Properties properties = new Properties();

        AppBuildConfig()
        {
            // The name is relative, so the file is looked up next to the class, in the
            // org/zennodor folder of the class path.
            try (InputStream in = ZennoDorApp.class.getResourceAsStream("build-config.properties")) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("build-config.properties is missing", e);
            }
        }

        /**
         * Returns null for a key that is absent from the file, and the String getters pass that
         * null on unchanged.
         */
        private String get(String key)
        {
            return properties.getProperty(key);
        }

        @Override
        public boolean isDebug()
        {
            // parseBoolean gives false for a missing key or for any text other than "true" in any
            // letter case.
            return Boolean.parseBoolean(get("debug"));
        }

        @Override
        public String getApiKey()
        {
            return get("apiKey");
        }

        @Override
        public int getVersionCode()
        {
            // Integer.parseInt throws NumberFormatException when the key is missing or is not a
            // whole number, for example "12a".
            return Integer.parseInt(get("versionCode"));
        }

        @Override
        public String getVersionName()
        {
            return get("versionName");
        }

        @Override
        public String getOauthClientId()
        {
            return get("oauthClientId");
        }

        @Override
        public String getOauthClientSecret()
        {
            return get("oauthClientSecret");
        }

        @Override
        public String getSocketHost()
        {
            return get("socketHost");
        }

        @Override
        public int getSocketPort()
        {
            // Parsed on each call, so a bad port value fails only when the socket connects.
            return Integer.parseInt(get("socketPort"));
        }

        @Override
        public String getHttpsHost()
        {
            return get("httpsHost");
        }

        @Override
        public int getHttpsPort()
        {
            return Integer.parseInt(get("httpsPort"));
        }

        @Override
        public String getPolicyDomain()
        {
            return get("policyDomain");
        }
    }
}
