/*
 * Turns world positions into GUI pixel coordinates. capture stores the combined projection and
 * model-view matrix, the camera position and the partial tick from the AFTER_LEVEL render stage.
 * project prefers those stored values and, when they give no usable point, estimates from the live
 * camera's look, up and left vectors and the field-of-view option. The static state is shared by
 * all callers, and once captured stays true, so later calls use the last captured frame.
 */
package net.renvatro.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ResonanceWorldProjection {
    /**
     * One matrix is reused and overwritten on each capture.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();

    private static Vec3 cameraPosition = Vec3.ZERO;
    private static float partialTick;
    private static boolean captured;

    private ResonanceWorldProjection() {
    }

    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // projectCaptured subtracts the stored camera position before transforming, so this matrix
        // is applied to camera-relative coordinates.
        VIEW_PROJECTION.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        cameraPosition = event.getCamera().getPosition();
        partialTick = event.getCamera().getPartialTickTime();
        captured = true;
    }

    public static float partialTick() {
        if (captured) {
            return partialTick;
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Before anything is captured, an uninitialised camera yields a partial tick of 1.0.
        return camera.isInitialized() ? camera.getPartialTickTime() : 1.0f;
    }

    public static ScreenPoint project(Vec3 worldPoint, int width, int height) {
        if (captured) {
            ScreenPoint exact = projectCaptured(worldPoint, width, height);
            if (exact != null) {
                return exact;
            }
        }
        // Approximate from the live camera when the captured matrices give no usable point.
        return projectFromCamera(worldPoint, width, height);
    }

    private static ScreenPoint projectCaptured(Vec3 worldPoint, int width, int height) {
        Vector4f clip = new Vector4f(
                (float) (worldPoint.x - cameraPosition.x),
                (float) (worldPoint.y - cameraPosition.y),
                (float) (worldPoint.z - cameraPosition.z),
                1.0f
        );
        VIEW_PROJECTION.transform(clip);
        // A w at or near zero, or negative, means the point is on or behind the camera plane; null
        // makes project fall back to the camera estimate.
        if (!Float.isFinite(clip.w) || clip.w <= 0.00001f) {
            return null;
        }
        double ndcX = clip.x / clip.w;
        double ndcY = clip.y / clip.w;
        double ndcZ = clip.z / clip.w;
        if (!Double.isFinite(ndcX) || !Double.isFinite(ndcY) || !Double.isFinite(ndcZ)) {
            return null;
        }
        // Normalised x in -1 to 1 maps to 0 to width, and y is flipped because screen y grows
        // downward; ndcX 0.5 on a 400 px wide screen gives 300.
        return new ScreenPoint(
                (ndcX * 0.5 + 0.5) * width,
                (0.5 - ndcY * 0.5) * height,
                ndcZ
        );
    }

    private static ScreenPoint projectFromCamera(Vec3 worldPoint, int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (!camera.isInitialized()) {
            return null;
        }

        Vec3 cameraPos = camera.getPosition();
        double rx = worldPoint.x - cameraPos.x;
        double ry = worldPoint.y - cameraPos.y;
        double rz = worldPoint.z - cameraPos.z;

        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();

        // Depth is the distance along the view direction; points within 0.05 blocks or behind the
        // camera give no result.
        double depth = rx * look.x() + ry * look.y() + rz * look.z();
        if (depth <= 0.05) {
            return null;
        }

        // Negating the left component gives the rightward offset, which matches screen x growing
        // to the right.
        double horizontal = -(rx * left.x() + ry * left.y() + rz * left.z());
        double vertical = rx * up.x() + ry * up.y() + rz * up.z();
        double fov = minecraft.options.fov().get();
        // The focal length comes from the vertical field of view: a fov of 70 with a height of 240
        // gives 240 / (2 * tan 35°), about 171.4 px.
        double focalLength = height / (2.0 * Math.tan(Math.toRadians(fov) * 0.5));

        return new ScreenPoint(
                width * 0.5 + horizontal / depth * focalLength,
                height * 0.5 - vertical / depth * focalLength,
                depth
        );
    }

    public record ScreenPoint(double x, double y, double depth) {
        /**
         * Inclusive bounds; a point exactly margin pixels outside an edge still counts as near.
         */
        public boolean nearScreen(int width, int height, int margin) {
            return x >= -margin && x <= width + margin && y >= -margin && y <= height + margin;
        }
    }
}
