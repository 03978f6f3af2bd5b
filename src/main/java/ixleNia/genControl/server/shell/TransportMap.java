/*
 * Maps transport numbers to transports; newID starts at 1, keeping 0 for requests.
 */
package ixleNia.genControl.server.shell;

import java.util.HashMap;

class TransportMap extends HashMap
{
    private int nextTransport = 0;
    synchronized int newID() { return ++nextTransport;}
}
