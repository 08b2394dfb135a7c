/*
 * Is the root element xcnfDataSourceConfiguration of the settings file, which JAXB maps onto these
 * fields in the order database, then appUser.
 */
package xcnf.authentication.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The settings file of a data source: the database and the application user who logs in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"database", "appUser"})
@XmlRootElement(name = "xcnfDataSourceConfiguration")
public class XcnfDataSourceConfiguration {

    @XmlElement(required = true)
    protected DatabaseConfiguration database;
    // Optional in the file; XLogin.doLogin replaces it with the login's user and password before
    // opening the data source.
    protected UserLogin appUser;

    public DatabaseConfiguration getDatabase() {
        return database;
    }

    public UserLogin getAppUser() {
        return appUser;
    }

    public void setAppUser(final UserLogin value) {
        this.appUser = value;
    }
}
