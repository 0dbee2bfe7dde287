/* Stand-in for FML's ModConfig (net.neoforged.fml.config): only the config types. */
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {}

    public enum Type {
        COMMON, CLIENT, SERVER;

        /** File name of a mod's config of this type, e.g. create_garage-server.toml. */
        public String fileName(String modId) { return modId + "-" + name().toLowerCase() + ".toml"; }
    }
}
