/*
 * Formats a Motion as comma-joined x,y,z text, the same output that MotionFormatter produces.
 */
package app.storage.db

import com.brirotro.sdk.model.Motion

internal class MotionFormatterAlt : (Motion) -> String {
    override fun invoke(motion: Motion): String {
        return "${motion.x},${motion.y},${motion.z}"
    }

    companion object {
        val instance = MotionFormatterAlt()
    }
}
