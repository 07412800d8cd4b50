/*
 * Checks CIDRUtils on IPv4 and IPv6 blocks: the network and broadcast ends of a prefix, membership
 * at and just past those ends, and how excluding one address splits a block into sub-blocks listed
 * in address order.
 */
package free.vpn.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CidrTest {
  @Test
  public void range() throws Exception {
    CIDRUtils c = new CIDRUtils("192.168.1.77/23");
    assertEquals("192.168.0.0", c.getNetworkAddress());
    assertEquals("192.168.1.255", c.getBroadcastAddress());
    assertTrue(c.isInRange("192.168.0.0") && c.isInRange("192.168.1.255"));
    assertFalse(c.isInRange("192.167.255.255") || c.isInRange("192.168.2.0"));
    // A /0 block spans all of IPv4 whatever the address, and a /32 is the address alone.
    assertEquals("0.0.0.0", new CIDRUtils("8.8.8.8/0").getNetworkAddress());
    assertEquals("255.255.255.255", new CIDRUtils("8.8.8.8/0").getBroadcastAddress());
    assertEquals("8.8.8.8", new CIDRUtils("8.8.8.8/32").getBroadcastAddress());
    c = new CIDRUtils("2001:db8::1/32");
    assertEquals("2001:db8:0:0:0:0:0:0", c.getNetworkAddress());
    assertEquals("2001:db8:ffff:ffff:ffff:ffff:ffff:ffff", c.getBroadcastAddress());
  }

  @Test
  public void exclude() throws Exception {
    CIDRUtils c = new CIDRUtils("192.168.0.0/29");
    // Excluding .5 from .0–.7 keeps the half without it (.0/30) and the quarter .6/31, and splits
    // .4/31 down to .4/32.
    assertEquals(Arrays.asList("192.168.0.0/30", "192.168.0.4/32", "192.168.0.6/31"),
            c.excludeAddress("192.168.0.5"));
    assertEquals(Arrays.asList("192.168.0.1/32", "192.168.0.2/31", "192.168.0.4/30"),
            c.excludeAddress("192.168.0.0"));
    assertEquals(Arrays.asList("192.168.0.0/30", "192.168.0.4/31", "192.168.0.6/32"),
            c.excludeAddress("192.168.0.7"));
    // Removing the last address of a /8 leaves one block per prefix length from /9 to /32, 24 in
    // all.
    assertEquals(Arrays.asList("10.0.0.0/9", "10.128.0.0/10", "10.192.0.0/11", "10.224.0.0/12",
            "10.240.0.0/13", "10.248.0.0/14", "10.252.0.0/15", "10.254.0.0/16", "10.255.0.0/17",
            "10.255.128.0/18", "10.255.192.0/19", "10.255.224.0/20", "10.255.240.0/21",
            "10.255.248.0/22", "10.255.252.0/23", "10.255.254.0/24", "10.255.255.0/25",
            "10.255.255.128/26", "10.255.255.192/27", "10.255.255.224/28", "10.255.255.240/29",
            "10.255.255.248/30", "10.255.255.252/31", "10.255.255.254/32"),
            new CIDRUtils("10.0.0.0/8").excludeAddress("10.255.255.255"));
  }
}
