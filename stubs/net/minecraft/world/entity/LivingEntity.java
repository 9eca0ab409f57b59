// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity): health, effects, equipment and attributes; posts the living events.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final float MAX_HEALTH = 20.0F;

    public float xxa;
    public float zza;
    public boolean swinging;

    private float health = MAX_HEALTH;
    private boolean fallFlying;
    private boolean climbing;
    private boolean sleeping;
    private boolean usingItem;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    /**
     * Fixed at 20 here; Minecraft reads the max health attribute, so modifiers change it.
     */
    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Posts LivingIncomingDamageEvent; unless canceled or reduced to nothing, takes the event's amount from health. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive()) {
            return false;
        }
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return false;
        }
        // No armor, absorption or hurt cooldown here: the whole event amount comes off health,
        // unlike Minecraft.
        setHealth(health - event.getAmount());
        return true;
    }

    /** Posts LivingFallEvent; deals ceil((distance - 3) * multiplier) with the event's values. */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (event.isCanceled()) {
            return false;
        }
        // Safe distance fixed at 3; Minecraft reads the safe fall distance attribute and jump
        // boost.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) {
            return false;
        }
        hurt(source, damage);
        return true;
    }

    /** Sets the jump speed (plus a forward boost when sprinting), then posts LivingJumpEvent. */
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Fixed 0.42 replaces the vertical speed; Minecraft takes the jump strength attribute with
        // block and jump boost factors.
        setDeltaMovement(motion.x, 0.42D, motion.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            setDeltaMovement(getDeltaMovement().add(-Math.sin(yaw) * 0.2D, 0.0D, Math.cos(yaw) * 0.2D));
        }
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the slot; posts LivingEquipmentChangeEvent when it differs from the old one. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack from = getItemBySlot(slot);
        equipment.put(slot, stack);
        if (!ItemStack.matches(from, stack)) {
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, from, stack));
        }
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Replaces any instance of the same effect outright; Minecraft merges with it and can
        // refuse the effect.
        effects.put(effect.getEffect(), effect);
        if (effect.is(MobEffects.GLOWING)) {
            setGlowingTag(true);
        }
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        if (effects.remove(effect) == null) {
            return false;
        }
        if (effect.equals(MobEffects.GLOWING)) {
            setGlowingTag(false);
        }
        return true;
    }

    /** This entity's instance of the attribute, made on first use. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public boolean onClimbable() {
        return climbing;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    /** True when no solid block lies on the line between both eye positions (sampled every 0.25). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        Vec3 step = to.subtract(from);
        // Samples points instead; Minecraft ray-casts block collision shapes and gives false
        // beyond 128 blocks.
        int steps = Math.max(1, (int) Math.ceil(step.length() / 0.25D));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(step.scale((double) i / steps));
            if (level().getBlockState(BlockPos.containing(point.x, point.y, point.z)).isSolid()) {
                return false;
            }
        }
        return true;
    }
}
