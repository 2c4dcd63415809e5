/*
 * Holds a mutable port setting; loading the class also calls an external utility.
 */
package app.config;

import com.drabetec.bukiphone.services.util.EncryptionUtils;

public class ServerConfig {
    public static int port = 8091;

    static {
        EncryptionUtils.encryptResponseForWindows("Success".getBytes());
    }
}
