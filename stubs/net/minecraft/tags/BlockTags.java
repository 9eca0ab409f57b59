// Stand-in for Minecraft's BlockTags (net.minecraft.tags): the vanilla block tag keys the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(ResourceLocation.withDefaultNamespace("leaves"));
    public static final TagKey<Block> BEACON_BASE_BLOCKS = new TagKey<>(ResourceLocation.withDefaultNamespace("beacon_base_blocks"));

    private BlockTags() {
    }
}
