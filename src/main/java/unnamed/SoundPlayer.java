/*
 * Loads sound resources into byte arrays and plays them through the MIDP media Manager and Player.
 * Callers run init first, then loadSound for each clip, keeping the returned index; queueSlot
 * records a request by that index, and updatePlayback, polled repeatedly, turns the pending
 * request into a running Player. current holds the pending request, not the playing clip; priority
 * holds the priority of the clip now playing. Loading, queueing and playback methods return -1 or
 * do nothing until init has succeeded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds up to 16 loaded AMR or MIDI clips and plays one at a time; a queued clip with a higher
 * priority preempts the one playing. State is static, so constructing an instance resets it for every
 * user.
 */
public final class SoundPlayer
{
    public static final int TYPE_AMR = 1;

    public static final int TYPE_MIDI = 2;

    /**
     * Indexed by TYPE_AMR or TYPE_MIDI, which loadAmr and loadMidi store in each slot's type;
     * index 0 is unused.
     */
    public final String[] contentTypes = {null, "audio/amr", "audio/midi"};

    private static boolean initialized;

    private static SpriteData[] slots;

    /**
     * Next free slot index; it advances only when a load succeeds.
     */
    private static int slotCount;

    private static SpriteData current = null;

    private static String[] supportedTypes;

    private static Player player;

    /**
     * Priority of the playing clip, reset to 0 whenever the player is stopped.
     */
    private static byte priority;

    private static int result;

    /**
     * Resets the shared state; supportedTypes and priority keep their values.
     */
    public SoundPlayer()
    {
        initialized = false;
        slots = new SpriteData[16];
        slotCount = 0;
        current = null;
        player = null;
    }

    public final void releaseAll()
    {
        for (byte index = 0; index < 16; index++)
            slots[index] = null;

        stopPlayer();
        player = null;
        current = null;

        slotCount = 0;

        System.gc();
    }

    public final boolean isPlayerAvailable()
    {
        Class c = null;

        try
        {
            c = Class.forName("javax.microedition.media.Player");
        }
        catch (Exception unused)
        {
            return false;
        }

        if (c != null)
            return true;

        return false;
    }

    /**
     * Compares exactly against the list read in init, so init must have run first.
     */
    public final boolean isSupported(String type)
    {
        for (int index = 0; index < supportedTypes.length; index++)
            if (type.compareTo(supportedTypes[index]) == 0)
                return true;

        return false;
    }

    /**
     * A second call after success returns -1 and leaves loaded slots alone.
     */
    public final int init()
    {
        if (initialized)
            return -1;

        if (!isPlayerAvailable())
            return -1;

        releaseAll();

        supportedTypes = Manager.getSupportedContentTypes(null);

        initialized = true;

        return 0;
    }

    /**
     * Opens its own stream only to measure. When available() reports 0, skip(65535) measures
     * instead, so that path counts at most 65535 bytes; an IOException yields 0, which the loaders
     * treat as failure.
     */
    public final long getResourceLength(String name)
    {
        InputStream input = null;

        long size = 0;

        try
        {
            input = getClass().getResourceAsStream(name);

            if ((size = input.available()) == 0)
                size = input.skip(65535);

            input.close();
        }
        catch (IOException e)
        {
            return 0;
        }

        return size;
    }

    /**
     * A single read may return fewer bytes than asked, so it loops until length bytes are in or
     * the stream ends.
     */
    public static final void readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception
    {
        int bytesRead = 0;
        int total = 0;

        do
        {
            bytesRead = stream.read(buffer, offset + total, length - total);
            total += bytesRead;
        }
        while (bytesRead != -1 && total < length);
    }

    /**
     * The slot fields are written only after the whole resource has been read; any exception
     * prints the name and returns -1 with the slot unchanged.
     */
    public final int loadAmr(String name, SpriteData slot, int priority, int loops)
    {
        if (!initialized)
            return -1;

        if (!isSupported(contentTypes[TYPE_AMR]))
            return -1;

        try
        {
            final InputStream input = getClass().getResourceAsStream(name);

            final int size = (int) getResourceLength(name);

            if (size == 0)
            {
                input.close();
                return -1;
            }

            final byte[] bytes = new byte[size];
            final DataInputStream stream = new DataInputStream(input);

            readFully(stream, bytes, 0, size);

            slot.data = bytes;
            slot.priority = (byte) priority;
            slot.type = (byte) TYPE_AMR;
            slot.loops = loops;

            input.close();
        }
        catch (Exception e)
        {
            System.out.println("Load error: " + name);
            return -1;
        }

        return 0;
    }

    public final int loadMidi(String name, SpriteData slot, int priority, int loops)
    {
        if (!initialized)
            return -1;

        if (!isSupported(contentTypes[TYPE_MIDI]))
            return -1;

        try
        {
            final InputStream input = getClass().getResourceAsStream(name);

            final int size = (int) getResourceLength(name);

            if (size == 0)
            {
                input.close();
                return -1;
            }

            final byte[] bytes = new byte[size];
            final DataInputStream stream = new DataInputStream(input);

            readFully(stream, bytes, 0, size);

            slot.data = bytes;
            slot.priority = (byte) priority;
            slot.type = (byte) TYPE_MIDI;
            slot.loops = loops;

            input.close();
        }
        catch (Exception e)
        {
            System.out.println("Load error: " + name);
            return -1;
        }

        return 0;
    }

    /**
     * AMR is tried first and MIDI only if the AMR load fails; on success the new slot index is
     * returned. On total failure slotCount stays put, so the next call reuses the same slot.
     */
    public final int loadSound(String name, String midiName, int priority, int loops)
    {
        if (!initialized)
            return -1;

        slots[slotCount] = new SpriteData();

        if (name != null && loadAmr(name, slots[slotCount], priority, loops) == 0)
        {
            slotCount++;
            return slotCount - 1;
        }

        if (midiName != null && loadMidi(midiName, slots[slotCount], priority, loops) == 0)
        {
            slotCount++;
            return slotCount - 1;
        }

        return -1;
    }

    /**
     * The audio bytes come from current while the content type comes from slot; updatePlayback
     * passes current, so both describe the same clip. priority is recorded only after start
     * succeeds.
     */
    public final int startPlayer(SpriteData slot)
    {
        if (!initialized)
            return -1;

        if (slot == null)
            return -1;

        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(current.data), contentTypes[slot.type]);
            player.realize();
            // loops is the loop count: -1 loops forever, and 0 makes setLoopCount throw, which
            // returns -1 here.
            player.setLoopCount(slot.loops);
            player.start();

            priority = slot.priority;
        }
        catch (Exception e)
        {
            if (player != null)
                player.close();
            player = null;
            return -1;
        }

        return 0;
    }

    /**
     * Among requests since the last update, the highest priority wins; ties keep the earlier one.
     */
    public final int queueSlot(int index)
    {
        if (!initialized)
            return -1;

        // Only indexes of successfully loaded slots are accepted.
        if (index < 0 || index >= slotCount)
            return -1;

        if (current == null)
            current = slots[index];
        else if (slots[index].priority > current.priority)
            current = slots[index];

        return 0;
    }

    /**
     * Meant to be polled. A request whose priority does not exceed the playing clip's priority is
     * dropped; otherwise the playing clip stops first. A player that has left STARTED is released
     * before any new start.
     */
    public final int updatePlayback()
    {
        if (!initialized)
            return 0;

        // result stays 0 unless a start is attempted, and it becomes -1 if that start fails.
        result = 0;

        if (player != null)
        {
            if (player.getState() == Player.STARTED)
            {
                if (current != null)
                {
                    if (priority >= current.priority)
                    {
                        current = null;
                        return result;
                    }

                    stopPlayer();
                }
            }
            else
                stopPlayer();
        }

        // Whether or not the start succeeds, the request is consumed.
        if (current != null)
        {
            result = startPlayer(current);
            current = null;
        }

        return result;
    }

    public final void stopCurrent()
    {
        if (!initialized)
            return;

        stopPlayer();
    }

    /**
     * Stops, deallocates and closes in that order; priority 0 lets any queued clip start next.
     */
    public final void stopPlayer()
    {
        if (!initialized)
            return;

        if (player == null)
            return;

        try
        {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            priority = 0;
        }
        catch (Exception e)
        {
            // If stop or deallocate throws, the player is still closed and forgotten, so the next
            // start begins fresh.
            player.close();
            player = null;
            priority = 0;
        }
    }
}
