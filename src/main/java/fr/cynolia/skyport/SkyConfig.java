/*
 * Builds the single server-side config spec in one static initializer. Each push and pop pair
 * opens and closes a named section, and each define call returns a typed handle whose get() reads
 * the loaded server config at runtime. So the values are usable only once a server config has
 * loaded. Numeric options are restricted to the min and max given in their defineInRange call. Two
 * helpers turn the raw options into checks and tick counts used elsewhere.
 */
package fr.cynolia.skyport;

import net.neoforged.neoforge.common.ModConfigSpec;

/* All tunable values in one place, server side. */
public final class SkyConfig {
    private SkyConfig() {}

    /**
     * Used only while the class initialises: every define call and the final build go through it.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue DEFAULT_RANGE;
    public static final ModConfigSpec.IntValue MAX_RANGE;
    public static final ModConfigSpec.IntValue RES_TIMEOUT;
    public static final ModConfigSpec.IntValue DEPART_TIMEOUT;
    public static final ModConfigSpec.IntValue STILL_TICKS;
    public static final ModConfigSpec.IntValue MAX_ZONE;
    /**
     * Three independent thresholds on a vehicle's largest dimension. Each has its own range from 1
     * to 512, and nothing here ties them to each other.
     */
    public static final ModConfigSpec.IntValue SIZE_S, SIZE_M, SIZE_L;

    public static final ModConfigSpec.IntValue AUTO_STORE_SECONDS;
    public static final ModConfigSpec.IntValue PICKUP_MINUTES;
    public static final ModConfigSpec.IntValue TRANSFER_SECONDS;
    public static final ModConfigSpec.IntValue MAX_PERSONAL;
    public static final ModConfigSpec.IntValue DELIVERY_SECONDS;
    public static final ModConfigSpec.IntValue AUTO_RANGE;
    public static final ModConfigSpec.IntValue MAX_PER_PLAYER;

    public static final ModConfigSpec.IntValue ASOP_MAX_BLOCKS;
    public static final ModConfigSpec.IntValue IMPOUND_HOURS;
    public static final ModConfigSpec.IntValue SQUAT_MINUTES;
    public static final ModConfigSpec.IntValue BLOCK_SECONDS;
    public static final ModConfigSpec.IntValue IMPOUND_FEE_COUNT;
    public static final ModConfigSpec.IntValue KIOSK_PULSE;
    public static final ModConfigSpec.IntValue KIOSK_STILL_TICKS;
    public static final ModConfigSpec.IntValue APPROACH_DIST;
    public static final ModConfigSpec.DoubleValue STILL_SPEED;
    public static final ModConfigSpec.DoubleValue ZONE_TOLERANCE;
    public static final ModConfigSpec.DoubleValue AUTO_SPEED;
    public static final ModConfigSpec.DoubleValue LIFT_SPEED;
    public static final ModConfigSpec.BooleanValue AUTO_APPROACH;

    public static final ModConfigSpec.BooleanValue ASOP_ENABLED;
    public static final ModConfigSpec.BooleanValue ASOP_ANY_SITE;
    public static final ModConfigSpec.BooleanValue TRANSFER_ENABLED;
    public static final ModConfigSpec.BooleanValue ARMISTICE_EXPLOSIONS;
    public static final ModConfigSpec.BooleanValue PROTECT_PARKED;
    public static final ModConfigSpec.BooleanValue IMPOUND_ENABLED;
    public static final ModConfigSpec.ConfigValue<String> IMPOUND_FEE_ITEM;

    static {
        // Every define between this push and the next pop lands in the "atc" section, and the key
        // is written as atc.defaultRange and so on.
        B.push("atc");
        DEFAULT_RANGE = B.comment("Default range of a new site control (blocks) / Portee par defaut d'un controle de site")
                .defineInRange("defaultRange", 256, 16, 4096);
        MAX_RANGE = B.comment("Maximum range a player can set / Portee maximale reglable")
                .defineInRange("maxRange", 1024, 16, 8192);
        RES_TIMEOUT = B.comment("Seconds a landing reservation stays valid / Delai de validite d'une reservation (s)")
                .defineInRange("reservationTimeoutSeconds", 180, 15, 3600);
        DEPART_TIMEOUT = B.comment("Seconds to leave after departure clearance / Delai pour quitter la place apres autorisation (s)")
                .defineInRange("departureTimeoutSeconds", 120, 10, 3600);
        STILL_TICKS = B.comment("Ticks a vehicle must stay still in its place to be parked / Ticks a l'arret pour confirmer")
                .defineInRange("stillTicks", 40, 10, 1200);
        // A double option, so it is read as a double through get(), unlike the IntValue options in
        // tick or block units.
        STILL_SPEED = B.comment("Max speed (blocks/second, as reported by Sable) considered stopped / Vitesse max (blocs/s) consideree a l'arret")
                .defineInRange("stillSpeed", 0.08, 0.0, 5.0);
        ZONE_TOLERANCE = B.comment("Blocks a vehicle may overflow its place / Debordement tolere hors de la zone (blocs)")
                .defineInRange("zoneTolerance", 1.0, 0.0, 8.0);
        APPROACH_DIST = B.comment("Distance to the place that counts as final approach / Distance d'approche finale")
                .defineInRange("approachDistance", 48, 4, 512);
        AUTO_APPROACH = B.comment("A piloted vehicle coming slowly toward a free place gets it automatically and the doors open (each site can turn it off) / Attribution et ouverture automatiques a l'approche")
                .define("autoApproach", true);
        AUTO_RANGE = B.comment("Distance (blocks) from a free place at which a piloted vehicle gets it automatically / Distance d'attribution automatique")
                .defineInRange("autoApproachRange", 24, 4, 128);
        AUTO_SPEED = B.comment("Max speed (blocks/second) for the automatic assignment / Vitesse max pour l'attribution automatique")
                .defineInRange("autoApproachMaxSpeed", 15.0, 0.5, 100.0);
        MAX_PER_PLAYER = B.comment("Max places a player can hold at the same time / Nombre max de places par joueur")
                .defineInRange("maxPlacesPerPlayer", 2, 1, 64);
        // The default equals the upper bound of 256, so a server can only lower the maximum zone
        // side, never raise it.
        MAX_ZONE = B.comment("Max side length of a place zone / Taille max d'un cote de zone")
                .defineInRange("maxZoneSize", 256, 4, 256);
        B.pop();

        // The size class thresholds carry English-only descriptions, unlike the bilingual text in
        // the other sections.
        B.push("sizes");
        SIZE_S = B.comment("Largest dimension for class S").defineInRange("small", 8, 1, 512);
        SIZE_M = B.comment("Largest dimension for class M").defineInRange("medium", 16, 1, 512);
        SIZE_L = B.comment("Largest dimension for class L (above = XL)").defineInRange("large", 32, 1, 512);
        B.pop();

        B.push("ground");
        // Both kiosk options are counted in ticks, not seconds, so they are used directly without
        // the secs() conversion.
        KIOSK_PULSE = B.comment("Redstone pulse length of the entry kiosk (ticks) / Duree de l'impulsion de la borne")
                .defineInRange("kioskPulseTicks", 100, 2, 1200);
        KIOSK_STILL_TICKS = B.comment("Ticks a vehicle must wait in front of the kiosk / Ticks d'arret devant la borne")
                .defineInRange("kioskStillTicks", 30, 5, 600);
        B.pop();

        B.push("parking");
        // A value of 0 turns the feature off, which is why the lower bound is 0 and not 1. The
        // upper bound of 86400 keeps the tick count from secs() within an int: 86400 × 20 =
        // 1,728,000.
        AUTO_STORE_SECONDS = B.comment("Seconds with nobody aboard before a parked vehicle is stored by the ASOP and its place freed (0 = never) / Secondes sans personne a bord avant rangement")
                .defineInRange("autoStoreSeconds", 20, 0, 86400);
        PICKUP_MINUTES = B.comment("Minutes to board a delivered vehicle before it is stored again / Minutes pour monter dans un vehicule livre")
                .defineInRange("pickupMinutes", 5, 1, 1440);
        PROTECT_PARKED = B.comment("Only the owner (or ops) can break or use blocks of a parked vehicle / Protection des vehicules gares")
                .define("protectParked", true);
        B.pop();

        B.push("asop");
        // Storage, delivery and transfers all sit behind this toggle, and transfers() checks it as
        // well as TRANSFER_ENABLED.
        ASOP_ENABLED = B.comment("V3: ASOP terminals can store and deliver vehicles / Terminaux ASOP actifs")
                .define("enabled", true);
        DELIVERY_SECONDS = B.comment("Seconds to prepare a called vehicle before it appears in its hangar (0 = at once) / Secondes de preparation d'un vehicule appele")
                .defineInRange("deliverySeconds", 20, 0, 3600);
        ASOP_ANY_SITE = B.comment("Storage mode. false = local: a vehicle stays at the spaceport where it was stored and must be transferred to be called elsewhere. true = global: any vehicle can be called at any spaceport / Stock : false = local (transfert entre spatioports), true = global (appel partout)")
                .define("anySite", false);
        TRANSFER_ENABLED = B.comment("Local storage: vehicles can be transferred between spaceports. false = nobody can, operators included (transfers under way still arrive) / Stock local : transfert entre spatioports autorise. false = personne, operateurs compris (les transferts en cours arrivent)")
                .define("transferEnabled", true);
        // Stored in seconds per 500 blocks, so the real transfer time must be scaled by distance
        // where it is used, not just passed through secs().
        TRANSFER_SECONDS = B.comment("Local storage: transfer time between two spaceports, in seconds per 500 blocks of distance (0 = instant) / Duree du transfert entre deux spatioports, en secondes par 500 blocs")
                .defineInRange("transferSecondsPer500Blocks", 60, 0, 36000);
        ASOP_MAX_BLOCKS = B.comment("Max blocks of a stored vehicle / Nombre max de blocs d'un vehicule range")
                .defineInRange("maxBlocks", 150000, 1, 1000000);
        B.pop();

        B.push("hangars");
        MAX_PERSONAL = B.comment("Personal hangars a player can own: his vehicle stays parked inside instead of being stored (0 = disabled; ops are not limited) / Hangars personnels par joueur (0 = desactive)")
                .defineInRange("maxPersonalHangars", 1, 0, 64);
        LIFT_SPEED = B.comment("Hangar lift speed (blocks per second) / Vitesse de l'ascenseur de hangar (blocs/s)")
                .defineInRange("liftSpeed", 3.0, 0.5, 20.0);
        B.pop();

        B.push("impound");
        // The impound section reuses the key name "enabled" from the asop section. This works
        // because the two keys sit in different sections.
        IMPOUND_ENABLED = B.comment("V4: impound / Fourriere active").define("enabled", true);
        IMPOUND_HOURS = B.comment("Real hours a vehicle may stay parked before impound (0 = never) / Heures avant fourriere (0 = jamais)")
                .defineInRange("maxParkingHours", 0, 0, 100000);
        SQUAT_MINUTES = B.comment("Minutes a vehicle without reservation may block a place before impound (0 = never) / Minutes avant fourriere d'un vehicule sans reservation")
                .defineInRange("squatMinutes", 10, 0, 100000);
        BLOCK_SECONDS = B.comment("Seconds to leave the spot where a called vehicle must appear: then a vehicle in the way goes to the impound and a player is moved out (0 = never, the delivery waits) / Secondes pour quitter l'endroit ou un vehicule appele doit apparaitre : ensuite fourriere pour un vehicule, joueur deplace hors de la place (0 = jamais)")
                .defineInRange("blockSeconds", 30, 0, 3600);
        // The fee item is a plain string id with a default. This spec does not check that such an
        // item exists.
        IMPOUND_FEE_ITEM = B.comment("Item paid to release an impounded vehicle / Objet a payer")
                .define("feeItem", "minecraft:emerald");
        IMPOUND_FEE_COUNT = B.comment("Amount to pay (0 = free) / Quantite a payer (0 = gratuit)")
                .defineInRange("feeCount", 0, 0, 6400);
        B.pop();

        B.push("armistice");
        ARMISTICE_EXPLOSIONS = B.comment("Explosions do not break blocks in armistice zones / Pas de degats d'explosion en armistice")
                .define("blockExplosions", true);
        B.pop();

        SPEC = B.build();
    }

    /**
     * The field is declared after the static block but assigned at its end. All define calls must
     * come before build(), or their options would be missing from the spec.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Transfers need both toggles. For example, with the ASOP off, this returns false even if
     * transferEnabled is true.
     */
    public static boolean transfers() {
        return ASOP_ENABLED.get() && TRANSFER_ENABLED.get();
    }

    /**
     * Converts a seconds option to game ticks at 20 per second. For example, the default
     * reservation timeout of 180 gives 3600 ticks. It only makes sense for options measured in
     * seconds.
     */
    public static int secs(ModConfigSpec.IntValue v) {
        return v.get() * 20;
    }
}
