/*
 * Maps the database part of the data source settings file onto fields that JAXB fills directly;
 * the class has only getters, so its values come from unmarshalling. The elements must appear in
 * propOrder order: driver, URL, database user, then the optional settings. The nested Settings
 * holds key/value entries, each an element with key and value attributes.
 */
package xcnf.authentication.generated;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The database of a data source: driver, URL, the database user of the connection pool and custom pool settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "databaseConfiguration", propOrder = {"jdbcDriverClassName", "jdbcUrl", "dbUser", "settings"})
public class DatabaseConfiguration {

    @XmlElement(required = true)
    protected String jdbcDriverClassName;
    @XmlElement(required = true)
    protected String jdbcUrl;
    @XmlElement(required = true)
    protected UserLogin dbUser;
    // Has no @XmlElement, so the element is optional and this field stays null when the file gives
    // no settings.
    protected DatabaseConfiguration.Settings settings;

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public UserLogin getDbUser() {
        return dbUser;
    }

    public DatabaseConfiguration.Settings getSettings() {
        return settings;
    }

    /**
     * Pool properties overriding the defaults, as key/value entries.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"entry"})
    public static class Settings {

        protected List<DatabaseConfiguration.Settings.Entry> entry;

        // Creates the list on first access, so callers get an empty modifiable list instead of
        // null when the file had no entries. A missing Settings object still makes getSettings
        // return null.
        public List<DatabaseConfiguration.Settings.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<>();
            }
            return this.entry;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Entry {

            @XmlAttribute(name = "key", required = true)
            protected String key;
            @XmlAttribute(name = "value", required = true)
            protected String value;

            public String getKey() {
                return key;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
