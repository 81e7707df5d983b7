/*
 * Drives a globe view through numbered states. update(ms) turns a requested targetState into
 * tweens on the five animator channels, swaps the terrain texture when the selection changes,
 * advances the tweens and writes the resulting rotation, latitude and scale into the camera
 * transform. draw() then reads the same channels to scroll a tiled background, draw a 32-by-16
 * grid of globe tiles through the model matrix and add a halo on top. Channel 0 is a zoom offset
 * added to tileScale, 1 is passed to the shader as time, 2 is longitude in degrees, 3 is latitude
 * and 4 scales the halo. update must run before draw so that rotationIndex and the transform match
 * the tween values.
 */
package app.earth;

import android.opengl.GLES20;

import app.atlas.GLCapability;
import app.atlas.GradientSprite;
import app.atlas.TextureAtlasManager;
import app.map.CameraParamsPanel;
import app.map.MapData;
import app.ui.dialog.TouchControl;
import app.view.anim.EasingTween;
import app.view.anim.KeyframeTween;
import app.view.anim.Tween;
import app.view.anim.TweenSet;

import mobi.teldebex.gamelib.GLView;

/**
 * Earth rendering class. Draws the {@link EarthScene} and animates the camera around it.
 */
public class EarthRenderer {
    /**
     * Camera transform shared with planetTransform; draw pushes it as the matrix for the globe
     * tiles, and update rewrites it every call.
     */
    public final GradientSprite model;

    /**
     * State applied by the last update, or -1 before any. draw adds the noise spots only in state
     * 4, and update uses it to chain follow-up states and to re-aim after a selection change.
     */
    public int previousState;

    public final TweenSet animator;

    /**
     * The requested state, applied on the next update. -1 means no change.
     */
    public int targetState = -1;

    /**
     * Index of the longitude column (one of 32) that the current rotation points at.
     */
    public int rotationIndex= 0;

    /**
     * The loaded terrain texture. It is freed when the texture of another region gets loaded.
     */
    public int loadedTexture = -1;

    /**
     * The index of the loaded terrain texture. Equal to the terrain's region index.
     */
    public int loadedIndex = -1;

    /**
     * Scene manager.
     */
    public final EarthScene planet = new EarthScene();
    public CameraParamsPanel planetTransform;
    /**
     * Index of the currently selected region. -1 means the selected region is the planet.
     */
    public int selectedIndex = -1;

    /**
     * Index of the actually rendered region.
     */
    public int currentIndex = -1;

    /**
     * Constructor.
     * @param scaleListener listener passed on to the camera panel.
     */
    public EarthRenderer(TouchControl.Listener scaleListener) {
        previousState = -1;

        planetTransform = new CameraParamsPanel(scaleListener, planet.screenW,
                planet.screenH, planet.centerX,
                planet.centerY, planet.globeScale, planet.tileScale,
                0.0f, 0.0f);
        model = planetTransform.transform;
        animator = new TweenSet();
        resetAnimator();
        targetState = -1;
    }

    /**
     * Draws the scene.
     */
    public void draw() {
        // background tiles, scrolled with the rotation of the globe
        float longitude = animator.valueAt(2);
        float latitude = animator.valueAt(3);
        boolean showNoise = previousState == 4;
        float scroll = planet.spaceScale;
        float tileSize = planet.backgroundTileSize;
        // Each offset is the channel value times spaceScale, wrapped to one tile. Java's % keeps
        // the sign, so a negative longitude gives a negative offset; the -1..1 grid below handles
        // both directions.
        float offsetX = longitude * scroll % tileSize;
        float offsetY = scroll * latitude % tileSize;
        // Rows and columns that start past the bottom or right edge end their loop, and ones that
        // end before zero are skipped.
        for (int row = -1; row <= 1; row++) {
            float y = row * planet.backgroundTileSize + offsetY;
            if (y >= GLView.screenHeight) {
                break;
            }
            if (!(planet.backgroundTileSize + y < 0.0f)) {
                for (int column = -1; column <= 1; column++) {
                    // x subtracts its offset while y adds it, so longitude and latitude scroll the
                    // background in opposite senses on their axes.
                    float x = column * planet.backgroundTileSize + -offsetX;
                    if (x >= GLView.screenWidth) {
                        break;
                    }
                    if (!(planet.backgroundTileSize + x < 0.0f)) {
                        GLView.Sprite2DDraw(planet.space.handle, x, y);
                    }
                }
            }
        }
        if (showNoise) {
            // In state 4 two spot sprites land at new random positions each frame; GL_DST_COLOR,
            // GL_ONE blending gives dst * (1 + src), brightening the pixels beneath.
            GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE);
            GLView.Sprite2DDraw(planet.spot.handle, GLView.random.nextFloat() * GLView.screenWidth,
                    GLView.random.nextFloat() * GLView.screenHeight);
            GLView.Sprite2DDraw(planet.spot.handle, GLView.random.nextFloat() * GLView.screenWidth,
                    GLView.random.nextFloat() * GLView.screenHeight);
            TextureAtlasManager.endShadow();
        }

        // globe mesh
        float time = animator.valueAt(1);
        // rotationIndex can be 32 or more (see update); the +32 and +48 terms with % 32 fold it
        // and the negative sides into 0..31.
        int column = rotationIndex;
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLView.pushMatrix(model);
        GLCapability.enable(3);
        // each step draws the column at offset 'side' and the mirrored one at offset -side - 1
        for (int side = -16; side < 0; side++) {
            // Pairs run from the outer offsets (-16, 15) inward to (-1, 0), so the inner columns
            // are drawn last. With column 0, side -16 maps to tile column 0 and its mirror 15 to
            // (15 + 48) % 32 = 31.
            int tileColumn = (column + 32 + side + 16) % 32;
            for (int row = -8; row < 8; row++) {
                // Every tile sprite is drawn at the origin, so its placement comes from the pushed
                // matrix and these shader parameters: the column offset, the row in -8..7 (row + 8
                // indexes the tile array), and channel 1 as time.
                GLView.ProgramSetParam1(side);
                GLView.ProgramSetParam2(row);
                GLView.ProgramSetTime(time);
                GLView.Sprite2DDraw(planet.tiles[tileColumn][row + 8].handle, 0.0f, 0.0f);
            }
            int mirroredSide = -side - 1;
            int mirroredColumn = (column + mirroredSide + 48) % 32;
            for (int row = -8; row < 8; row++) {
                GLView.ProgramSetParam1(mirroredSide);
                GLView.ProgramSetParam2(row);
                GLView.ProgramSetTime(time);
                GLView.Sprite2DDraw(planet.tiles[mirroredColumn][row + 8].handle, 0.0f, 0.0f);
            }
        }
        // Undoes the setup in reverse: GLCapability goes back to previousMode, the model matrix is
        // popped and culling is turned off.
        GLCapability.enable(GLCapability.previousMode);
        GLView.popMatrix();
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // halo
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLView.Sprite2DDraw(planet.halo.handle, GLView.screenWidth / 2, GLView.screenHeight / 2);
        TextureAtlasManager.endShadow();
    }

    /**
     * Reset animator values.
     */
    public final void resetAnimator() {
        // A zoom offset of -tileScale makes the camera scale tileScale + zoom equal 0, so the
        // globe starts invisible; channel 1 starts at 1, and longitude, latitude and the halo
        // factor start at 0.
        animator.values[0] = -planet.tileScale;
        animator.values[2] = 0.0f;
        animator.values[3] = 0.0f;
        animator.values[1] = 1.0f;
        animator.values[4] = 0.0f;
    }

    /**
     * Starts the tweens that turn and zoom the globe towards the given region.
     */
    public final void setTargetPosition(int selectedIndex, float planetRotation, float mercatorLatitude,
                                   float zoomLevel, float haloAlpha) {

        final float worldWidthDegrees = 360;
        final float worldHeightDegrees = 180;
        // One tile column spans 360 / 32 = 11.25 degrees.
        float worldSlice = worldWidthDegrees / 32;
        // Region x is a column number: column 8 maps to (32 - 8) * 11.25 = 270 degrees. Latitude
        // maps y linearly from -90 at y = 0 through 0 at earthHeight / 2 to 90 at earthHeight.
        float regionCenterLongitude = (32 - (int) MapData.regionCenters[selectedIndex][0]) * worldSlice;
        float regionCenterLatutude = (planet.earthHeight / 2 - MapData.regionCenters[selectedIndex][1]) * -(worldHeightDegrees / 2)  / (planet.earthHeight / 2);

        // Takes the short way round: with target 270 and rotation 10 the distance is 260, so the
        // start becomes 370 and the tween moves by -100; with target 10 and rotation 300 the
        // target becomes 370 and it moves by +70.
        float longitudeDistance = regionCenterLongitude - planetRotation;
        if(longitudeDistance > worldWidthDegrees / 2) {
            planetRotation += worldWidthDegrees;
        } else if(longitudeDistance < -(worldWidthDegrees / 2)) {
            regionCenterLongitude += worldWidthDegrees;
        }

        // Takes 800 ms per 180 degrees of the larger of the two moves, floored at a quarter: 90
        // degrees gives 400 ms, and anything under 45 degrees gives 200 ms.
        int time = (int) (2 * 400 * Math.max(Math.max(Math.abs(regionCenterLongitude - planetRotation),
                Math.abs(regionCenterLatutude - mercatorLatitude)) /  (90 * 2), 0.25f));

        animator.setTween(2, new EasingTween(planetRotation, regionCenterLongitude, time, 5));
        animator.setTween(3, new EasingTween(mercatorLatitude, regionCenterLatutude, time, 5));
        // Zoom ends at tileScale / 2, so the camera scale reaches 1.5 * tileScale, and the halo
        // factor ends at 1.5.
        animator.setTween(0, new EasingTween(zoomLevel, planet.tileScale / 2, time, 1));
        animator.setTween(4, new EasingTween(haloAlpha, 1.5f, time, 1));
    }

    /**
     * Applies at most one pending state change per call, then any selection change, then advances
     * the tweens and rebuilds the transform; last, it may queue the next state for the following
     * call.
     */
    public void update(int ms) {
        if(targetState != -1) {
            // Requesting the active state only clears the request, and running tweens continue. On
            // a change, current values are captured before resetAnimator so that each new tween
            // starts from where the globe is now; longitude is reduced mod 360 so full turns do
            // not pile up.
            if(targetState != previousState) {
                final float currentLongtude = animator.valueAt(2) % 360;
                final float currentLatitude = animator.valueAt(3);
                final float currentZoom = animator.valueAt(0);
                final float currentHaloAlpha = animator.valueAt(4);

                resetAnimator();
                switch (targetState) {
                    case 0:
                        // State 0 grows the globe from scale 0 to tileScale and the halo factor
                        // from 0 to 1 over 1200 ms.
                        animator.setTween(0,
                                new EasingTween(-planet.tileScale,0.0f, 1200, 1));
                        animator.setTween(4,
                                new EasingTween(0.0f, 1.0f, 1200, 1));
                        break;
                    case 1:
                        // State 1 sizes the globe to the screen height. With 1080 px, newZoom =
                        // 0.8 * 1080 / 869.1982 ≈ 0.994; the zoom offset targets newZoom -
                        // tileScale, so the camera scale ends at 0.994, and the halo factor ends
                        // at newZoom / tileScale. Longitude makes a full turn over 8000 ms while
                        // latitude returns to 0 in 2000 ms.
                        float scale = GLView.screenHeight;
                        float newZoom = 0.8f * scale / 869.1982f;
                        float newHaloAlpha = newZoom / planet.tileScale;
                        animator.setTween(2, new EasingTween(currentLongtude,
                                currentLongtude + 360, 8000, true));
                        animator.setTween(3, new EasingTween(currentLatitude, 0,
                                2000, false));
                        animator.setTween(0, new EasingTween(currentZoom,
                                newZoom - planet.tileScale, 2000, 1));
                        animator.setTween(4, new EasingTween(currentHaloAlpha, newHaloAlpha,
                                2000, 1));
                        break;
                    case 2:
                    // States 2 and 3 spin the same way but settle at scale tileScale and halo
                    // factor 1.
                    case 3:
                        animator.setTween(2, new EasingTween(currentLongtude,
                                currentLongtude + 360, 8000, true));
                        animator.setTween(3, new EasingTween(currentLatitude, 0,
                                2000, false));
                        animator.setTween(0, new EasingTween(currentZoom, 0,
                                2000, 1));
                        animator.setTween(4, new EasingTween(currentHaloAlpha, 1,
                                2000, 1));
                        break;
                    case 4:
                        setTargetPosition(selectedIndex, currentLongtude, currentLatitude, currentZoom, currentHaloAlpha);
                        break;
                    case 5:
                        // State 5 runs channel 1 and the halo from 1 to 0 in 400 ms and zooms back
                        // to tileScale at latitude 0. When the rendered region is 0, longitude
                        // also goes to the start of the current column: rotationIndex 24 gives (32
                        // - 24) * 11.25 = 90 degrees. Otherwise it stays where it is.
                        float rotation = (32 - rotationIndex) * 360.0f / 32;
                        float rotationX;
                        if(currentIndex == 0) {
                            rotationX = rotation;
                        } else {
                            rotationX = currentLongtude;
                        }
                        animator.setTween(1, new EasingTween(1, 0, 400, 3));
                        animator.setTween(2, new EasingTween(currentLongtude, rotationX, 400, 1));
                        animator.setTween(3, new EasingTween(currentLatitude,
                                0, 400, 1));
                        animator.setTween(0, new EasingTween(currentZoom,
                                0, 400, 1));
                        animator.setTween(4, new EasingTween(1, 0, 400, 2));
                        break;
                    case 6:
                        // State 6 reverses state 5: channel 1 goes from 0 to 1, longitude and
                        // latitude are held at the column angle and 0, and zoom and halo move to
                        // the screen-height sizing of state 1.
                        float rotationIndexValue = (32 - rotationIndex) * 360.0f / 32;
                        float scaleValue = GLView.screenHeight;
                        float normalizedScale = 0.8f * scaleValue / 869.1982f;
                        float alphaValue = normalizedScale / planet.tileScale;

                        animator.setTween(1, new EasingTween(0, 1, 400, 5));
                        animator.hold(2, rotationIndexValue);
                        animator.hold(3, 0);
                        animator.setTween(0, new EasingTween(currentZoom,
                                normalizedScale - planet.tileScale, 400, 1));
                        animator.setTween(4, new EasingTween(0.0f, alphaValue,
                                400, 1));
                        break;
                    case 7:
                        // State 7 pins channels 1 and 4 at 0 with tweens lasting 100,000,000 ms.
                        animator.tweens[1] = new EasingTween(0, 0, 100_000_000, true);
                        animator.tweens[4] = new EasingTween(0, 0, 100_000_000, true);
                        break;
                }
            }
            // previousState is set even when the state did not change, and the request is cleared
            // so it applies only once.
            previousState = targetState;
            targetState = -1;
        }

        // A selected region loads its own terrain texture and frees the one loaded before, so at
        // most one region texture is held; a selection of -1 uses planet.earthTexture. The mesh is
        // then rebuilt with the chosen texture.
        if(selectedIndex != currentIndex) {
            if (currentIndex != selectedIndex) {
                int texture;
                if (selectedIndex == -1)
                    texture = planet.earthTexture;
                else {
                    if (loadedIndex != -1)
                        TextureAtlasManager.freeAtlas(loadedTexture);
                    loadedTexture = EarthScene.loadTexture("Earth/d/3m" + selectedIndex);
                    loadedIndex = selectedIndex;
                    texture = loadedTexture;
                }
                currentIndex = selectedIndex;
                planet.buildMesh(texture);
            }
            selectedIndex = currentIndex;
            // While the globe is zoomed on a region (state 4), a new selection restarts the
            // approach from the current values toward the new region.
            if (previousState == 4) {
                final float currentLongtude = animator.valueAt(2) % 360;
                final float currentLatitude = animator.valueAt(3);
                final float currentZoom = animator.valueAt(0);
                final float currentHaloAlpha = animator.valueAt(4);
                setTargetPosition(selectedIndex, currentLongtude, currentLatitude, currentZoom, currentHaloAlpha);
            }
        }
        animator.update(ms);

        // The halo size is channel 4 times haloSize, so a halo factor of 0 hides it.
        planet.halo.setScale(animator.valueAt(4) * planet.haloSize);

        float angle = animator.valueAt(2) % 360;
        // Longitude splits into a whole column and a remainder: 100 degrees gives (int)(100 /
        // 11.25) = 8, so rotationIndex = 24, and the remainder of 10 degrees goes to the
        // transform. At 0 degrees rotationIndex is 32, and negative angles give values above 32;
        // draw folds both with % 32.
        rotationIndex = 32 - (int) (angle / 11.25f);
        angle %= 11.25f;
        double radians = Math.toRadians(angle);

        // The remainder moves the globe along a circle of radius globeScale, with x = centerX -
        // sin(a) * globeScale and z = cos(a) * globeScale, while panY turns it by the same angle.
        // Latitude goes to panX, and the scale is tileScale plus the zoom channel.
        planetTransform.rotX = (float) (0 * Math.cos(radians) - Math.sin(radians) * planet.globeScale) + planet.centerX;
        planetTransform.rotZ = (float) (Math.cos(radians) * planet.globeScale + 0 * Math.sin(radians));
        planetTransform.panY = 0 + angle;
        planetTransform.panX = 0 + animator.valueAt(3);
        planetTransform.scale = planet.tileScale + animator.valueAt(0);
        GradientSprite transform = planetTransform.transform;
        transform.setPosition(planetTransform.rotX, planetTransform.rotY, planetTransform.rotZ);
        transform.setScale(planetTransform.scale);
        transform.setAngles(planetTransform.panX, planetTransform.panY);
        transform.update();

        // When animator.dirty is set, states chain: 6 goes to 1, 5 to 7 and 0 to 3, each applied
        // on the next update call.
        if(animator.dirty) {
            switch (previousState) {
                case 6:
                    targetState = 1;
                    break;
                case 5:
                    targetState = 7;
                    break;
                case 0:
                    targetState = 3;
            }
        } else if(previousState == 3) {
            Tween latitudeTween = animator.tweens[3];
            if (!latitudeTween.active) {
                float val = latitudeTween.value;
                int rand = GLView.random.nextInt(90) - 45;
                animator.setTween(3, new KeyframeTween(new float[]{val, rand, rand}, 4000, false));
            }
        }
    }

}
