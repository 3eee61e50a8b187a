/*
 * Plays sound effects through a SoundPool and one music track through MusicPlayer, both addressed
 * by caller-chosen integer tags that load registers. Effect plays go through StreamManager: play
 * queues a request, an executor task polls it, starts it on the pool outside the lock and records
 * the pool stream in one of 18 slots, evicting a slot when none is free. A generation counter lets
 * stopAll discard plays that were already starting outside the lock. Suspension has two
 * independent reasons, manual and phone call; audio is paused when the first is set and resumed
 * only when both are cleared.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zf3.core.ZLog;
import com.zf.utils.ExecutorFactory;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

public class ZSoundPlayer
{
    private static final String TAG = "ZSoundPlayer";
    /**
     * Sizes the SoundPool, the slot array, the pending queue and the executor alike.
     */
    private static final int STREAMS = 18;

    /**
     * Suspension reasons set by suspend and callStarted; audio stays paused while either is true,
     * and play checks both before starting music.
     */
    volatile boolean manualSuspended = false;
    volatile boolean suspendedByCall = false;

    private AssetManager assets = null;
    private MusicPlayer musicPlayer = null;
    /**
     * Keyed by the caller's tag; entries are only added, never removed.
     */
    private Map<Integer, SoundEntry> sounds = new TreeMap<Integer, SoundEntry>();
    private StreamManager streamManager = new StreamManager();

    /**
     * loadedId is the SoundPool sample id for effects and 0 for music, which is opened from path
     * on each play instead.
     */
    private class SoundEntry
    {
        public static final int TYPE_DEFAULT = 0;
        public static final int TYPE_MUSIC = 1;
        public static final int TYPE_EFFECT = 2;

        public int loadedId;
        public int type;
        public String path;

        public SoundEntry(int loadedId, int type, String path)
        {
            this.loadedId = loadedId;
            this.type = type;
            this.path = path;
        }
    }

    /**
     * Tracks which sample plays on which SoundPool stream, so stop and setVolume can find streams
     * by sample id. All shared state is guarded by lock; paused, busy and generation are also
     * volatile.
     */
    private static class StreamManager
    {
        private static class PlayRequest
        {
            public int soundId;
            public boolean looping;
            public float volume;

            public PlayRequest(int soundId, boolean looping, float volume)
            {
                this.soundId = soundId;
                this.looping = looping;
                this.volume = volume;
            }
        }

        /**
         * One playback slot; streamId is the id SoundPool.play returned for it.
         */
        public class Stream
        {
            public int streamId;
            public int soundId;
            public boolean looping;

            public Stream()
            {
                reset();
            }

            public void reset()
            {
                // Integer.MIN_VALUE marks a free slot. Every "in use" check compares against it.
                streamId = Integer.MIN_VALUE;
                soundId = Integer.MIN_VALUE;
                looping = false;
            }
        }

        private final SoundPool pool;
        private ThreadPoolExecutor executor;
        /**
         * paused holds queued requests back until resume; busy is true while stop, stopAll, pause
         * or resume work under the lock, and setVolume skips live streams while it is set.
         */
        private volatile boolean paused;
        private volatile boolean busy;

        private final Stream[] streams = new Stream[STREAMS];
        private final ArrayDeque<PlayRequest> pendingPlays = new ArrayDeque<PlayRequest>(STREAMS);
        /**
         * Raised by stopAll; a play task compares it with the value it read before calling
         * pool.play and stops its new stream if they differ.
         */
        private volatile int generation;
        private final Object lock = new Object();

        public StreamManager()
        {
            // At most STREAMS streams play at once; the last argument is the sample-rate converter
            // quality.
            pool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 0);
            executor = ExecutorFactory.createExecutor(STREAMS, 1);
            paused = false;
            busy = false;
            generation = 0;
            for (int i = 0; i < STREAMS; ++i)
                streams[i] = new Stream();
        }

        /**
         * Picks the slot for a newly started stream: the first free slot, else the non-looping
         * slot with the smallest stream id, else the smallest id of all. Example: ids 5 (looping),
         * 7 and 9 give 7; if all three loop, 5.
         */
        private Stream pickStream()
        {
            // pick stopped / non-looping stream (that's most likely to finish first)
            Stream lowest = streams[0];
            Stream lowestNonLooping = null;

            for (Stream stream : streams)
            {
                int streamId = stream.streamId;

                if (streamId == Integer.MIN_VALUE)
                    return stream;

                if (!stream.looping)
                {
                    if (lowestNonLooping == null || lowestNonLooping.streamId > streamId)
                        lowestNonLooping = stream;
                }

                if (lowest.streamId > streamId)
                    lowest = stream;
            }

            return lowestNonLooping != null ? lowestNonLooping : lowest;
        }

        /**
         * Matches slots with a live streamId and the given sample id, without checking that
         * soundId is set.
         */
        private List<Stream> findActiveStreams(int soundId)
        {
            List<Stream> matchingStreams = new ArrayList<Stream>();
            for (Stream stream : streams)
            {
                if (stream.streamId != Integer.MIN_VALUE && stream.soundId == soundId)
                    matchingStreams.add(stream);
            }
            return matchingStreams;
        }

        private List<Stream> findValidStreams(int soundId)
        {
            List<Stream> validStreams = new ArrayList<Stream>();
            for (Stream stream : streams)
            {
                // Only slots with both ids set count, so freed slots never match.
                if (isStreamValid(stream) && stream.soundId == soundId)
                    validStreams.add(stream);
            }
            return validStreams;
        }

        private boolean isStreamValid(Stream stream)
        {
            return stream != null && stream.streamId != Integer.MIN_VALUE && stream.soundId != Integer.MIN_VALUE;
        }


        public int loadSound(AssetFileDescriptor fd)
        {
            // Priority 0 is passed; the returned sample id is what play and stop take later.
            return pool.load(fd, 0);
        }

        /**
         * Each task plays at most one request, so one task must be posted per queued request; a
         * task that finds the queue empty or paused does nothing.
         */
        private void playNextQueued()
        {
            // play one queued request on the executor
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    final PlayRequest req;
                    final int gen;

                    synchronized (lock)
                    {
                        // While paused the request stays queued, so resume can replay it.
                        if (paused)
                            return;

                        req = pendingPlays.poll();
                        if (req == null)
                            return;

                        // Reads the generation under the same lock that guarded the poll, so a
                        // stopAll after this point is detected below.
                        gen = generation;
                    }

                    final int stream;
                    try
                    {
                        // Called outside the lock so a slow play does not block stop or pause.
                        // Loop -1 repeats endlessly, 0 plays once; play returns 0 on failure.
                        stream = pool.play(req.soundId, req.volume, req.volume, 0, (req.looping ? -1 : 0), 1.0f);
                    }
                    catch (Exception ex)
                    {
                        ZLog.warn(TAG, "Failed to play sound " + req.soundId + ": " + ex.getMessage());
                        return;
                    }

                    if (stream == 0)
                        return;

                    synchronized (lock)
                    {
                        // stopAll ran while this play was starting, so its stream is stopped at
                        // once and not recorded.
                        if (gen != generation)
                        {
                            try
                            {
                                pool.stop(stream);
                            }
                            catch (Exception ex)
                            {
                                ZLog.warn(TAG, "Failed to stop stream during play interrupt " + stream + ": " + ex.getMessage());
                            }
                            return;
                        }

                        // When no slot is free, the chosen slot's old stream is stopped so its id
                        // does not stay playing untracked.
                        final Stream s = pickStream();

                        if (s.streamId != Integer.MIN_VALUE)
                        {
                            try
                            {
                                pool.stop(s.streamId);
                            }
                            catch (Exception ex)
                            {
                                ZLog.warn(TAG, "Failed to stop previous stream " + s.streamId + ": " + ex.getMessage());
                            }
                        }

                        s.streamId = stream;
                        s.soundId = req.soundId;
                        s.looping = req.looping;
                    }
                }
            });
        }

        /**
         * Called under lock from resume. It rotates the queue once, size times, dropping
         * non-looping requests and keeping looping ones in their order. It then posts one executor
         * run per kept request.
         */
        private void replayLooping()
        {
            // keep only the looping requests in the queue
            int loopingCount = 0;
            // The size is read once, so requests offered back are not visited again. Example: [A
            // looping, B, C looping] becomes [A, C] with two tasks posted.
            for (int j = pendingPlays.size(); j > 0; --j)
            {
                final PlayRequest req = pendingPlays.poll();
                if (req.looping)
                {
                    pendingPlays.offer(req);
                    ++loopingCount;
                }
            }

            // replay the queued looping requests
            for (int i = 0; i < loopingCount; ++i)
                playNextQueued();
        }

        public void play(int soundId, float vol, int times)
        {
            // times of 1 or more, or -1, all become endless looping; 0 plays once. Example: times
            // 3 gives looping true and loop -1 in pool.play.
            boolean looping = times > 0 || times == -1;

            synchronized (lock)
            {
                // The queue holds at most STREAMS requests; when full the oldest is dropped, and
                // its posted task plays the next one instead.
                if (pendingPlays.size() == STREAMS)
                    pendingPlays.poll();

                pendingPlays.add(new PlayRequest(soundId, looping, vol));
            }

            playNextQueued();
        }

        public void setVolume(int soundId, float volume)
        {
            synchronized (lock)
            {
                if (!paused && !busy)
                {
                    for (Stream s : findValidStreams(soundId))
                    {
                        try
                        {
                            if (isStreamValid(s))
                                pool.setVolume(s.streamId, volume, volume);
                        }
                        catch (Exception ex)
                        {
                            ZLog.warn(TAG, "Failed to set volume for stream " + s.streamId + ": " + ex.getMessage());
                        }
                    }
                }

                // Queued requests for this sample are updated too, so they start at the new
                // volume.
                for (PlayRequest req : pendingPlays)
                {
                    if (req.soundId == soundId)
                        req.volume = volume;
                }
            }
        }

        /**
         * Stops and frees every slot, empties the queue and raises generation so plays already
         * past the poll stop their streams.
         */
        public void stopAll()
        {
            synchronized (lock)
            {
                busy = true;
                try
                {
                    for (Stream stream : streams)
                    {
                        if (stream.streamId != Integer.MIN_VALUE)
                        {
                            try
                            {
                                pool.stop(stream.streamId);
                            }
                            catch (Exception ex)
                            {
                                ZLog.warn(TAG, "Failed to stop stream " + stream.streamId + ": " + ex.getMessage());
                            }
                            stream.reset();
                        }
                    }

                    pendingPlays.clear();
                    ++generation;
                }
                finally
                {
                    busy = false;
                }
            }
        }

        /**
         * Stops up to times streams of the sample, smallest stream id first, then removes the
         * remaining count from the queue. Example: times 2 with streams 4, 8 and 12 stops 4 and 8
         * and leaves the queue; times 5 with two streams also drops three queued requests. A
         * negative times never reaches 0, so all matching streams and requests go.
         */
        public void stop(int soundId, int times)
        {
            synchronized (lock)
            {
                busy = true;
                try
                {
                    final List<Stream> activeStreams = findValidStreams(soundId);
                    Collections.sort(activeStreams, new Comparator<Stream>()
                    {
                        public int compare(Stream lhs, Stream rhs)
                        {
                            return Integer.signum(lhs.streamId - rhs.streamId);
                        }
                    });

                    for (Stream stream : activeStreams)
                    {
                        if (times == 0)
                            break;
                        times--;

                        try
                        {
                            if (isStreamValid(stream))
                                pool.stop(stream.streamId);
                        }
                        catch (Exception ex)
                        {
                            ZLog.warn(TAG, "Failed to stop stream " + stream.streamId + ": " + ex.getMessage());
                        }
                        stream.reset();
                    }

                    final Iterator<PlayRequest> i = pendingPlays.iterator();
                    while (i.hasNext() && times != 0)
                    {
                        if (i.next().soundId != soundId)
                            continue;
                        i.remove();
                        --times;
                    }
                }
                finally
                {
                    busy = false;
                }
            }
        }

        /**
         * autoPause pauses every active stream. The paused flag keeps queued requests from being
         * played until resume.
         */
        public void pause()
        {
            synchronized (lock)
            {
                if (!paused)
                {
                    busy = true;
                    paused = true;
                    try
                    {
                        pool.autoPause();
                    }
                    catch (Exception ex)
                    {
                        ZLog.warn(TAG, "Failed to autoPause: " + ex.getMessage());
                    }
                    finally
                    {
                        busy = false;
                    }
                }
            }
        }

        /**
         * autoResume restarts streams paused by autoPause; replayLooping then plays queued looping
         * requests and drops queued one-shot ones.
         */
        public void resume()
        {
            synchronized (lock)
            {
                if (paused)
                {
                    busy = true;
                    paused = false;

                    try
                    {
                        pool.autoResume();
                    }
                    catch (Exception ex)
                    {
                        ZLog.warn(TAG, "Failed to autoResume: " + ex.getMessage());
                    }

                    try
                    {
                        replayLooping();
                    }
                    finally
                    {
                        busy = false;
                    }
                }
            }
        }
    }

    public ZSoundPlayer(AssetManager assets)
    {
        this.assets = assets;
    }

    /**
     * MusicPlayer.getVolume is static, so this works without a current player.
     */
    public float getMusicVolume()
    {
        return MusicPlayer.getVolume();
    }

    /**
     * A tag already loaded is ignored, even with a different path or type. Music gets no pool id
     * and is opened from its path on each play. The descriptor is closed once the effect is
     * loaded, and if loading fails no entry is added.
     */
    public void load(int tag, int type, String path)
    {
        if (sounds.containsKey(tag))
            return;

        // Type values other than 0, 1 and 2 add nothing.
        if (type == SoundEntry.TYPE_DEFAULT || type == SoundEntry.TYPE_EFFECT)
        {
            AssetFileDescriptor fd = null;
            try
            {
                fd = assets.openFd(path);
                sounds.put(tag, new SoundEntry(streamManager.loadSound(fd), type, path));
                fd.close();
            }
            catch (Exception e)
            {
                if (fd != null)
                {
                    try
                    {
                        fd.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
        }
        else if (type == SoundEntry.TYPE_MUSIC)
            sounds.put(tag, new SoundEntry(0, type, path));
    }

    public void play(int id, int times, float vol)
    {
        final SoundEntry sound = sounds.get(id);
        if (sound == null)
            return;

        switch (sound.type)
        {
            case SoundEntry.TYPE_MUSIC:
                try
                {
                    // Only one music track at a time: while a player exists, another music play is
                    // ignored until stopMusic clears it.
                    if (musicPlayer != null)
                        return;

                    musicPlayer = new MusicPlayer(sound.path, assets.openFd(sound.path));
                    // times below 1 are passed as Integer.MAX_VALUE.
                    musicPlayer.setLoopCount(times < 1 ? Integer.MAX_VALUE : times);

                    if (vol != 1.0f)
                        musicPlayer.setVolume(vol);

                    // While suspended the player is made but not started; internalResume starts it
                    // later.
                    if (!manualSuspended && !suspendedByCall)
                        musicPlayer.start();
                }
                catch (Exception e)
                {
                    ZLog.warn(TAG, "Failed to play music " + sound.path + ": " + e.getMessage());
                    // A player that failed after it was made would block every later play.
                    if (musicPlayer != null)
                    {
                        musicPlayer.release();
                        musicPlayer = null;
                    }
                    return;
                }
                break;
            case SoundEntry.TYPE_EFFECT:
            case SoundEntry.TYPE_DEFAULT:
                // Effects pass times through, so only 0 plays once.
                streamManager.play(sound.loadedId, vol, times);
                break;
        }
    }

    /**
     * Ignored while suspended or with no player; the value is not kept for later.
     */
    public void setMusicVolume(float vol)
    {
        synchronized (this)
        {
            if (musicPlayer != null && !manualSuspended && !suspendedByCall)
            {
                try
                {
                    musicPlayer.setVolume(vol);
                }
                catch (Exception ex)
                {
                    ZLog.warn(TAG, "Failed to set music volume: " + ex.getMessage());
                }
            }
        }
    }

    public void setVolume(int id, float vol)
    {
        final SoundEntry sound = sounds.get(id);
        if (sound == null)
            return;

        switch (sound.type)
        {
            case SoundEntry.TYPE_MUSIC:
                setMusicVolume(vol);
                break;
            case SoundEntry.TYPE_EFFECT:
            case SoundEntry.TYPE_DEFAULT:
                // Passes the pool sample id, not the caller's tag.
                streamManager.setVolume(sounds.get(id).loadedId, vol);
                break;
        }
    }

    public void stop(int id, int times)
    {
        final SoundEntry sound = sounds.get(id);
        if (sound == null)
            return;

        switch (sound.type)
        {
            case SoundEntry.TYPE_MUSIC:
                // Music ignores times and stops the whole track.
                stopMusic();
                break;
            case SoundEntry.TYPE_EFFECT:
            case SoundEntry.TYPE_DEFAULT:
                // times is forwarded as a count of streams and queued requests to stop.
                streamManager.stop(sounds.get(id).loadedId, times);
                break;
        }
    }

    public void stopMusic()
    {
        if (musicPlayer != null)
        {
            // Stops and releases the player, so the next music play opens the file again.
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Returns its argument unchanged.
     */
    public int loadState(int type)
    {
        return type;
    }

    public void stopAllEffects()
    {
        streamManager.stopAll();
    }

    public void stopAllSounds()
    {
        stopMusic();
        stopAllEffects();
    }

    /**
     * Pauses effects first, then the music; a failing music pause is logged and the suspend still
     * counts as done.
     */
    private void internalSuspend()
    {
        streamManager.pause();

        if (musicPlayer != null)
        {
            try
            {
                musicPlayer.pause();
            }
            catch (Exception ex)
            {
                ZLog.warn(TAG, "Failed to pause music during suspend: " + ex.getMessage());
            }
        }

        ZLog.log(TAG, "successful suspended");
    }

    /**
     * Resumes effects and replays queued looping ones, then starts the music player if one exists.
     */
    private void internalResume()
    {
        streamManager.resume();

        if (musicPlayer != null)
        {
            try
            {
                musicPlayer.start();
            }
            catch (Exception ex)
            {
                ZLog.warn(TAG, "Failed to start music during resume: " + ex.getMessage());
            }
        }

        ZLog.log(TAG, "successful resumed");
    }

    /**
     * Pauses only on the first reason; the flag is set either way. Example: suspend then
     * callStarted pauses once, callFinished does not resume, and the later resume does.
     */
    public synchronized void suspend()
    {
        if (manualSuspended || suspendedByCall)
            ZLog.log(TAG, "already suspended");
        else
            internalSuspend();

        manualSuspended = true;
    }

    /**
     * Resumes only if manual suspension was the sole reason; during a call it just clears the flag
     * and callFinished resumes later.
     */
    public synchronized void resume()
    {
        if (!manualSuspended || suspendedByCall)
            ZLog.log(TAG, "already resumed");
        else
            internalResume();

        manualSuspended = false;
    }

    /**
     * Pauses only if nothing had paused already; the flag is set either way.
     */
    public synchronized void callStarted()
    {
        ZLog.log(TAG, "callStarted");

        if (!manualSuspended && !suspendedByCall)
            internalSuspend();

        suspendedByCall = true;
    }

    public synchronized void callFinished()
    {
        ZLog.log(TAG, "callFinished");

        // Resumes only when a call was the sole reason; otherwise the later resume does it.
        if (!manualSuspended && suspendedByCall)
            internalResume();

        suspendedByCall = false;
    }
}
