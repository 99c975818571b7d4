/*
 * Holds the parameters of an audio stream, storing the channel layout and sample width as Android
 * AudioFormat constants rather than raw counts. Offset, rate, frame size and frame count are
 * stored as given.
 */
package unnamed;

import android.media.AudioFormat;

public class AudioParams {
    private int channel;
    private int sampleRate;
    private int frameSize;
    private int firstFrameOffset = 0;
    private int format;
    private int frameCount = 0;
    
    public void setBitsPerSample(int bitsPerSample){
        // Any width of 16 bits or more, for example 24, maps to 16-bit PCM. Anything lower,
        // including 0, maps to 8-bit. Until this is called, format stays 0.
        if (bitsPerSample >= 16) {
            format = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            format = AudioFormat.ENCODING_PCM_8BIT;
        }
    }
    
    public int getFormat(){
        return format;
    }

    public void setFirstFrameOffset(int firstFrameOffset) {
        this.firstFrameOffset = firstFrameOffset;
    }

    public int getFirstFrameOffset() {
        return firstFrameOffset;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setChannel(int channel) {
        // Stores a configuration constant, not the count: 2 or more channels give stereo, and 1, 0
        // or a negative value give mono.
        if (channel >= 2) {
            this.channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else {
            this.channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
    }

    public int getChannel() {
        return channel;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getFrameSize() {
        return frameSize;
    }
    
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameCount() {
        return frameCount;
    }
}
