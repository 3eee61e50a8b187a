/*
 * Keeps one recording's frames as numbered files in its folder and hands them out in capture
 * order. The constructor either empties the folder or reloads the numbered files. After that, and
 * after every added frame, the overflow strategy, bound through applyRecording, trims the list
 * back to the maximum by calling removeFrame. Frame numbers come from a running total that only
 * grows, so a dropped frame's number is never reused.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One recording: its settings, and its frames as files in its own folder (named by frame number),
 * of which its overflow strategy keeps at most maxFrames.
 */
final class GifRecorder {
    private final ImmutableRecordingConfig config;
    private final BaseOverflowStrategy strategy;
    private final File directory;
    /**
     * Frame files in ascending frame number, oldest first; the strategy's drop index is a position
     * in this list.
     */
    final List<File> frames = new ArrayList<>();
    /**
     * Frames ever added, dropped ones included; also the name given to the next frame file.
     */
    private int totalFrames;
    private int frameRate;
    private String mediaId;
    private int width;
    private int height;
    private Date dateFinished;

    /** fresh: a new recording, whose folder is emptied; else one read back, whose frame files are listed. */
    GifRecorder(ImmutableRecordingConfig config, boolean fresh) {
        this.config = config;
        this.strategy = config.strategy != null ? config.strategy
                : BaseOverflowStrategy.create(Components.getInstance().context(), config.getOverflowStrategy());
        this.directory = getDirectory(Components.getInstance().context(), config.getRecordingId());
        this.frameRate = config.getFrameRate();
        File[] files = directory.listFiles();
        // Only all-digit names are frames, so media files kept in the same folder are skipped on
        // reload; a fresh recording deletes everything, media included.
        for (int i = 0; files != null && i < files.length; i++) {
            if (fresh) {
                files[i].delete();
            } else if (files[i].getName().matches("\\d+")) {
                frames.add(files[i]);
            }
        }
        // Sorts by numeric value, since listFiles gives no order and text order would put 10
        // before 9.
        Collections.sort(frames, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(Integer.parseInt(a.getName()), Integer.parseInt(b.getName()));
            }
        });
        // Numbering continues after the highest kept frame: for files 3, 4 and 7 the next frame
        // file is 8.
        totalFrames = frames.isEmpty() ? 0 : Integer.parseInt(frames.get(frames.size() - 1).getName()) + 1;
        // Binds the strategy to this recorder and trims a reloaded set that exceeds the maximum.
        strategy.applyRecording(this);
    }

    static File getDirectory(Context context, String recordingId) {
        return new File(ThreadUtils.getFilesDir(context), "recordings/" + (recordingId.isEmpty() ? "default" : recordingId));
    }

    /** The file the next frame goes to. */
    synchronized File nextFrameFile() {
        // Creates the folder on demand, since a new recording may not have one yet.
        directory.mkdirs();
        return new File(directory, Integer.toString(totalFrames));
    }

    /** Takes a frame written to nextFrameFile, then lets the strategy drop what overflows. */
    synchronized void addFrame(File frame) {
        // The total rises before the strategy runs, so a strategy reading getTotalFrames sees the
        // new frame counted.
        totalFrames++;
        frames.add(frame);
        strategy.applyRecording(this);
    }

    /** Deletes a frame the strategy drops. */
    synchronized void removeFrame(int index) {
        if (!frames.remove(index).delete()) {
            Tracer.warn("Failed to delete frame %d of %s", index, getId());
        }
    }

    synchronized List<File> getFrames(int timeoutMs) {
        // A copy, so callers such as the encoder can walk it while frames keep being added and
        // dropped.
        return new ArrayList<>(frames);
    }

    synchronized int getNumberOfFrames() {
        return frames.size();
    }

    int getTotalFrames() {
        return totalFrames;
    }

    boolean hasFrames() {
        return getNumberOfFrames() > 0;
    }

    boolean isStillImage() {
        return getNumberOfFrames() == 1;
    }

    boolean isAnimated() {
        return getNumberOfFrames() > 1;
    }

    void delete() {
        synchronized (this) {
            while (!frames.isEmpty()) {
                removeFrame(0);
            }
        }
        // Then deletes what else remains, such as encoded media, since the folder itself can only
        // be removed once empty.
        File[] files = directory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        directory.delete();
    }

    BaseOverflowStrategy getOverflowStrategy() {
        return strategy;
    }

    int getScore() {
        return strategy.getRecordingScore();
    }

    Rect getCropRect() {
        return config.getCropRect();
    }

    String getId() {
        return config.getRecordingId();
    }

    int getTargetFrameRate() {
        return config.getFrameRate();
    }

    int getLastFrameDelay() {
        return config.getLastFrameDelay();
    }

    int getTargetPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    int getPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    int getMaxFrames() {
        return config.getMaxFrames();
    }

    double getPeakLocation() {
        return config.getPeakLocation();
    }

    FrameOverlay getLastFrameOverlay() {
        return config.getFrameOverlay();
    }

    int getFrameRate() {
        return frameRate;
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    String getMediaId() {
        return mediaId;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    Date getDateFinished() {
        return dateFinished;
    }

    void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }
}
