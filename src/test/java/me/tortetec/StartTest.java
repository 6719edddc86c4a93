/*
 * Checks what the plug-in does when the server starts and restarts: the files it writes, the
 * commands, listeners and API it registers, and which worlds and boss bars it brings back or
 * shows. Each test starts from the server the inherited setup made, and calling start again on the
 * same folder restarts it.
 */
package me.tortetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void startWritesConfigLoadsDataAndJoinsCommandsListenersAndApi() throws Exception {
        File dataFolder = new File(folder, "plugins/CreativePlots");
        // The first start writes the default config and a data file under plugins/CreativePlots.
        assertTrue(Files.readString(new File(dataFolder, "config.yml").toPath()).contains("Prevent-Build: true"));
        assertTrue(new File(dataFolder, "data.yml").exists());
        assertNotNull(plugin.getPlotAPI());

        assertTrue(server.tabComplete(admin, "cp ").contains("generate"));
        Player bob = server.join("Bob");
        run(bob, "plot claim");
        assertEquals("You must be in a plot world to claim a plot!", last(bob));
        run(bob, "cp generate x 200 16 4");
        assertEquals("You do not have permission to use this command.", last(bob));
        // With WorldEdit present its listener is registered, and it refuses Bob, who lacks
        // plot.worldedit.
        assertTrue(cancelled(new PlayerCommandPreprocessEvent(bob, "//set stone")));
    }

    @Test
    void withoutWorldEditItsListenerIsLeftOut() throws Exception {
        // Restarting in the same folder without WorldEdit leaves that listener out, while the
        // commands still register.
        start(false);
        Player bob = server.join("Bob");
        assertFalse(cancelled(new PlayerCommandPreprocessEvent(bob, "//set stone")));
        assertTrue(server.tabComplete(admin, "cp ").contains("generate"));
    }

    @Test
    void worldsFlaggedLoadedAreLoadedAgainAtStart() throws Exception {
        server.createWorld(new WorldCreator("arena"));
        server.createWorld(new WorldCreator("hub"));
        run(admin, "cp import arena 400 32 8");
        run(admin, "cp import hub 400 32 8");
        // Both worlds are imported and given ticks to finish; hub is then unloaded, so only arena
        // is still flagged as loaded at the restart.
        tick(2);
        run(admin, "cp unload hub");
        tick(25);

        start(true);
        assertNotNull(server.getWorld("arena"));
        assertNull(server.getWorld("hub"));
    }

    @Test
    void aPlayerWhoJoinsDuringAGenerationSeesItsBar() {
        run(admin, "cp generate plots 200 96 4");
        // Forty ticks in, the generation is still pregenerating chunks, and a player who joins
        // then is shown the running bar.
        tick(40);
        Player early = server.join("Early");
        assertTrue(server.getBossBars(early).get(0).getTitle().contains("Pregenerating Chunks"));

        tickUntil(() -> told(admin, "Starting plot generation..."));
        Player late = server.join("Late");
        assertTrue(server.getBossBars(late).get(0).getTitle().contains("Generating Plots"));
    }
}
