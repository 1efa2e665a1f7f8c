/*
 * A step counts as a sub-step when the root step manager lacks it.
 */
@file:JvmName("StepKt")

package de.norlerex.dev.wfc.processconfig.model

import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2

fun ProcessConfigurationActivityV2.isSubStep(thisStep: Step): Boolean =
    !rootStepManger.steps.contains(thisStep)
