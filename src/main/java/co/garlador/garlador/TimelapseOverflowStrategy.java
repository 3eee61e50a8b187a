package co.garlador.garlador;

import android.content.Context;

/** Spreads the kept frames over the whole recording: when full, every second frame is dropped. */
final class TimelapseOverflowStrategy extends LatestOverflowStrategy {
    TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void applyRecording(GifRecorder recording) {
        if (recording.getNumberOfFrames() > recording.getMaxFrames()) {
            for (int i = recording.getNumberOfFrames() - 2; i > 0; i -= 2) {
                recording.removeFrame(i);
            }
        }
        super.applyRecording(recording);
    }

    @Override
    String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }
}
