/*
 * Three connection states, declared in the order UnConnect, Connecting, Connected.
 */
package app.device.manager;

import java.io.Serializable;

public enum ConnectionState implements Serializable {

    UnConnect,

    Connecting,

    Connected
}
