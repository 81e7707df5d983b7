// Map grid lines and list separators: plain colour.
precision mediump float;
varying vec4 vColor;

void main() {
    gl_FragColor = vColor;
}
