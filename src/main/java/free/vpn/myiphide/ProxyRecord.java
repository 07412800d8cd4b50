/*
 * Plain data holder for one proxy server entry; latency defaults to DELAY_TIMEOUT, 9999, and all
 * flags default to false.
 */
package free.vpn.myiphide;

class ProxyRecord {
  final static int DELAY_TIMEOUT = 9999;
  boolean m_active = false;
  boolean m_fav = false;
  boolean m_small = false;
  boolean m_free = false;
  int m_latency = DELAY_TIMEOUT;
  String m_name; // server name
  String m_type;
  String m_location;
  String m_proxy_ip;
  String m_country;
  String m_enddate;
}
