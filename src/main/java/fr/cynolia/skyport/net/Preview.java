/*
 * Serves 3D previews of stored vehicles. A client sends Ask with a terminal position and a ship
 * id, and onAsk checks distance, access and a per-player limit. It then decodes the ship's parts
 * on the IO pool and builds a Model of only the blocks that can be seen. The result is handed back
 * to the server executor, which clears the request from BUSY and sends the Model to that one
 * player. Model has its own wire format with a block-state palette shared by all bodies, so write
 * and read must stay in step field by field.
 */
package fr.cynolia.skyport.net;

import fr.cynolia.skyport.Skyport;
import fr.cynolia.skyport.data.ShipFiles;
import fr.cynolia.skyport.data.SkyportData;
import fr.cynolia.skyport.data.StoredShip;
import fr.cynolia.skyport.sable.ShipBlocks;
import fr.cynolia.skyport.sable.ShipVault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 3D preview of a stored vehicle: the schematic is decoded on the server
 * (off-thread), reduced to its visible shell, and sent once to the player
 * who asked for it.
 */
public final class Preview {
    private Preview() {}
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_garage", name));
    }

    // --- requests --------------------------------------------------------

    public record Ask(BlockPos terminal, UUID id) implements CustomPacketPayload {

        public static final Type<Ask> TYPE = payloadType("preview_ask");

        public static final StreamCodec<RegistryFriendlyByteBuf, Ask> CODEC = StreamCodec.ofMember(
                Ask::write, Ask::read);

        void write(RegistryFriendlyByteBuf buf) {
            // read must consume the fields in this same order: position, then id.
            buf.writeBlockPos(terminal);
            buf.writeUUID(id);
        }

        static Ask read(RegistryFriendlyByteBuf buf) {
            return new Ask(buf.readBlockPos(), buf.readUUID());
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // --- model (server → client) -----------------------------------------

    /** One exposed block: local cell + state + optional material and tag. */
    public record Dot(int x, int y, int z, BlockState state, BlockState material, CompoundTag tag) {}

    /** One rigid sub-assembly: its rotation, position and blocks. */
    public record Body(Quaternionf rot, Vector3f at, List<Dot> dots) {}

    public record Model(UUID id, int sx, int sy, int sz, int nose, List<Body> bodies) implements CustomPacketPayload {

        public static final Type<Model> TYPE = payloadType("preview_model");

        public static final StreamCodec<RegistryFriendlyByteBuf, Model> CODEC = StreamCodec.ofMember(
                Model::write, Model::read);

        void write(RegistryFriendlyByteBuf buf) {
            buf.writeUUID(id);
            buf.writeVarInt(sx);
            buf.writeVarInt(sy);
            buf.writeVarInt(sz);
            // read subtracts the 1 again, so a nose of -1 travels as 0 and comes back as -1.
            buf.writeVarInt(nose + 1); // shifted so a nose of -1 fits a varint
            // Palette shared across bodies.
            Map<BlockState, Integer> pal = new LinkedHashMap<>();
            for (Body body : bodies)
                for (Dot d : body.dots) {
                    // Each new state takes the current map size as its index, and LinkedHashMap
                    // keeps insertion order. The ids written below therefore line up with list
                    // positions on the reading side; materials share the same palette.
                    pal.putIfAbsent(d.state, pal.size());
                    if (d.material != null) pal.putIfAbsent(d.material, pal.size());
                }
            buf.writeVarInt(pal.size());
            for (BlockState s : pal.keySet()) buf.writeVarInt(Block.BLOCK_STATE_REGISTRY.getId(s));
            buf.writeVarInt(bodies.size());
            for (Body body : bodies) {
                buf.writeQuaternion(body.rot);
                buf.writeVector3f(body.at);
                buf.writeVarInt(body.dots.size());
                for (Dot d : body.dots) {
                    // Local coordinates are written as signed shorts, so they must lie between
                    // -32768 and 32767 to read back unchanged.
                    buf.writeShort(d.x);
                    buf.writeShort(d.y);
                    buf.writeShort(d.z);
                    // The palette index goes in the high bits, bit 2 flags a material and bit 1
                    // flags a tag. State index 5 with a material and no tag gives 5 << 2 | 2 = 22.
                    // The material index and then the NBT follow in that order, which read relies
                    // on.
                    buf.writeVarInt(pal.get(d.state) << 2
                            | (d.material != null ? 2 : 0)
                            | (d.tag != null ? 1 : 0));
                    if (d.material != null) buf.writeVarInt(pal.get(d.material));
                    if (d.tag != null) buf.writeNbt(d.tag);
                }
            }
        }

        static Model read(RegistryFriendlyByteBuf buf) {
            UUID id = buf.readUUID();
            int sx = buf.readVarInt();
            int sy = buf.readVarInt();
            int sz = buf.readVarInt();
            int nose = buf.readVarInt() - 1;
            int n = buf.readVarInt();
            List<BlockState> pal = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                BlockState s = Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt());
                // A state id the receiving registry does not know becomes air rather than a null
                // entry.
                pal.add(s == null ? Blocks.AIR.defaultBlockState() : s);
            }
            int nb = buf.readVarInt();
            List<Body> bodies = new ArrayList<>();
            for (int i = 0; i < nb; i++) {
                Quaternionf rot = buf.readQuaternion();
                Vector3f at = buf.readVector3f();
                int m = buf.readVarInt();
                List<Dot> dots = new ArrayList<>();
                for (int j = 0; j < m; j++) {
                    int x = buf.readShort();
                    int y = buf.readShort();
                    int z = buf.readShort();
                    int flag = buf.readVarInt();
                    // Decoding 22: 22 & 2 is set, so a material index is read next; 22 >> 2 gives
                    // palette index 5; 22 & 1 is clear, so no NBT follows.
                    BlockState material = (flag & 2) != 0 ? pal.get(buf.readVarInt()) : null;
                    dots.add(new Dot(x, y, z, pal.get(flag >> 2), material,
                            (flag & 1) != 0 ? buf.readNbt() : null));
                }
                bodies.add(new Body(rot, at, dots));
            }
            return new Model(id, sx, sy, sz, nose, bodies);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // --- server ----------------------------------------------------------

    /** Ship ids whose preview is being decoded, per player. */
    private static final Map<UUID, Set<UUID>> BUSY = new HashMap<>();

    static void onAsk(Ask ask, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // Only within 10 blocks of the terminal.
        if (player.blockPosition().distSqr(ask.terminal()) > 100.0) return;
        ServerLevel level = player.serverLevel();
        StoredShip meta = SkyportData.get(level).stored.get(ask.id());
        if (meta == null) return;
        // Only the owner, a crew member or a player with permission level 2 gets a preview; anyone
        // else is ignored without a message.
        if (!player.getUUID().equals(meta.owner) && !meta.crew.containsKey(player.getUUID())
                && !player.hasPermissions(2)) return;
        // At most 16 decodes in flight per player, and one per ship.
        Set<UUID> mine = BUSY.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
        // Set.add returns false when that ship is already being decoded for this player, so a
        // repeated request is dropped rather than queued.
        if (mine.size() >= 16 || !mine.add(meta.id)) return;
        UUID id = meta.id;
        int min = level.getMinBuildHeight();
        // Bounds are cloned and nose copied into locals before the task starts, so the worker uses
        // the values as they were at request time.
        int[] bounds = meta.bounds.clone();
        int nose = meta.nose;
        // External vehicles are read from their file instead of the stored part list.
        List<ShipVault.Part> parts = meta.external ? null : meta.parts;
        CompletableFuture.supplyAsync(() -> {
            // External vehicles are loaded with ShipFiles.read inside the worker. A null result
            // there means no model is built and nothing is sent.
            List<ShipVault.Part> shipParts = parts != null ? parts :
                    ShipFiles.read(level, id);
            return shipParts == null ? null : Preview.model(id, shipParts, bounds, min, nose);
        }, Util.ioPool()).handleAsync((model, err) -> {
            // This runs after both success and failure, so the ship id is always released from
            // BUSY. The player's set is removed once it is empty, so idle players leave no
            // entries.
            Set<UUID> open = BUSY.get(player.getUUID());
            if (open != null) {
                open.remove(id);
                if (open.isEmpty()) BUSY.remove(player.getUUID());
            }
            if (err != null) {
                Skyport.LOG.warn("No picture for stored vehicle {}", id, err);
            } else if (model != null && !player.hasDisconnected()) {
                PacketDistributor.sendToPlayer(player, model);
            }
            return null;
        }, level.getServer());
    }

    // --- model build ------------------------------------------------------

    /** Block budget across all bodies of a model; above it a body's shell is sampled. */
    private static final int MAX_BLOCKS = 24000;
    /** Largest block tag sent along with a block. */
    private static final int MAX_TAG = 1500;
    /** Cap on NBT bytes across the whole model. */
    private static final int MAX_TAGS = 250_000;

    /** Builds the visible shell of each body of a stored vehicle. */
    public static Model model(UUID id, List<ShipVault.Part> parts, int[] bounds,
                              int minY, int nose) {
        List<Body> bodies = new ArrayList<>();
        int budget = MAX_BLOCKS;
        int bytes = MAX_TAGS;
        for (ShipBlocks.Body body : ShipBlocks.read(parts, bounds, minY)) {
            // Only solid cells of this same body count, so one body never hides blocks of another.
            Set<Long> occupied = new HashSet<>();
            for (ShipBlocks.Cell c : body.cells())
                if (solid(c.state())) occupied.add(BlockPos.asLong(c.x(), c.y(), c.z()));
            List<Dot> dots = new ArrayList<>();
            for (ShipBlocks.Cell c : body.cells()) {
                // A cell is skipped only when all six neighbours are solid. Any cell with an open
                // or non-solid side is kept, including a non-solid cell itself.
                boolean buried = true;
                for (Direction d : Direction.values())
                    if (!occupied.contains(BlockPos.asLong(
                            c.x() + d.getStepX(), c.y() + d.getStepY(), c.z() + d.getStepZ()))) {
                        buried = false;
                        break;
                    }
                if (buried) continue;
                BlockState material = null;
                CompoundTag tag = null;
                if (c.tag() != null) {
                    if (c.tag().contains("Material"))
                        material = BlockState.CODEC.parse(NbtOps.INSTANCE, c.tag().get("Material"))
                                .result().orElse(null);
                    int size = c.tag().sizeInBytes();
                    // Tags are sent only for blocks outside the minecraft namespace, each at most
                    // MAX_TAG bytes. Each copied tag is charged against the byte allowance left
                    // for the whole model.
                    if (!"minecraft".equals(BuiltInRegistries.BLOCK.getKey(c.state().getBlock()).getNamespace())
                            && size <= MAX_TAG && size <= bytes) {
                        tag = c.tag().copy();
                        bytes -= size;
                    }
                }
                dots.add(new Dot(c.x(), c.y(), c.z(), c.state(), material, tag));
            }
            if (dots.size() > budget) {
                // Even spread, not a prefix: a sampled hull must look like the hull.
                int step = budget <= 0 ? Integer.MAX_VALUE
                        : (dots.size() + budget - 1) / budget;
                List<Dot> sampled = new ArrayList<>();
                for (int i = 0; budget > 0 && i < dots.size(); i += step)
                    sampled.add(dots.get(i));
                dots = sampled;
            }
            // Later bodies get only what earlier ones left. Since sampling keeps at most the
            // budget, this never goes below zero.
            budget -= dots.size();
            bodies.add(new Body(new Quaternionf(body.rot()),
                    new Vector3f((float) body.at().x, (float) body.at().y, (float) body.at().z), dots));
        }
        // The bounds array holds minimum x, y, z at 0 to 2 and maximum at 3 to 5, both inclusive:
        // {0, 0, 0, 9, 4, 19} gives 10 x 5 x 20.
        return new Model(id, bounds[3] - bounds[0] + 1, bounds[4] - bounds[1] + 1, bounds[5] - bounds[2] + 1, nose, bodies);
    }

    /** Full cube whose every face reads opaque → cannot be seen through. */
    private static boolean solid(BlockState state) {
        try {
            // Each test runs against an empty block getter at the origin, since the cell is not
            // placed in a level.
            return state.canOcclude()
                    && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                    && state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            // A state that throws here counts as not solid, which leaves its neighbours visible
            // rather than hidden.
            return false;
        }
    }

}
