package ifs.fnd.base.capability;

import ifs.fnd.capability.CapabilitySet;

/**
 * Converts capability sets to and from the hex text of the X-Ifs-Capabilities header.
 */
public final class ApplicationCapabilityUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ApplicationCapabilityUtil() {
    }

    public static String toHexString(CapabilitySet<ApplicationCapability> capabilities) {
        StringBuilder sb = new StringBuilder();
        for (byte b : capabilities.toByteArray()) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Reads a set from its hex text. Bits of capabilities unknown here are ignored.
     */
    public static CapabilitySet<ApplicationCapability> fromHexString(String hex) {
        CapabilitySet<ApplicationCapability> result = CapabilitySet.noneOf(ApplicationCapability.class);
        ApplicationCapability[] all = ApplicationCapability.values();
        for (int i = 0; 2 * i + 1 < hex.length(); i++) {
            int b = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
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
