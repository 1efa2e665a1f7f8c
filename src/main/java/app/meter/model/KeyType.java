/*
 * Plain set of key kinds, with no codes or behavior attached.
 */
package app.meter.model;

/**
 * Key type.
 */
public enum KeyType {
  None,
  TypeG,
  TypeF,
  DurationValue1,
}
