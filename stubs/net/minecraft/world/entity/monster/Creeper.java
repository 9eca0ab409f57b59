// Stand-in for Minecraft's Creeper (net.minecraft.world.entity.monster): a hostile mob; no fuse or explosion.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob implements Enemy {
    public Creeper(Level level) {
        super(EntityType.CREEPER, level);
    }
}
