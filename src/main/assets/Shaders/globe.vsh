// Globe tiles: the earth texture cut into 32 x 16 tiles, each a quad centred on its anchor.
// aPosition_without_matrix is the corner's offset from the tile centre (+-w/2, +-h/2 px), uVal0 the
// tile's column (-16..15) and uVal1 its row (-8..7) from the centre. uTime morphs the flat map (0)
// into the sphere (1) of the same width.
uniform mat4 uMVP_Matrix;
uniform float uTime;
uniform float uVal0;
uniform float uVal1;
attribute vec4 aPosition_without_matrix;
attribute vec4 aColor;
attribute vec2 aTex;
varying vec4 vColor;
varying vec2 vTex;
varying float vLight;

void main() {
    vec2 corner = aPosition_without_matrix.xy;
    vec2 size = 2.0 * abs(corner);
    vec2 cell = vec2(uVal0, uVal1) + 0.5 + 0.5 * sign(corner);
    vec3 flatPos = vec3(cell * size, 0.0);
    float radius = 16.0 * size.x / 3.1415927;
    float lon = cell.x * 0.19634954;
    float lat = -cell.y * 0.19634954;
    vec3 sphere = radius * vec3(cos(lat) * sin(lon), -sin(lat), cos(lat) * cos(lon));
    vColor = aColor;
    vTex = aTex;
    vLight = mix(1.0, 0.35 + 0.65 * max(cos(lat) * cos(lon), 0.0), uTime);
    gl_Position = uMVP_Matrix * vec4(mix(flatPos, sphere, uTime), 1.0);
}
