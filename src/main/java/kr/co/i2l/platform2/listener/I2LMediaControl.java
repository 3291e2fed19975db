/*
 * Declares playback, visibility, teardown and scheme-keyed control calls for a media component.
 */
package kr.co.i2l.platform2.listener;

public interface I2LMediaControl {
    void playVideo();
    void show();
    void hide();
    void destroy();
    void setControl(String scheme, String value);
    void setControl(String scheme);
}
