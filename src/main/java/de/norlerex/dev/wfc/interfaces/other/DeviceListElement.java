/*
 * A setter that takes an Option, and a getter that returns a Device.
 */
package de.norlerex.dev.wfc.interfaces.other;

import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Option;

public interface DeviceListElement {

    void setOption(Option option);

    Device getDevice();
}
