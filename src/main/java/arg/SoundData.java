/*
 * Holds one loaded clip's bytes, priority, format code and loop count.
 */
package arg;

final class SoundData {
    public byte[] data;
    public byte priority = 0;
    public byte type;
    public int loops;
    
    SoundData() {
        data = null;
        type = 0;
        loops = 1;
    }
}
