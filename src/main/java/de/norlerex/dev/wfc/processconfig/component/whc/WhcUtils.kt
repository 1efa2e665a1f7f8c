/*
 * Builds an Intent for the action de.idesia.assetsmobile.WFC with the order number as extra
 * "extOrderNo", flagged to start the target in a new task after clearing any existing one.
 */
package de.norlerex.dev.wfc.processconfig.component.whc

import android.content.Intent
import android.os.Bundle

object WhcUtils {

    fun getIntentForWhc(extOrderNo: String): Intent {
        val intent = Intent("de.idesia.assetsmobile.WFC")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val bundle = Bundle()
        bundle.putString("extOrderNo", extOrderNo )
        intent.putExtras(bundle)

        return intent
    }

}
