/*
 * Checks the radar axis in ChannelList: channels 1 to 13 sit at their own positions, the band's
 * table follows from 14 (36 there for band 1), and anything off the axis maps to 0 both ways.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelListTest {

    @Test
    public void radarAxisMapsChannelsBothWays() {
        ChannelList low = ChannelList.forBand(1);
        assertEquals(6, ChannelList.positionOf(6, 1, 13, low));
        assertEquals(14, ChannelList.positionOf(36, 1, 13, low));
        assertEquals(36, ChannelList.channelAt(14, 1, 13, low));
        assertEquals(0, ChannelList.positionOf(149, 1, 13, low));
        assertEquals(0, ChannelList.channelAt(13 + 1 + low.size() + 1, 1, 13, low));
        // The Japanese table keeps its own order: 183 comes first.
        assertEquals(14, ChannelList.positionOf(183, 1, 13, ChannelList.forBand(4)));
        assertEquals(0, ChannelList.forBand(9).size());
    }
}
