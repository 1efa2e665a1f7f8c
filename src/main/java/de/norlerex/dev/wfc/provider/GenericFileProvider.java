/*
 * An empty subclass whose file-sharing behavior is entirely inherited from FileProvider.
 */
package de.norlerex.dev.wfc.provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
