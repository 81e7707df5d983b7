// The texture tinted by the vertex colour (untextured quads get a white texture).
precision mediump float;
uniform sampler2D uTex;
varying vec4 vColor;
varying vec2 vTex;

void main() {
    gl_FragColor = texture2D(uTex, vTex) * vColor;
}
