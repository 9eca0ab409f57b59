// Stand-in for Minecraft's BeaconBlockEntity (net.minecraft.world.level.block.entity): a beacon whose beam needs a base and open sky.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class BeaconBlockEntity extends BlockEntity {
    private static final int WHITE = 0xFFFFFF;

    public BeaconBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }

    /** One white section when the block below is a beacon base block and the sky is open above; else none. */
    public List<BeaconBeamSection> getBeamSections() {
        // Worked out on each call from the block below; Minecraft fills the sections during the
        // beacon's tick.
        if (level != null
                && level.getBlockState(worldPosition.below()).is(BlockTags.BEACON_BASE_BLOCKS)
                && level.canSeeSky(worldPosition.above())) {
            return List.of(new BeaconBeamSection(WHITE));
        }
        return List.of();
    }

    public static class BeaconBeamSection {
        private final int color;

        public BeaconBeamSection(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
