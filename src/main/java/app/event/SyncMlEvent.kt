package app.event

/**
 * Posted by the device service once the data are ready to be synced.
 */
class SyncMlEvent
