package de.norlerex.dev.wfc.settings
