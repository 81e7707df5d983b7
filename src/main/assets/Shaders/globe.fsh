// Globe tiles: the texture lit by the vertex shader's light.
precision mediump float;
uniform sampler2D uTex;
varying vec4 vColor;
varying vec2 vTex;
varying float vLight;

void main() {
    vec4 c = texture2D(uTex, vTex) * vColor;
    gl_FragColor = vec4(c.rgb * vLight, c.a);
}
