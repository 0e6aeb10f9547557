/* Stand-in for the Android WebRTC library (org.webrtc), whose natives do not load on a desktop JVM:
 * only the members that Voice calls, handing the work on to dev.onvoid.webrtc (webrtc-java). */
package org.webrtc.audio;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public final class JavaAudioDeviceModule implements AudioDeviceModule {
    public final AudioDeviceModuleBase adm;

    private JavaAudioDeviceModule(AudioDeviceModuleBase adm) { this.adm = adm; }

    public static Builder builder(Context c) { return new Builder(); }

    public static final class Builder {
        /** Echo cancelling and noise suppression are the audio source's options on this host. */
        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
        public AudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(new HeadlessAudioDeviceModule()); }
    }
}
