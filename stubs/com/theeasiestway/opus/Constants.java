// Stand-in for com.theeasiestway:opus (not served): the decoder constants the project picks, as
// Kotlin companion factories.
package com.theeasiestway.opus;

public class Constants {
    public static class SampleRate {
        public static final Companion Companion = new Companion();
        final int value;

        SampleRate(int value) { this.value = value; }

        public static class Companion {
            public SampleRate _8000() { return new SampleRate(8000); }
            public SampleRate _12000() { return new SampleRate(12000); }
            public SampleRate _16000() { return new SampleRate(16000); }
            public SampleRate _24000() { return new SampleRate(24000); }
            public SampleRate _48000() { return new SampleRate(48000); }
        }
    }

    public static class Channels {
        public static final Companion Companion = new Companion();
        final int value;

        Channels(int value) { this.value = value; }

        public static class Companion {
            public Channels mono() { return new Channels(1); }
            public Channels stereo() { return new Channels(2); }
        }
    }

    public static class FrameSize {
        public static final Companion Companion = new Companion();
        final int value;

        FrameSize(int value) { this.value = value; }

        public static class Companion {
            public FrameSize _120() { return new FrameSize(120); }
            public FrameSize _160() { return new FrameSize(160); }
            public FrameSize _240() { return new FrameSize(240); }
            public FrameSize _320() { return new FrameSize(320); }
            public FrameSize _480() { return new FrameSize(480); }
            public FrameSize _640() { return new FrameSize(640); }
            public FrameSize _960() { return new FrameSize(960); }
            public FrameSize _1280() { return new FrameSize(1280); }
            public FrameSize _1920() { return new FrameSize(1920); }
            public FrameSize _2560() { return new FrameSize(2560); }
            public FrameSize _2880() { return new FrameSize(2880); }
        }
    }
}
