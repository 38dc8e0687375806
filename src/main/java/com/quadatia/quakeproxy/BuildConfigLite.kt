package com.quadatia.quakeproxy

/** Build facts the code reads at run time; VERSION matches the manifest's versionName. */
object BuildConfigLite {
    const val VERSION = "1.0"
}
