/*
 * Schedules plugin work on either the classic Bukkit scheduler or Folia's region-aware schedulers,
 * with the choice made once at class load by probing for a Folia-only class. Every public run
 * method follows the same path: on Bukkit it calls the matching BukkitScheduler method and wraps
 * the result in BukkitTaskHandle; on Folia it looks up the global, region, entity or async
 * scheduler by reflection, invokes it, and wraps the returned object in FoliaTaskHandle. Callers
 * only ever see the Task interface, so cancellation works the same way on both platforms. Region
 * and entity variants fall back to the global variant when their location, world or entity is
 * null, and any reflection failure surfaces as a RuntimeException carrying the cause.
 */
package me.tortetec.utils;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class FoliaCompat {
    /**
     * Evaluated once during class initialization; when true, every scheduling call below takes the
     * reflective Folia branch.
     */
    private static final boolean FOLIA = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    private FoliaCompat() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * On Bukkit this runs on the next main-thread tick; on Folia it goes to the global region
     * scheduler, looked up by reflection on each call so the class only needs the plain Bukkit API
     * to compile.
     */
    public static Task runGlobal(Plugin plugin, Runnable runnable) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return new BukkitTaskHandle(task);
        }

        try {
            Object globalScheduler = Bukkit.getServer().getClass().getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
            Method run = globalScheduler.getClass().getMethod("run", Plugin.class, Consumer.class);
            // Folia schedulers take a Consumer that receives the scheduled task object; it is
            // ignored here and the plain Runnable is invoked instead.
            Object task = run.invoke(globalScheduler, plugin, (Consumer<Object>) t -> runnable.run());
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run Folia global task.", e);
        }
    }

    public static Task runGlobalLater(Plugin plugin, Runnable runnable, long delayTicks) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object globalScheduler = Bukkit.getServer().getClass().getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
            // The global and region schedulers take delays in ticks, so delayTicks passes through
            // unchanged, unlike the async variants.
            Method run = globalScheduler.getClass().getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            Object task = run.invoke(globalScheduler, plugin, (Consumer<Object>) t -> runnable.run(), delayTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run delayed Folia global task.", e);
        }
    }

    public static Task runGlobalTimer(Plugin plugin, Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object globalScheduler = Bukkit.getServer().getClass().getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
            // runAtFixedRate takes the initial delay and then the period, both in ticks, in the
            // same order as Bukkit's runTaskTimer.
            Method run = globalScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
            Object task = run.invoke(globalScheduler, plugin, (Consumer<Object>) t -> runnable.run(), initialDelayTicks, periodTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run repeating Folia global task.", e);
        }
    }

    /**
     * A region scheduler needs a world, so a null location or a location without a world is sent
     * to the global scheduler. On Bukkit the location is ignored and the task runs on the main
     * thread.
     */
    public static Task runRegion(Plugin plugin, Location location, Runnable runnable) {
        if (location == null || location.getWorld() == null) return runGlobal(plugin, runnable);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return new BukkitTaskHandle(task);
        }

        try {
            Object regionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            // The region run overload is chosen by its exact parameter types, so the Consumer must
            // be passed in third position.
            Method run = regionScheduler.getClass().getMethod("run", Plugin.class, Location.class, Consumer.class);
            Object task = run.invoke(regionScheduler, plugin, location, (Consumer<Object>) t -> runnable.run());
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run Folia region task.", e);
        }
    }

    public static Task runRegionLater(Plugin plugin, Location location, Runnable runnable, long delayTicks) {
        if (location == null || location.getWorld() == null) return runGlobalLater(plugin, runnable, delayTicks);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object regionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            Method run = regionScheduler.getClass().getMethod("runDelayed", Plugin.class, Location.class, Consumer.class, long.class);
            Object task = run.invoke(regionScheduler, plugin, location, (Consumer<Object>) t -> runnable.run(), delayTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run delayed Folia region task.", e);
        }
    }

    public static Task runRegionTimer(Plugin plugin, Location location, Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (location == null || location.getWorld() == null) return runGlobalTimer(plugin, runnable, initialDelayTicks, periodTicks);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object regionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            Method run = regionScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, Location.class, Consumer.class, long.class, long.class);
            Object task = run.invoke(regionScheduler, plugin, location, (Consumer<Object>) t -> runnable.run(), initialDelayTicks, periodTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run repeating Folia region task.", e);
        }
    }

    /**
     * Overload keyed by chunk coordinates rather than a Location; callers pass chunk indices, so a
     * block at x = 100 lies in chunk 6 (100 >> 4). A null world falls back to the global
     * scheduler.
     */
    public static Task runRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable) {
        if (world == null) return runGlobal(plugin, runnable);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return new BukkitTaskHandle(task);
        }

        try {
            Object regionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            // The parameter list must match the chunk overload exactly, with int.class for the
            // primitive chunk arguments.
            Method run = regionScheduler.getClass().getMethod("run", Plugin.class, World.class, int.class, int.class, Consumer.class);
            Object task = run.invoke(regionScheduler, plugin, world, chunkX, chunkZ, (Consumer<Object>) t -> runnable.run());
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run Folia chunk-region task.", e);
        }
    }

    public static Task runRegionLater(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable, long delayTicks) {
        if (world == null) return runGlobalLater(plugin, runnable, delayTicks);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object regionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            Method run = regionScheduler.getClass().getMethod("runDelayed", Plugin.class, World.class, int.class, int.class, Consumer.class, long.class);
            Object task = run.invoke(regionScheduler, plugin, world, chunkX, chunkZ, (Consumer<Object>) t -> runnable.run(), delayTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run delayed Folia chunk-region task.", e);
        }
    }

    public static Task runRegionTimer(Plugin plugin, World world, int chunkX, int chunkZ, Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (world == null) return runGlobalTimer(plugin, runnable, initialDelayTicks, periodTicks);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object regionScheduler = Bukkit.getServer().getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            Method run = regionScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, World.class, int.class, int.class, Consumer.class, long.class, long.class);
            Object task = run.invoke(regionScheduler, plugin, world, chunkX, chunkZ, (Consumer<Object>) t -> runnable.run(), initialDelayTicks, periodTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run repeating Folia chunk-region task.", e);
        }
    }

    /**
     * On Folia the scheduler is fetched from the entity itself through getScheduler, so the task
     * is tied to that entity rather than to a fixed location. A null entity falls back to the
     * global scheduler.
     */
    public static Task runEntity(Plugin plugin, Entity entity, Runnable runnable) {
        if (entity == null) return runGlobal(plugin, runnable);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return new BukkitTaskHandle(task);
        }

        try {
            Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
            Method run = entityScheduler.getClass().getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            // The third argument is the callback for a retired entity; passing null means nothing
            // extra runs in that case. If the scheduler returns null, the handle wraps null and
            // reports itself as cancelled.
            Object task = run.invoke(entityScheduler, plugin, (Consumer<Object>) t -> runnable.run(), null);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run Folia entity task.", e);
        }
    }

    public static Task runEntityLater(Plugin plugin, Entity entity, Runnable runnable, long delayTicks) {
        if (entity == null) return runGlobalLater(plugin, runnable, delayTicks);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
            // The delayed entity overload puts the retired callback before the delay, so null sits
            // in the third position here too.
            Method run = entityScheduler.getClass().getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class);
            Object task = run.invoke(entityScheduler, plugin, (Consumer<Object>) t -> runnable.run(), null, delayTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run delayed Folia entity task.", e);
        }
    }

    public static Task runEntityTimer(Plugin plugin, Entity entity, Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (entity == null) return runGlobalTimer(plugin, runnable, initialDelayTicks, periodTicks);

        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
            Method run = entityScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
            Object task = run.invoke(entityScheduler, plugin, (Consumer<Object>) t -> runnable.run(), null, initialDelayTicks, periodTicks);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run repeating Folia entity task.", e);
        }
    }

    /**
     * On Bukkit the task runs off the main thread; on Folia it is handed to the async scheduler to
     * start immediately.
     */
    public static Task runAsync(Plugin plugin, Runnable runnable) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
            return new BukkitTaskHandle(task);
        }

        try {
            Object asyncScheduler = Bukkit.getServer().getClass().getMethod("getAsyncScheduler").invoke(Bukkit.getServer());
            Method run = asyncScheduler.getClass().getMethod("runNow", Plugin.class, Consumer.class);
            Object task = run.invoke(asyncScheduler, plugin, (Consumer<Object>) t -> runnable.run());
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run Folia async task.", e);
        }
    }

    public static Task runAsyncLater(Plugin plugin, Runnable runnable, long delayTicks) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, runnable, delayTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object asyncScheduler = Bukkit.getServer().getClass().getMethod("getAsyncScheduler").invoke(Bukkit.getServer());
            // The async scheduler measures time in real time units, not ticks, so the delay is
            // converted: 40 ticks becomes 2000 ms.
            Method run = asyncScheduler.getClass().getMethod("runDelayed", Plugin.class, Consumer.class, long.class, TimeUnit.class);
            Object task = run.invoke(asyncScheduler, plugin, (Consumer<Object>) t -> runnable.run(), ticksToMillis(delayTicks), TimeUnit.MILLISECONDS);
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run delayed Folia async task.", e);
        }
    }

    public static Task runAsyncTimer(Plugin plugin, Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, initialDelayTicks, periodTicks);
            return new BukkitTaskHandle(task);
        }

        try {
            Object asyncScheduler = Bukkit.getServer().getClass().getMethod("getAsyncScheduler").invoke(Bukkit.getServer());
            Method run = asyncScheduler.getClass().getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class);
            // Both values are converted separately; an initial delay of 20 ticks and a period of
            // 100 ticks become 1000 ms and 5000 ms.
            Object task = run.invoke(
                    asyncScheduler,
                    plugin,
                    (Consumer<Object>) t -> runnable.run(),
                    ticksToMillis(initialDelayTicks),
                    ticksToMillis(periodTicks),
                    TimeUnit.MILLISECONDS
            );
            return new FoliaTaskHandle(task);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to run repeating Folia async task.", e);
        }
    }

    /**
     * Cancels every non-null handle in the iterable; a null iterable does nothing.
     */
    public static void cancelTasks(Iterable<Task> tasks) {
        if (tasks == null) return;
        for (Task task : tasks) {
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Uses 50 ms per tick, the length of a tick at 20 ticks per second; negative input is clamped,
     * so -5 ticks becomes 0 ms.
     */
    private static long ticksToMillis(long ticks) {
        return Math.max(0L, ticks * 50L);
    }

    /**
     * Class.forName also initializes the class; any Throwable, such as ClassNotFoundException or a
     * LinkageError, is treated as the class being absent.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shared handle returned by every run method, so callers can cancel or query a task without
     * knowing which scheduler created it.
     */
    public interface Task {
        void cancel();

        boolean isCancelled();
    }

    /**
     * Wraps a BukkitTask; a null task is treated as already cancelled.
     */
    private static final class BukkitTaskHandle implements Task {
        private final BukkitTask task;

        private BukkitTaskHandle(BukkitTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            if (task != null) {
                task.cancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return task == null || task.isCancelled();
        }
    }

    /**
     * Holds Folia's task object as a plain Object, with cancel and isCancelled found by reflection
     * on each call. The cancelled flag records a local cancel so later queries skip reflection.
     */
    private static final class FoliaTaskHandle implements Task {
        private final Object task;
        private boolean cancelled;

        private FoliaTaskHandle(Object task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            // A null task or a repeated cancel only sets the flag, so calling cancel more than
            // once is harmless.
            if (task == null || cancelled) {
                cancelled = true;
                return;
            }
            try {
                Method cancel = task.getClass().getMethod("cancel");
                // Folia's task classes are not public, so the call needs access granted.
                cancel.setAccessible(true);
                cancel.invoke(task);
            } catch (Throwable ignored) {
            }
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            // A local cancel or a null task answers true without asking the scheduler.
            if (cancelled || task == null) return true;
            try {
                Method isCancelled = task.getClass().getMethod("isCancelled");
                isCancelled.setAccessible(true);
                Object result = isCancelled.invoke(task);
                // A result that is not a Boolean, or any reflection failure below, reads as not
                // cancelled.
                return result instanceof Boolean && (Boolean) result;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
