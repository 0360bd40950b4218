package org.ixtero.WifiManager;

/**
 * 5 GHz channel tables, selected by index, plus the mapping between
 * channel numbers and positions in a combined channel list.
 */
public class ChannelList {

    /**
     * These tables are shared by every instance and are only read, never written.
     */
    private static final int[] EMPTY = { };
    private static final int[] CHANNELS_LOW = {
        36, 40, 44, 48, 52, 56, 60, 64,
    };
    private static final int[] CHANNELS_ALL_5 = {
        36, 40, 44, 48, 52, 56, 60, 64,
        100, 104, 108, 112, 116, 136, 140,
        149, 153, 157, 161, 165,
    };

    private static final int[] CHANNELS_EU = {
        36, 40, 44, 48, 52, 56, 60, 64,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136,
    };

    /**
     * This table is not in numeric order. Positions follow array order, so channel 183 comes
     * before 36 here.
     */
    private static final int[] CHANNELS_JP = {
        183, 184, 185, 187, 188, 189, 192, 196,
        36, 40, 44, 48, 52, 56, 60, 64,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140,
    };

    private static final int[] CHANNELS_WIDE = {
        34, 36, 38, 40, 42, 44, 46, 48, 52, 56, 60, 64,
        100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140,
        149, 153, 157, 161, 165,
    };


    private final int[] channels;
    /**
     * This index is built on the first indexOf call.
     */
    private int[] indexCache;

    /** Returns the channel table for the given index; unknown indexes give an empty table. */
    public static ChannelList forBand(int indexed) {
        switch (indexed) {
            case 1:
                return new ChannelList(CHANNELS_LOW);
            case 2:
                return new ChannelList(CHANNELS_ALL_5);
            case 3:
                return new ChannelList(CHANNELS_EU);
            case 4:
                return new ChannelList(CHANNELS_JP);
            case 5:
                return new ChannelList(CHANNELS_WIDE);
            case 0:
            default:
                return new ChannelList(EMPTY);
        }
    }

    public int size() {
        return channels.length;
    }

    /** Look up the array index of a given channel number. */
    public int indexOf(int channel) {
        if (indexCache == null) {
            // 0xc9 is 201 slots, covering channels 0..200. Every table entry must be at most 200,
            // or filling the index throws. The largest entry is 196.
            indexCache = new int[0xc9];
            int i;
            for (i = 0; i <= 200; i++)
                indexCache[i] = -1;
            // A duplicate channel would keep its last index. None of the tables has one.
            for (i = 0; i < channels.length; i++)
                indexCache[channels[i]] = i;
        }
        if (channel >= 0 && channel <= 200)
            return indexCache[channel];
        return -1;
    }

    private ChannelList(int[] channels) {
        this.channels = channels;
        indexCache = null;
    }

    /**
     * Position of a channel in the combined list: 1-based within the
     * min..max range, then the table's channels after one extra slot;
     * 0 if the channel is in neither.
     */
    public static int positionOf(int channel, int min24ChannelNumber, int max24ChannelNumber, ChannelList channelList) {
        // With min 1 and max 13, channel 6 maps to 6. Channel 36 in CHANNELS_LOW has index 0 and
        // maps to 13 + 0 + 1 = 14.
        if (channel >= min24ChannelNumber && channel <= max24ChannelNumber) {
            return channel - min24ChannelNumber + 1;
        }
        if (channelList != null) {
            int index = channelList.indexOf(channel);
            if (index != -1) {
                return max24ChannelNumber - min24ChannelNumber + 1 + index + 1;
            }
        }

        // 0 is never a real position, because positions start at 1.
        return 0;
    }

    /** Inverse of {@link #positionOf} */
    public static int channelAt(int position, int min24ChannelNumber, int max24ChannelNumber, ChannelList channelList) {
        // Reverse example with min 1 and max 13: position 14 gives 14 - 13 - 1 = 0, and
        // channels[0] is 36.
        if (position >= 1 && position <= max24ChannelNumber - min24ChannelNumber + 1) {
            return (position + min24ChannelNumber) - 1;
        }
        if (channelList != null) {
            position -= (max24ChannelNumber - min24ChannelNumber + 1);
            position--;
            if (position >= 0 && position < channelList.channels.length) {
                return channelList.channels[position];
            }
        }

        // This covers position 0, negative positions and positions past the table.
        return 0;
    }
}
