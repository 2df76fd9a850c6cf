/*
 * Lets one subclass instance supply UUIDs through Helper.getUuid. That method falls back to a
 * random UUID when no plugin is registered, the plugin throws, or its value is null or shorter
 * than MIN_LENGTH.
 */
package golog.plugin;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UuidPlugin {
    
    public abstract String getUuid();
    
    public static final class Helper {
        private static final Logger LOGGER = LoggerFactory.getLogger(UuidPlugin.class);
        private static volatile UuidPlugin PLUGIN;
        
        public static String getUuid() {
            String uuid = null;
            if (PLUGIN != null) {
                try {
                    uuid = PLUGIN.getUuid();
                } catch (Exception e) {
                    LOGGER.warn(String.format("failed getUuid from %s", PLUGIN.getClass().getName()), e);
                }
            }
            if (uuid == null || uuid.length() < MIN_LENGTH) {
                uuid = UUID.randomUUID().toString();
            }
            return uuid;
        }
    }

    final static int MIN_LENGTH = 8;

    /**
     * Each new subclass instance replaces the registered plugin, so the last one constructed wins.
     */
    public UuidPlugin() {
        Helper.PLUGIN = this;
    }

}
