package xcnf.authentication.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

/**
 * How a password in the settings file is written: in plain text, or encoded with the program's reversible cipher.
 */
@XmlType(name = "codec")
@XmlEnum
public enum Codec {
    /**
     * The constant names are the attribute values in the file, so renaming one breaks existing
     * files.
     */
    PLAIN,
    CIPHER_XCNF
}
