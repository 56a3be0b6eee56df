// Stand-in replacement for org.webrtc on this machine: no EGL here. create() gives a plain object
// whose context is only handed to the codec factories and the renderer stand-ins.
package org.webrtc;

public interface EglBase {
    interface Context {}

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }
}
