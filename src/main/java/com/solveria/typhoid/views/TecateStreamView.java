/*
 * Declares what a view that shows one incoming stream must support: connection callbacks, holding
 * the stream and its room id, volume updates, audio silencing, live state, stream metadata, debug
 * info display, and attaching or detaching a TextureView.
 */
package com.solveria.typhoid.views;

import android.view.TextureView;

import com.solveria.typhoid.IncomingStream;
import com.solveria.typhoid.Tecate;

public interface TecateStreamView {
    public void onReconnecting();
    public void setIncomingStream(IncomingStream is);
    public IncomingStream getIncomingStream();
    public void onConnected();
    public boolean needVolumeUpdate();
    public void handleVolumeUpdate(float vol);
    public void setLive(boolean live);
    public String getRoomId();
    public boolean isAudioSilenced();
    public void setAudioSilenced(boolean audioSilenced);
    public void handleStreamMetadata(Tecate.StreamMetadata metadata);
    public void updateDebugInfo(IncomingStream.StreamInfo info);
    public boolean isShowingDebugInfo();
    public void setDebugInfoVisible(boolean visible);
    public void attachStream(TextureView view);
    public void detachStream();
}
