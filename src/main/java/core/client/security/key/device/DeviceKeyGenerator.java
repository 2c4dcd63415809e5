package core.client.security.key.device;

import com.drabetec.bukiphone.services.util.EncryptionUtils;

import java.nio.charset.StandardCharsets;

public class DeviceKeyGenerator {

    public static final int KEY_LENGTH = 16;

    /**
     * The device key is the first 16 hex digits of the MD5 of "deviceId#macAddress", so it fits
     * AES-128 as a 16-character key.
     */
    public static String generateKey(String deviceId, String macAddress) {
        String source = deviceId + "#" + macAddress;
        return EncryptionUtils.toMD5(source.getBytes(StandardCharsets.UTF_8)).substring(0, KEY_LENGTH);
    }
}
