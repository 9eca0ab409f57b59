// Stand-in for Minecraft's EntityType (net.minecraft.world.entity): an entity kind with its id and box size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6F, 1.8F);
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("minecraft:armor_stand", 0.5F, 1.975F);
    public static final EntityType<Creeper> CREEPER = new EntityType<>("minecraft:creeper", 0.6F, 1.7F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", 0.25F, 0.25F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = new EntityType<>("minecraft:experience_orb", 0.5F, 0.5F);
    /**
     * Typed Projectile here; Minecraft's ARROW is EntityType<Arrow>.
     */
    public static final EntityType<Projectile> ARROW = new EntityType<>("minecraft:arrow", 0.5F, 0.5F);

    /**
     * Only id and box size here; Minecraft's type also holds eye height and spawn category.
     */
    private final String id;
    private final float width;
    private final float height;

    public EntityType(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return id;
    }
}
