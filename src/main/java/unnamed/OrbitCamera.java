/*
 * Moves a camera over a terrain scene and keeps its eye and look-at target in step. The
 * touch-style methods (pan, applyFrame, rotateYaw, changePitch) change the position or angles
 * under the object lock and set needsUpdate. The run loop, on its own thread, wakes about every 50
 * ms and, when needsUpdate is set, clamps the eye height against the terrain. It then calls
 * updateCamera, which recomputes the target and pushes eye and target to the renderer and the
 * scene. pauseLock with the paused flag can hold the loop at the end of an iteration until resume
 * is called.
 */
package unnamed;

import android.os.SystemClock;

public class OrbitCamera implements Runnable {
    public final MapRenderer renderer;
    public final TileMap scene;
    public final Vector3 position = new Vector3(0, 0, 0);
    public final Vector3 target = new Vector3(300, 0, 0);
    public final Vector3 scratch = new Vector3();
    public final Object pauseLock = new Object();
    public float heightOffset;
    public float yaw = (float) (Math.PI / 2);
    public float pitch = 3.9f;
    /**
     * Field initializers run in order, so this uses the starting points (0,0,0) and (300,0,0) and
     * gives 300.
     */
    public float distance = (float) Math.sqrt(target.distanceSquared(position));
    public boolean needsUpdate = true;
    public boolean running = true;
    public boolean paused = false;

    public OrbitCamera(MapRenderer renderer, TileMap scene, float x, float z, float height) {
        this.renderer = renderer;
        this.scene = scene;
        position.z = z;
        position.x = x;
        heightOffset = height;
    }

    public synchronized void applyFrame(float delta) {
        scratch.copyFrom(target);
        scratch.subtract(position);
        scratch.normalize();
        scratch.scale(delta);
        // Moving the eye and the target by the same step keeps their offset unchanged.
        position.addVector(scratch);
        target.addVector(scratch);
        needsUpdate = true;
    }

    public synchronized void pan(float dx, float dy) {
        if (dx != 0 || dy != 0) {
            float speed = heightOffset;
            scratch.reset();
            // Pan speed scales with the camera's height above the ground: with heightOffset 500,
            // dx 10 moves 5 units along x.
            scratch.add(dx * speed / 1000, 0, dy * speed / 1000);
            position.addVector(scratch);
            target.addVector(scratch);
            needsUpdate = true;
        }
    }

    public void stop() {
        running = false;
        if (scene != null) {
            scene.cancel();
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public synchronized void rotateYaw(float delta) {
        if (delta != 0) {
            yaw += delta;
            // Yaw is kept in [0, 2π] radians, so it cannot grow without bound while rotating.
            if (yaw > (float) (Math.PI * 2)) {
                yaw -= (float) (Math.PI * 2);
            } else if (yaw < 0) {
                yaw += (float) (Math.PI * 2);
            }
            float horizontal = (float) Math.cos(pitch);
            float x = -horizontal * (float) Math.cos(yaw);
            float y = -(float) Math.sin(pitch);
            float z = -horizontal * (float) Math.sin(yaw);
            // The eye is placed on a sphere of radius distance around the target, so rotating
            // orbits the current look-at point.
            scratch.set(x, y, z);
            scratch.scale(distance);
            scratch.addVector(target);
            position.copyFrom(scratch);
            needsUpdate = true;
        }
    }

    public synchronized void changePitch(float delta) {
        if (delta != 0) {
            pitch += delta;
            needsUpdate = true;
            // Pitch is held to [3.2, 4.3] radians, where its sine stays negative, so updateCamera
            // always looks downward and never divides by zero. The eye is not moved here; the run
            // loop picks up the change through needsUpdate.
            if (pitch > 4.3f) {
                pitch = 4.3f;
            } else if (pitch < 3.2f) {
                pitch = 3.2f;
            }
        }
    }

    public synchronized void startScene() {
        scene.pause();
    }

    public synchronized void refreshView() {
        scene.resume();
        updateCamera();
    }

    public final synchronized void updateCamera() {
        float horizontal = (float) Math.cos(pitch);
        float y = (float) Math.sin(pitch);
        scratch.set(horizontal * (float) Math.cos(yaw), y, horizontal * (float) Math.sin(yaw));
        // The distance is chosen so the target lands heightOffset below the eye. At pitch 3.9, sin
        // is about −0.687, so a 500 offset gives a distance of about 727, and the target's y is
        // the eye's y minus 500.
        distance = Math.abs(heightOffset / y);
        scratch.scale(distance);
        scratch.addVector(position);
        target.copyFrom(scratch);
        renderer.setEye(position.x, position.y, position.z);
        renderer.setTarget(target.x, target.y, target.z);
        scene.onRotate(position.x, position.y, position.z, yaw);
        needsUpdate = false;
    }

    @Override
    public void run() {
        // The eye starts heightOffset above the terrain under it.
        position.y = scene.getHeightAt(position.x, position.z) + heightOffset;
        while (running) {
            long start = SystemClock.uptimeMillis();
            if (needsUpdate) {
                float height = scene.getHeightAt(position.x, position.z);
                // Before each update, the eye is kept between 200 and 1500 above the terrain, and
                // heightOffset is set again from the clamped height.
                if (position.y < height + 200) {
                    position.y = height + 200;
                }
                if (position.y > height + 1500) {
                    position.y = height + 1500;
                }
                heightOffset = position.y - height;
                updateCamera();
            }
            long elapsed = SystemClock.uptimeMillis() - start;
            // Sleeping only for what remains of 50 ms keeps a steady rate. An interrupt just
            // shortens one sleep.
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (InterruptedException e) {
                }
            }
            synchronized (pauseLock) {
                if (paused) {
                    // The loop waits here for as long as paused is set, and resume wakes it with
                    // notifyAll.
                    while (paused) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }
}
