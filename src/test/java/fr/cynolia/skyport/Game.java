package fr.cynolia.skyport;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

/** Tests' way into the stand-in host: the same boot as the start (with a client), and the player's actions. */
final class Game {
    final MinecraftServer server;
    final ServerLevel level;

    Game(Path world) {
        server = StandInServer.boot(world, true);
        level = server.overworld();
    }

    ServerPlayer join(String name, int permission) {
        return server.getPlayerList().join(level, name, permission);
    }

    /** A player with the client attached to it, as on a game client. */
    ServerPlayer client(String name, int permission) {
        ServerPlayer p = join(name, permission);
        Minecraft.getInstance().attach(p);
        return p;
    }

    /** The player places the item at pos: on top of the block below, or into pos when nothing stands below. */
    InteractionResult place(ServerPlayer p, BlockPos pos, ItemLike item) {
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        return click(p, level.getBlockState(pos.below()).canBeReplaced() ? pos : pos.below(), Direction.UP);
    }

    /** The player right-clicks a block's face with what they hold. */
    InteractionResult click(ServerPlayer p, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos);
        return p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** The player right-clicks a block with an empty hand. */
    InteractionResult use(ServerPlayer p, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return click(p, pos, Direction.UP);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }
}
