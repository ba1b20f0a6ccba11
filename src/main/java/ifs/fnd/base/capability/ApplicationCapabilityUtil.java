package ifs.fnd.base.capability;

import ifs.fnd.capability.CapabilitySet;

import java.util.HexFormat;

/**
 * Converts capability sets to and from the hex text of the X-Ifs-Capabilities header.
 */
public final class ApplicationCapabilityUtil {
    private ApplicationCapabilityUtil() {
    }

    public static String toHexString(CapabilitySet<ApplicationCapability> capabilities) {
        return HexFormat.of().withUpperCase().formatHex(capabilities.toByteArray());
    }

    /**
     * Reads a set from its hex text. Bits of capabilities unknown here are ignored.
     */
    public static CapabilitySet<ApplicationCapability> fromHexString(String hex) {
        CapabilitySet<ApplicationCapability> result = CapabilitySet.noneOf(ApplicationCapability.class);
        ApplicationCapability[] all = ApplicationCapability.values();
        byte[] bytes = HexFormat.of().parseHex(hex);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            for (int bit = 0; bit < 8; bit++) {
                int ordinal = i * 8 + bit;
                if ((b & (1 << bit)) != 0 && ordinal < all.length) {
                    result.addAll(CapabilitySet.of(all[ordinal]));
                }
            }
        }
        return result;
    }
}
