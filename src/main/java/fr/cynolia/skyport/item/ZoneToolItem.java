/*
 * Lets a player mark a cuboid by storing two corners, "a" and "b", in the held stack's custom
 * data, then copies that box onto a site's record when the tool is used on a site block. Clicks on
 * blocks and clicks in the air both end in addCorner, which either starts a new pair or completes
 * the current one. apply reads the same stored corners, checks ownership, reservation and size,
 * writes min and max into the PlaceInfo, and clears the stack. Corners live only on the item, so
 * stacks never share them.
 */
package fr.cynolia.skyport.item;

import fr.cynolia.skyport.SkyConfig;
import fr.cynolia.skyport.Txt;
import fr.cynolia.skyport.atc.ZoneDetector;
import fr.cynolia.skyport.block.PlaceBlock;
import fr.cynolia.skyport.block.PlaceBlockEntity;
import fr.cynolia.skyport.core.SizeClass;
import fr.cynolia.skyport.data.PlaceInfo;
import fr.cynolia.skyport.data.Reservation;
import fr.cynolia.skyport.data.SkyportData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * L'outil de zonage d'un site. Chaque clic dans le monde pose un coin : le
 * premier, puis le second. Tenu en l'air, il pose le coin dans le vide, à
 * 4 blocs devant. Un clic sur le bloc du site applique la zone ainsi
 * délimitée.
 */
public class ZoneToolItem extends Item {

    public ZoneToolItem(Properties props) {
        super(props);
    }

    /** Les coins posés, lus sur la pile : clé "a", "b". */
    public static Optional<BlockPos> corner(ItemStack stack, String key) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return Optional.empty();
        // The tag is copied before reading. The result is empty both when the stack has no custom
        // data and when the key is missing, so callers treat the two cases alike.
        return NbtUtils.readBlockPos(cd.copyTag(), key);
    }

    private static void setCorners(ItemStack stack, BlockPos a, BlockPos b) {
        // The component is rebuilt from a fresh tag, so any other keys it held are dropped.
        // Passing null for both corners removes the component entirely, which is how a reset or an
        // applied zone clears the tool.
        CompoundTag tag = new CompoundTag();
        if (a != null) tag.put("a", NbtUtils.writeBlockPos(a));
        if (b != null) tag.put("b", NbtUtils.writeBlockPos(b));
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Clic sur le bloc d'un site : applique la zone ; ailleurs, pose un coin. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        if (player == null) return InteractionResult.PASS;
        BlockPos pos = ctx.getClickedPos();
        if (level.getBlockState(pos).getBlock() instanceof PlaceBlock) {
            // The zone is applied only on the server, but both sides report success so they agree
            // the click was consumed.
            if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
                apply(sl, sp, stack, pos);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Sinon, un clic dans le monde POSE un coin juste devant la face visée.
        if (!level.isClientSide) {
            // The corner goes in the neighbouring cell on the clicked side: clicking the top of
            // the block at (10, 63, 10) stores (10, 64, 10).
            addCorner((ServerPlayer) player, stack, pos.relative(ctx.getClickedFace()));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Clic dans le vide : pose un coin à 4 blocs devant — accroché EN L'AIR. S'accroupir remet la zone à zéro. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                setCorners(stack, null, null);
                player.displayClientMessage(Txt.t("zone.reset"), true);
            } else {
                Vec3 eye = player.getEyePosition();
                // The spot is four blocks along the look vector from the eye. An eye at (0.5,
                // 65.6, 0.5) looking along +X gives (4.5, 65.6, 0.5), which BlockPos.containing
                // floors to (4, 65, 0).
                Vec3 spot = eye.add(player.getLookAngle().scale(4.0));
                addCorner((ServerPlayer) player, stack, BlockPos.containing(spot));
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static void addCorner(ServerPlayer player, ItemStack stack, BlockPos pos) {
        boolean hasA = corner(stack, "a").isPresent();
        boolean hasB = corner(stack, "b").isPresent();
        // A new pair starts when there is no first corner yet or both are already set. With
        // a=(0,64,0) and b=(3,64,3) stored, the next click becomes the new a and b is dropped.
        // Otherwise the click fills b, and the box size and its SizeClass are reported.
        if (!hasA || hasB) {
            setCorners(stack, pos, null);
            player.displayClientMessage(Txt.t("zone.corner1", pos.toShortString()), true);
        } else {
            BlockPos a = corner(stack, "a").orElseThrow();
            setCorners(stack, a, pos);
            int[] size = size(a, pos);
            player.displayClientMessage(Txt.t("zone.corner2", pos.toShortString(),
                    size[0] + "x" + size[1] + "x" + size[2], SizeClass.of(size[0], size[1], size[2]).name()), true);
        }
    }

    /**
     * Sizes are inclusive block counts per axis: (0, 64, 0) to (3, 66, 0) is 4x3x1.
     */
    private static int[] size(BlockPos a, BlockPos b) {
        return new int[]{Math.abs(a.getX() - b.getX()) + 1,
                Math.abs(a.getY() - b.getY()) + 1,
                Math.abs(a.getZ() - b.getZ()) + 1};
    }

    /** Applique les coins sur le site. Taille bornée, zones d'autrui protégées. */
    private static void apply(ServerLevel level, ServerPlayer player, ItemStack stack, BlockPos placePos) {
        // Checks run in order: site, ownership, reservation, corners, size. Each failure returns
        // before anything is written, which leaves the stored corners in place for another try.
        SkyportData data = SkyportData.get(level);
        PlaceInfo info = data.places.get(placePos);
        if (info == null) {
            player.sendSystemMessage(Txt.err("site.invalid"));
            return;
        }
        // Seul le propriétaire, ou un opérateur, peut délimiter le site.
        if (info.owner != null && !info.owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
            player.sendSystemMessage(Txt.err("not_owner", ""));
            return;
        }
        // Un site réservé ne se délimite pas.
        if (data.byPlace.get(placePos) != null) {
            player.sendSystemMessage(Txt.err("place_busy"));
            return;
        }
        Optional<BlockPos> a = corner(stack, "a");
        Optional<BlockPos> b = corner(stack, "b");
        if (a.isEmpty() || b.isEmpty()) {
            player.sendSystemMessage(Txt.err("zone.incomplete"));
            return;
        }
        int[] size = size(a.get(), b.get());
        int limit = SkyConfig.MAX_ZONE.get();
        // The limit applies to each axis separately and is inclusive: with a limit of 32, a
        // 32x5x32 box passes and a 33x1x1 box is refused.
        if (size[0] > limit || size[1] > limit || size[2] > limit) {
            player.sendSystemMessage(Txt.err("zone.too_big", limit));
            return;
        }
        BlockPos ca = a.get();
        BlockPos cb = b.get();
        // Corners may come in any order, so they are folded into a min and a max: (5, 70, 0) and
        // (0, 64, 3) give min (0, 64, 0) and max (5, 70, 3).
        info.min = new BlockPos(Math.min(ca.getX(), cb.getX()), Math.min(ca.getY(), cb.getY()), Math.min(ca.getZ(), cb.getZ()));
        info.max = new BlockPos(Math.max(ca.getX(), cb.getX()), Math.max(ca.getY(), cb.getY()), Math.max(ca.getZ(), cb.getZ()));
        // Une zone neuve oublie l'enclosure d'avant.
        info.enclosed = false;
        ZoneDetector.linkDoor(level, info);
        data.ensureSites(player.getGameProfile().getName());
        data.setDirty();
        PlaceBlockEntity.store(level, info);
        setCorners(stack, null, null); // coins effacés après usage
        player.sendSystemMessage(Txt.atc("zone.applied", info.display(),
                size[0] + "x" + size[1] + "x" + size[2], info.size().name()));
    }
}
