// The wrongly picked shape: its fill throbs towards red with uVal0, the shape's pulse value.
precision mediump float;
uniform sampler2D uTex;
uniform float uVal0;
varying vec4 vColor;
varying vec2 vTex;

void main() {
    vec4 c = texture2D(uTex, vTex) * vColor;
    gl_FragColor = vec4(mix(c.rgb, vec3(1.0, 0.0, 0.0), abs(sin(uVal0 * 3.1415927))), c.a);
}
