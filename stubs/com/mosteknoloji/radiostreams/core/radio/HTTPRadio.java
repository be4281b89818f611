// Stand-in for the radio streaming library, which no registry serves: plays an MP3 stream read
// over HTTP, decoded with JLayer and written as 16-bit PCM to an AudioTrack.
package com.mosteknoloji.radiostreams.core.radio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * play() starts at most one worker thread running stream(), and the thread field serves as a
 * shared token: the worker stops once the field no longer matches it, which is how pause() halts
 * it after clearing the field, disconnecting and releasing the track. The track is opened at the
 * first frame's rate and channel count, and each frame is scaled by volume and written
 * little-endian.
 */
public class HTTPRadio extends Radio {
    private final URI uri;
    private float volume = 1;
    private Thread thread;
    private HttpURLConnection connection;
    private AudioTrack track;

    public HTTPRadio(URI uri) throws ProtocolException {
        if (!"http".equalsIgnoreCase(uri.getScheme())) {
            throw new ProtocolException("Unsupported scheme: " + uri.getScheme());
        }
        this.uri = uri;
    }

    @Override
    public synchronized void play() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stream(Thread.currentThread());
            }
        }, "HTTPRadio");
        thread.start();
    }

    @Override
    public synchronized void pause() {
        thread = null;
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    @Override
    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    /** Plays until the stream ends or pause() clears thread; writes hold the lock, so none follows pause(). */
    private void stream(Thread self) {
        try {
            HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
            synchronized (this) {
                if (thread != self) {
                    return;
                }
                connection = http;
            }
            Bitstream bitstream = new Bitstream(new BufferedInputStream(http.getInputStream()));
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                synchronized (this) {
                    if (thread != self) {
                        return;
                    }
                    if (track == null) {
                        track = open(samples.getSampleFrequency(), samples.getChannelCount());
                    }
                    byte[] pcm = new byte[samples.getBufferLength() * 2];
                    short[] buffer = samples.getBuffer();
                    for (int i = 0; i < samples.getBufferLength(); i++) {
                        int sample = (int) (buffer[i] * volume);
                        pcm[2 * i] = (byte) sample;
                        pcm[2 * i + 1] = (byte) (sample >> 8);
                    }
                    track.write(pcm, 0, pcm.length);
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (thread == self) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (this) {
            if (thread == self) {
                pause();
            }
        }
    }

    private static AudioTrack open(int rate, int channels) {
        int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, config,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
        return track;
    }
}
