// Button shine: a light band crosses each control as uTime runs up to 1. uVal0/uVal1 are the
// control's negated position, so vPos + (uVal0, uVal1) is the pixel inside the control.
precision mediump float;
uniform sampler2D uTex;
uniform float uTime;
uniform float uVal0;
uniform float uVal1;
varying vec4 vColor;
varying vec2 vTex;
varying vec2 vPos;

void main() {
    vec2 local = vPos + vec2(uVal0, uVal1);
    float shine = max(0.0, 1.0 - abs((local.x + local.y) / 300.0 - uTime * 1.5) * 5.0);
    vec4 c = texture2D(uTex, vTex) * vColor;
    gl_FragColor = vec4(min(c.rgb + shine * 0.5, 1.0), c.a);
}
