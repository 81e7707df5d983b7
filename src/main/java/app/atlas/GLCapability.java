package app.atlas;

import android.opengl.GLES20;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import app.log.AdLog;
import app.view.AppUtils;

import mobi.teldebex.gamelib.GLView;

/**
 * A linked shader program with the locations of the attributes and uniforms the renderer feeds
 * (aPosition, aColor, aTex, aPosition_without_matrix; uMVP_Matrix, uTex, uVal0, uTime, uVal1).
 * The statics hold the program table (index = mode) and the matrix last sent to the shaders.
 */
public class GLCapability {
    public static boolean ready;
    /** The matrix the shaders use, copied in by GLView.pushMatrix/popMatrix before the first program exists. */
    public static final float[] currentMatrix = new float[16];
    /**
     * Index = mode. Several modes may hold the same GLCapability, which is why release
     * deduplicates.
     */
    public static GLCapability[] programs;
    /** The base program, set by useProgram. */
    public static int programIndex;
    /** The mode screens return to after a special one. */
    public static int previousMode;

    public final int program;
    /**
     * Each is -1 when the linked program has no active variable of that name.
     */
    public final int aPosition, aColor, aTex, uMatrix, uTex, uVal0, uTime, uVal1, aPositionRaw;

    public GLCapability(int program) {
        this.program = program;
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aColor = GLES20.glGetAttribLocation(program, "aColor");
        aTex = GLES20.glGetAttribLocation(program, "aTex");
        uMatrix = GLES20.glGetUniformLocation(program, "uMVP_Matrix");
        uTex = GLES20.glGetUniformLocation(program, "uTex");
        uVal0 = GLES20.glGetUniformLocation(program, "uVal0");
        uTime = GLES20.glGetUniformLocation(program, "uTime");
        uVal1 = GLES20.glGetUniformLocation(program, "uVal1");
        aPositionRaw = GLES20.glGetAttribLocation(program, "aPosition_without_matrix");
    }

    /** GL state every program relies on: alpha blending. */
    public static void init() {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Sets the normal blend function alongside enabling blending.
        TextureAtlasManager.endShadow();
    }

    /** Compiles the vertex and fragment shader assets and links them; null if either fails. */
    public static GLCapability loadProgram(String vertexPath, String fragmentPath) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vertexPath);
        // The fragment shader is skipped when the vertex one failed, so fs == 0 covers both
        // failures.
        int fs = vs == 0 ? 0 : compile(GLES20.GL_FRAGMENT_SHADER, fragmentPath);
        if (fs == 0) {
            // vs may be 0 here, and GL ignores deleting shader 0.
            GLES20.glDeleteShader(vs);
            return null;
        }
        // May be 0 on failure; the attach and link errors then surface in the check below.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // The shaders go with the program from here on.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Either a failed creation or a failed link gives null. The shaders are already deleted at
        // this point.
        if (program == 0 || status[0] == 0) {
            AdLog.error("GLCapability", vertexPath + "+" + fragmentPath + ": " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return null;
        }
        return new GLCapability(program);
    }

    private static int compile(int type, String path) {
        byte[] source = AppUtils.loadAssetBytes(path, 0);
        // A missing asset returns 0 without creating a shader.
        int shader = source == null ? 0 : GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, new String(source, StandardCharsets.UTF_8));
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            AdLog.error("GLCapability", path + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Makes the program the base one and switches to it. */
    public static void useProgram(int index) {
        // Both are set, so returning to previousMode afterwards lands on this base program.
        programIndex = previousMode = index;
        enable(index);
    }

    /** Switches to the program of that mode and hands the renderer its locations and the current matrix. */
    public static void enable(int mode) {
        // mode must index a non-null entry of programs, or this throws.
        GLCapability p = programs[mode];
        GLES20.glUseProgram(p.program);
        // Locations differ per program, so the renderer gets them again on every switch.
        GLView.ProgramInitShadersProgram(p.program, p.aPosition, p.aColor, p.aTex, p.uMatrix, p.uTex, p.uVal0, p.uTime, p.uVal1, p.aPositionRaw);
        // Uniforms belong to the program, so the new program needs the current matrix sent again.
        GLView.ProgramInitMatrixVP(currentMatrix);
    }

    /** The program's first parameter (uVal0), e.g. the x offset of the pulse effect. */
    public static void setOffset(float value) {
        GLView.ProgramSetParam1(value);
    }

    /** Deletes the programs (failed ones share the fallback). */
    public static void release() {
        if (programs == null) {
            return;
        }
        // Keyed by GL name, so a program shared by several modes is deleted once.
        HashSet<Integer> deleted = new HashSet<Integer>();
        for (GLCapability p : programs) {
            if (p != null && deleted.add(p.program)) {
                GLES20.glDeleteProgram(p.program);
            }
        }
        // A second call returns early instead of deleting the names again.
        programs = null;
    }
}
