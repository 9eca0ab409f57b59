// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's copy of the world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** A client-side level: isClientSide() is true. */
    public ClientLevel() {
        super(true);
    }
}
