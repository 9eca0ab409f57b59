// Stand-in for Minecraft's Camera (net.minecraft.client): position and orientation taken from an entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float partialTickTime;
    private boolean initialized;
    private final Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    /** Places the camera at the entity's eyes with its yaw and pitch; the frame is taken at the end of the tick. */
    public void setup(Entity entity) {
        // Minecraft's setup also takes the level, view mode and partial tick; here the entity's
        // current eyes are used.
        position = entity.getEyePosition();
        xRot = entity.getXRot();
        yRot = entity.getYRot();
        partialTickTime = 1.0F;
        float pitch = (float) Math.toRadians(xRot);
        float yaw = (float) Math.toRadians(yRot);
        float sinYaw = (float) Math.sin(yaw);
        float cosYaw = (float) Math.cos(yaw);
        float sinPitch = (float) Math.sin(pitch);
        float cosPitch = (float) Math.cos(pitch);
        // Yaw 0 faces +Z, positive pitch looks down; left = up x look.
        look.set(-sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
        up.set(-sinYaw * sinPitch, cosPitch, cosYaw * sinPitch);
        left.set(cosYaw, 0.0F, sinYaw);
        initialized = true;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Vector3f getLookVector() {
        return look;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }
}
