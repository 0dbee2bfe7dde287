/* Stand-in for Mojang authlib's GameProfile (com.mojang.authlib): a player's UUID and name. */
package com.mojang.authlib;

import java.util.UUID;

/**
 * Carries no property map, unlike authlib's GameProfile, which also has getProperties.
 */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    @Override public boolean equals(Object o) { return o instanceof GameProfile g && g.id.equals(id) && g.name.equals(name); }
    @Override public int hashCode() { return 31 * id.hashCode() + name.hashCode(); }
    @Override public String toString() { return "GameProfile[id=" + id + ", name=" + name + "]"; }
}
