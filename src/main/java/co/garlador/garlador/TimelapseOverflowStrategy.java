package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Spreads the kept frames evenly over the whole recording: when full, every second frame is
 * dropped, and from then on only frames as far apart as the kept ones are kept.
 */
final class TimelapseOverflowStrategy extends LatestOverflowStrategy {
    TimelapseOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void applyRecording(GifRecorder recording) {
        List<File> frames = recording.getFrames(0);
        int count = frames.size();
        if (count > 2 && number(frames.get(count - 1)) - number(frames.get(count - 2))
                < number(frames.get(1)) - number(frames.get(0))) {
            recording.removeFrame(count - 1);
        } else if (count > recording.getMaxFrames()) {
            for (int i = count - 1 - count % 2; i > 0; i -= 2) {
                recording.removeFrame(i);
            }
        }
        super.applyRecording(recording);
    }

    private static int number(File frame) {
        return Integer.parseInt(frame.getName());
    }

    @Override
    String getName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }
}
