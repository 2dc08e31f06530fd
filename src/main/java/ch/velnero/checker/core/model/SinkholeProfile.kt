package ch.velnero.checker.core.model

import ch.velnero.checker.core.measurement.FamilyProfile

/** The blocking answer that dominated a run, per record family; null where none was detected. */
data class SinkholeProfile(
    val a: FamilyProfile?,
    val aaaa: FamilyProfile?,
)
