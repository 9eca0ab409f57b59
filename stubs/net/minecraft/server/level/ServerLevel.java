// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): the server-side level; records sent particles.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    /** Every sendParticles call, in order. */
    public final List<SentParticles> particles = new ArrayList<>();

    public ServerLevel() {
        super(false);
    }

    /** Records the call and returns the particle count. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // This only records the call and returns the count. Minecraft sends the particles to
        // nearby players and returns how many received them.
        particles.add(new SentParticles(options, x, y, z, count, dx, dy, dz, speed));
        return count;
    }

    /** The server players in this level that are not removed. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    public record SentParticles(ParticleOptions options, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
    }
}
