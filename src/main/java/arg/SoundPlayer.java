package arg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads clips and plays one at a time on a polling thread. A higher priority clip takes over from
 * the one playing.
 */
final class SoundPlayer implements Runnable {
    private static boolean ready = false;
    private static SoundData[] sounds;
    private static int soundCount = 0;
    private static String[] supportedTypes;
   
    public final String[] mimeTypes = {
        null,
        "audio/amr",
        "audio/midi"
    };
 
    private static SoundData pending = null;
   
    private static Player player = null;
    private static byte playingPriority;
    private static int lastResult;
    private static boolean stopRequested = false;

    // Constructor
    SoundPlayer() {
        ready = false;
        sounds = new SoundData[16];
        soundCount = 0;
        pending = null;
        player = null;
    }

    // Release all loaded sounds and the player
    private static void reset() {
        for (byte i = 0; i < 16; i++) {
            sounds[i] = null;
        }
        stopPlayer();
        player = null;
        pending = null;
        soundCount = 0;
        System.gc(); // Request garbage collection
    }
   
    // Check if MMAPI is supported
    public static boolean isSupported() {
        Class playerClass = null;
        try {
            // Try to load the Player class
            playerClass = Class.forName("javax.microedition.media.Player");
        } catch (Exception e) {
            return false;
        }
        return playerClass != null;
    }
   
    // Check if sound type is supported
    private static boolean isTypeSupported(String contentType) {
        for (int i = 0; i < supportedTypes.length; i++) {
            if (contentType.compareTo(supportedTypes[i]) == 0) {
                return true;
            }
        }
        return false;
    }
   
    // Initialize the sound player
    public final int initialize() {
        if (ready) {
            return -1; // Already ready
        }
       
        if (!isSupported()) {
            return -1; // Not supported
        }
       
        // Clear all resources
        reset();
       
        // Get supported content types
        supportedTypes = Manager.getSupportedContentTypes(null);
       
        ready = true;
        stopRequested = false;
       
        // Start update thread
        new Thread(this).start();
       
        return 0; // Success
    }
   
    // Get resource size
    private long getResourceSize(String resourcePath) {
        long size = 0;
        try {
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            // Try available() first
            size = stream.available();
            // Some streams report 0 from available(), and skip then measures the length instead,
            // up to 65535 bytes.
            if (size == 0) {
                // If available() returns 0, try skipping to end
                size = (int) stream.skip(65535);
            }
            stream.close();
        } catch (IOException e) {
            // Ignore error, return 0
            return 0;
        }
        return size;
    }
   
    // Read fully from input stream
    private static void readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
        int totalRead = 0;
        int bytesRead;
       
        // A return of -1 ends the loop, but it still adds -1 to totalRead first.
        do {
            bytesRead = stream.read(buffer, offset + totalRead, length - totalRead);
            totalRead += bytesRead;
        } while (bytesRead != -1 && totalRead < length);
    }
   
    // Load AMR sound
    private int loadAmr(String resourcePath, SoundData soundData, int priority, int loops) {
        if (!ready) {
            return -1;
        }
       
        // Check if AMR is supported
        if (!isTypeSupported(mimeTypes[1])) {
            return -1;
        }
       
        try {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
           
            // Get resource size
            int size = (int) getResourceSize(resourcePath);
            if (size == 0) {
                inputStream.close();
                return -1;
            }
           
            // Read data
            byte[] data = new byte[size];
            readFully(new DataInputStream(inputStream), data, 0, size);
           
            // Set sound data
            soundData.data = data;
            soundData.priority = (byte) priority;
            soundData.type = 1; // AMR type
            soundData.loops = loops;
           
            inputStream.close();
            return 0;
           
        } catch (Exception e) {
            System.out.println("Load error: " + resourcePath);
            return -1;
        }
    }
   
    // Load MIDI sound
    private int loadMidi(String resourcePath, SoundData soundData, int priority, int loops) {
        if (!ready) {
            return -1;
        }
       
        // Check if MIDI is supported
        if (!isTypeSupported(mimeTypes[2])) {
            return -1;
        }
       
        try {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
           
            // Get resource size
            int size = (int) getResourceSize(resourcePath);
            if (size == 0) {
                inputStream.close();
                return -1;
            }
           
            // Read data
            byte[] data = new byte[size];
            readFully(new DataInputStream(inputStream), data, 0, size);
           
            // Set sound data
            soundData.data = data;
            soundData.priority = (byte) priority;
            soundData.type = 2; // MIDI type
            soundData.loops = loops;
           
            inputStream.close();
            return 0;
           
        } catch (Exception e) {
            System.out.println("Load error: " + resourcePath);
            return -1;
        }
    }
   
    // Load sound (try AMR first, then MIDI)
    public final int load(String amrPath, String midiPath, int priority, int loops) {
        if (!ready) {
            return -1;
        }
       
        // Create new sound
        sounds[soundCount] = new SoundData();
       
        // Try AMR first
        if (amrPath != null) {
            if (loadAmr(amrPath, sounds[soundCount], priority, loops) == 0) {
                soundCount++;
                return soundCount - 1;
            }
        }
       
        // Try MIDI if AMR failed
        if (midiPath != null) {
            if (loadMidi(midiPath, sounds[soundCount], priority, loops) == 0) {
                soundCount++;
                return soundCount - 1;
            }
        }
       
        return -1; // Failed to load
    }
   
    // Play a sound
    public static int play(int soundIndex) {
        if (!ready) {
            return -1; // Not ready
        }
       
        // Validate sound index
        if (soundIndex < 0 || soundIndex >= soundCount) {
            return -1; // Invalid index
        }
       
        // Set as pending if no pending sound or higher priority
        if (pending == null || sounds[soundIndex].priority > pending.priority) {
            pending = sounds[soundIndex];
        }
       
        return 0; // Success
    }
   
    // Update sound player
    private int update() {
        if (!ready) {
            return 0;
        }
       
        lastResult = 0;
       
        // Check if current sound is finished
        if (player != null) {
            // Any state other than Player.STARTED means the clip has finished or stopped, so the
            // player is released.
            if (player.getState() == Player.STARTED) { // STARTED state
                // Check if pending sound has higher priority
                if (pending != null) {
                    // A clip of equal or lower priority is dropped rather than waiting for its
                    // turn.
                    if (playingPriority >= pending.priority) {
                        // Current sound has equal or higher priority, ignore pending
                        pending = null;
                        return lastResult;
                    } else {
                        // Stop current sound for pending
                        stopPlayer();
                    }
                }
            } else {
                // Sound finished, stop it
                stopPlayer();
            }
        }
       
        // Play pending sound if available
        if (pending != null) {
            lastResult = startPlayer(pending);
            pending = null;
        }
       
        return lastResult;
    }
   
    // Stop playing
    public final void stop() {
        if (!ready) {
            return;
        }
        stopPlayer();
    }
   
    // Start playing a sound
    private int startPlayer(SoundData soundData) {
        if (!ready) {
            return -1;
        }
       
        if (soundData == null) {
            return -1;
        }
       
        try {
            // Create player
            player = Manager.createPlayer(
                new ByteArrayInputStream(pending.data),
                mimeTypes[soundData.type]
            );
           
            // Realize player
            player.realize();
           
            // Set loop count
            player.setLoopCount(soundData.loops);
           
            // Start playing
            player.start();
           
            playingPriority = soundData.priority;
            return 0; // Success
           
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            player = null;
            return -1; // Failed
        }
    }
   
    // Stop the current player
    private static void stopPlayer() {
        if (!ready) {
            return;
        }
       
        if (player == null) {
            return;
        }
       
        // The player is stopped, deallocated and closed in that order to free the device
        // resources. playingPriority goes back to 0, so any clip can play next.
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            playingPriority = 0;
        } catch (Exception e) {
            player.close();
            player = null;
            playingPriority = 0;
        }
    }
   
    // Run method for update thread
    public final void run() {
        while (!stopRequested) {
            update();
            try {
                Thread.sleep(150); // 150ms between updates
            } catch (Exception e) {
                // Ignore interruption
            }
        }
    }
}
