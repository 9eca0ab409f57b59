// Stand-in for NeoForge's IPayloadContext: the receiving side's player and main-thread work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the main thread (at once in the single-threaded host). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The receiving player: the local player on the client, the sender on the server. */
    Player player();
}
