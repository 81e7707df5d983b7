// Sprites, shards and lines: vertices in pixels, mapped to GL by uMVP_Matrix (GLView.pushMatrix).
uniform mat4 uMVP_Matrix;
attribute vec4 aPosition;
attribute vec4 aColor;
attribute vec2 aTex;
varying vec4 vColor;
varying vec2 vTex;
varying vec2 vPos;

void main() {
    vColor = aColor;
    vTex = aTex;
    vPos = aPosition.xy;
    gl_Position = uMVP_Matrix * aPosition;
}
