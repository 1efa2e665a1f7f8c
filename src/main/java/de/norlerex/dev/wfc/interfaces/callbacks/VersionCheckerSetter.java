/*
 * One setter-style method that takes a VersionChecker instance from the caller.
 */
package de.norlerex.dev.wfc.interfaces.callbacks;

import de.norlerex.dev.wfc.other.VersionChecker;

public interface VersionCheckerSetter {

    void setVersionChecker(final VersionChecker versionChecker);

}
