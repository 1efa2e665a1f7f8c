/*
 * Reads a ReturnMultiFunkData from the "returnData" extra of an Intent that may be null.
 */
package de.norlerex.dev.wfc.plugin.funk.multifunk

import android.content.Intent
import android.os.Build

/**
 * Yields null for a null Intent or an absent extra; API 33 and above use the type-checked getter.
 */
fun Intent?.readMultiFunkResult() = this?.let {
  if (Build.VERSION.SDK_INT >= 33) {
    getSerializableExtra("returnData", ReturnMultiFunkData::class.java)
  } else {
    @Suppress("DEPRECATION")
    getSerializableExtra("returnData") as ReturnMultiFunkData?
  }
}
