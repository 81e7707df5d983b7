// Waving flag tiles: uTime is the wave phase (0..2 pi), uVal0 the tile index row * 8 + column.
uniform mat4 uMVP_Matrix;
uniform float uTime;
uniform float uVal0;
attribute vec4 aPosition;
attribute vec4 aColor;
attribute vec2 aTex;
varying vec4 vColor;
varying vec2 vTex;

void main() {
    vColor = aColor;
    vTex = aTex;
    float column = mod(uVal0, 8.0);
    vec4 p = aPosition;
    p.y += sin(uTime + column * 0.8 + aPosition.x * 0.01) * 4.0;
    gl_Position = uMVP_Matrix * p;
}
