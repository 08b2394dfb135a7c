/*
 * Maps a user name and password from the settings file, with the password's codec as an attribute.
 * JAXB reads and writes the fields directly, and the setters let code build a login by hand.
 */
package xcnf.authentication.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A user name with its password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userLogin", propOrder = {"userName", "password"})
public class UserLogin {

    @XmlElement(required = true)
    protected String userName;
    // An optional element, so this is null when the file gives no password.
    protected String password;
    @XmlAttribute(name = "codec")
    protected Codec codec;

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String value) {
        this.userName = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String value) {
        this.password = value;
    }

    /**
     * @return the codec of the password, {@link Codec#PLAIN} if none is given
     */
    public Codec getCodec() {
        // The field itself stays null, so writing this object out again still leaves the codec
        // attribute out.
        return codec == null ? Codec.PLAIN : codec;
    }

    public void setCodec(final Codec value) {
        this.codec = value;
    }
}
