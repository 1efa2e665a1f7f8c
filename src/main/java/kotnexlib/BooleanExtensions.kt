package kotnexlib

/** "Ja" for true, "Nein" for false. */
fun Boolean.toGerman(): String = if (this) "Ja" else "Nein"

/** [ifTrue] when this is true, else [ifFalse]. */
fun Boolean.switchText(ifTrue: String, ifFalse: String): String = if (this) ifTrue else ifFalse
