// Stand-in for the radio streaming library, which no registry serves: the members the app calls.
package com.mosteknoloji.radiostreams.core.radio;

public abstract class Radio {
    public abstract void play();

    public abstract void pause();

    /** Gain applied to the decoded samples: 0 is silent, 1 plays them as decoded. */
    public abstract void setVolume(float volume);
}
