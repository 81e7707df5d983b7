// Blinking buttons: uTime runs 0..1 over 4 s; the alpha pulses four times in that span.
precision mediump float;
uniform sampler2D uTex;
uniform float uTime;
varying vec4 vColor;
varying vec2 vTex;

void main() {
    vec4 c = texture2D(uTex, vTex) * vColor;
    gl_FragColor = vec4(c.rgb, c.a * (0.55 + 0.45 * cos(uTime * 25.132741)));
}
