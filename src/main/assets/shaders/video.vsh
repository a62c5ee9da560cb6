uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 vPosition;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;

void main() {
    v_TexCoordinate = (uSTMatrix * vec4(a_TexCoordinate, 0.0, 1.0)).xy;
    gl_Position = uMVPMatrix * vPosition;
}
