package de.norlerex.dev.wfc.processconfig.model

import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

/** Same as [ProcessConfigurationActivityV2.isSubStep], with the activity as argument. */
fun isSubStep(activity: ProcessConfigurationActivityV2, thisStep: Step): Boolean =
    activity.isSubStep(thisStep)
