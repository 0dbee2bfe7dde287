/* Stand-in for Sable's SubLevelAccess (dev.ryanhcode.sable.companion): what any side knows of a sub-level. */
package dev.ryanhcode.sable.companion;

import java.util.UUID;

public interface SubLevelAccess {
    UUID getUniqueId();
}
