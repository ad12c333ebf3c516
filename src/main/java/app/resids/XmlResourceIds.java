/*
 * Fixed integer identifiers for named XML resources, referenced through these constants.
 */
package app.resids;

public abstract class XmlResourceIds {

    public static final int file_paths = 0x7f110003;

    public static final int network_security_config = 0x7f110007;

    public static final int pangle_shrink_config = 0x7f110008;

    public static final int remote_config_defaults = 0x7f11000c;
}
