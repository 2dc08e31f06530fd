package ch.velnero.checker

/** Where the screen stands: loading data, ready, or a step of a run. */
enum class Phase { SYNCING, READY, PREFLIGHT, CALIBRATING, CHECKING, RETRYING, UPLOADING, FINISHED }
