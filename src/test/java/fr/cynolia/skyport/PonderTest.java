/*
 * Boots a Game and collects every item registered under the mod's namespace. For each item, it
 * checks that Ponder has scenes and that each scene ran with ticks and the base plate shown,
 * ending on markAsFinished. The scene ids gathered across all items must match the twelve
 * storyboards exactly.
 */
package fr.cynolia.skyport;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.StreamSupport;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ponder: the plugin the client setup added registers its storyboards; every scene of every item runs to its end. */
class PonderTest {
    @Test
    void everySceneOfEveryItemRunsToAFinishedEnd(@TempDir Path dir) {
        new Game(dir);
        Set<String> titles = new TreeSet<>();
        List<ResourceLocation> items = StreamSupport.stream(BuiltInRegistries.ITEM.spliterator(), false)
                .map(BuiltInRegistries.ITEM::getKey).filter(k -> k.getNamespace().equals(Skyport.MODID)).toList();
        // Exactly nine items are registered under the mod's namespace.
        assertEquals(9, items.size(), items.toString());
        for (ResourceLocation item : items) {
            List<PonderScene> scenes = PonderIndex.scenes(item);
            assertFalse(scenes.isEmpty(), item.toString());
            for (PonderScene s : scenes) {
                assertTrue(s.finished, item + " " + s.id + " not finished");
                assertEquals("markAsFinished", s.names().getLast(), item + " " + s.id);
                assertTrue(s.ticks > 0 && s.basePlateShown, item + " " + s.id);
                // A TreeSet keeps each id once even when the same scene is listed under several
                // items.
                titles.add(s.id);
            }
        }
        // Twelve storyboards, the rail one included as Loconautics is loaded.
        assertEquals(new TreeSet<>(List.of("hangar", "asop", "flight", "kiosk", "site", "create_door", "personal",
                "asop_map", "lift", "port", "parking", "rail")), titles);
        // The place item alone lists seven scenes.
        assertEquals(7, PonderIndex.scenes(ResourceLocation.fromNamespaceAndPath(Skyport.MODID, "place")).size());
    }
}
